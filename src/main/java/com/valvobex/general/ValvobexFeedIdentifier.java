package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a feed post by app and original post id in the liked-posts set.
 */
public class ValvobexFeedIdentifier implements Serializable {
	/**
	 * Fixed so that serialized forms stay readable; changing it breaks reading them back.
	 */
	private static final long serialVersionUID = 2378315063412210761L;

	public String appId;
	public int feedId;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexFeedIdentifier))
			return false;
		ValvobexFeedIdentifier other = (ValvobexFeedIdentifier) obj;
		return feedId == other.feedId && (appId == null ? other.appId == null : appId.equals(other.appId));
	}

	@Override
	public int hashCode() {
		// Matches equals, with a null appId hashing as 0; for example, appId null and feedId 7
		// give 7.
		return 31 * (appId == null ? 0 : appId.hashCode()) + feedId;
	}
}
