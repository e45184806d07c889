/*
 * Value key for a liked topic comment, equal when the app id, the topic id and the comment id all
 * match.
 */
package com.valvobex.general;

import java.io.Serializable;

/**
 * Names a topic comment by app, topic and comment id in the liked-comments set.
 */
public class ValvobexTopicCommentIdentifier implements Serializable {
	private static final long serialVersionUID = -1546930471263807739L;

	public String appId;
	public int topicId;
	public int commentId;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexTopicCommentIdentifier))
			return false;
		ValvobexTopicCommentIdentifier other = (ValvobexTopicCommentIdentifier) obj;
		return topicId == other.topicId && commentId == other.commentId &&
				(appId == null ? other.appId == null : appId.equals(other.appId));
	}

	@Override
	public int hashCode() {
		// For example, appId null, topicId 2 and commentId 5 give (0 + 2) * 31 + 5 = 67.
		return (31 * (appId == null ? 0 : appId.hashCode()) + topicId) * 31 + commentId;
	}
}
