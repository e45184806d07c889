package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a chatroom topic by app and topic id in the liked-topics set.
 */
public class ValvobexTopicIdentifier implements Serializable {
	private static final long serialVersionUID = 8813094468052410907L;

	public String appId;
	public int topicId;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexTopicIdentifier))
			return false;
		ValvobexTopicIdentifier other = (ValvobexTopicIdentifier) obj;
		return topicId == other.topicId && (appId == null ? other.appId == null : appId.equals(other.appId));
	}

	@Override
	public int hashCode() {
		// Matches equals, with a null appId counting as 0; for example, appId null and topicId 4
		// give 4.
		return 31 * (appId == null ? 0 : appId.hashCode()) + topicId;
	}
}
