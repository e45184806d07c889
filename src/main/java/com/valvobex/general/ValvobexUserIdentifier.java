package com.valvobex.general;

import com.valvobex.api.ValvobexUser;

import java.io.Serializable;

/**
 * Names a user by app and user id; kept in intent extras and as a key of the stored maps.
 */
public class ValvobexUserIdentifier implements Serializable {
	/**
	 * Instances are serialized into extras and stored maps; changing this makes forms written
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = -3207145581190478116L;

	public String appId;
	public String userId;

	public ValvobexUserIdentifier(String appId, String userId) {
		this.appId = appId;
		this.userId = userId;
	}

	public ValvobexUserIdentifier(ValvobexUser user) {
		// The user must be non-null. Its ids are read now, so later changes to the user do not
		// reach this key.
		this(user.appId, user.userId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexUserIdentifier))
			return false;
		ValvobexUserIdentifier other = (ValvobexUserIdentifier) obj;
		return (appId == null ? other.appId == null : appId.equals(other.appId)) &&
				(userId == null ? other.userId == null : userId.equals(other.userId));
	}

	@Override
	public int hashCode() {
		// Consistent with equals, as map keys need; both ids null give 0.
		return 31 * (appId == null ? 0 : appId.hashCode()) + (userId == null ? 0 : userId.hashCode());
	}
}
