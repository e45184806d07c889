/*
 * Shared registry reached through the static instance. Each lookup builds a new
 * ValvobexUserIdentifier, so matching depends on that class's equals and hashCode. getUser returns
 * null for an unknown pair. getOrCreateUser stores an empty ValvobexUser on the first request and
 * returns that same object afterwards, so callers change the cached user in place.
 */
package com.valvobex.utils;

import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches one ValvobexUser per application id and user id pair in a shared HashMap, with no
 * synchronization.
 */
public class ValvobexUserRepository {

	public static ValvobexUserRepository instance = new ValvobexUserRepository();
	
	private Map<ValvobexUserIdentifier, ValvobexUser> userMap;
	
	public ValvobexUserRepository() {
		userMap = new HashMap<ValvobexUserIdentifier, ValvobexUser>();
	}
	
	public ValvobexUser getUser(String applicationId, String userId) {
		ValvobexUser returnUser = null;
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(applicationId, userId);
		if (userMap.containsKey(userIdentifier)) {
			returnUser = userMap.get(userIdentifier);
		}
		return returnUser;
	}
	
	public ValvobexUser getOrCreateUser(String applicationId, String userId) {
		ValvobexUser returnUser = null;
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier(applicationId, userId);
		if (userMap.containsKey(userIdentifier)) {
			returnUser = userMap.get(userIdentifier);
		} else {
			returnUser = new ValvobexUser();
			userMap.put(userIdentifier, returnUser);
		}
		return returnUser;
	}
}
