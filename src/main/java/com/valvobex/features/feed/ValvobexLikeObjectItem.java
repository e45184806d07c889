/*
 * Wraps a like object as a feed row. Time and count come from the object, and the liked state
 * comes from the user's stored likes of whatever was liked.
 */
package com.valvobex.features.feed;

import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserInfo;

public class ValvobexLikeObjectItem extends ValvobexFeedItem {
	public ValvobexLikeObject object;

	/**
	 * The liked state is read from the same stored set that the feed's like toggle of this type
	 * writes.
	 */
	public ValvobexLikeObjectItem(ValvobexLikeObject anObject) {
		object = anObject;
		time = anObject.time;
		numLikes = anObject.numLikes;
		ValvobexUserInfo userInfo = ValvobexPreferences.instance.userInfo;
		// Each typed branch needs its target to be present. A POST without feedMessage, or a TOPIC
		// or COMMENT without topic, falls to getItemLiked on the like object itself.
		if (anObject.type == ValvobexLikeObjectType.POST && anObject.feedMessage != null) {
			localIsLike = userInfo.getFeedLiked(anObject.feedMessage);
		} else if (anObject.type == ValvobexLikeObjectType.TOPIC && anObject.topic != null) {
			localIsLike = userInfo.getTopicLiked(anObject.topic);
		} else if (anObject.type == ValvobexLikeObjectType.COMMENT && anObject.topic != null
				&& !anObject.topic.comments.isEmpty()) {
			// Only the topic's first comment is checked. A topic with no comments falls to the
			// last branch.
			localIsLike = userInfo.getTopicCommentLiked(anObject.topic.id, anObject.topic.comments.get(0));
		} else {
			localIsLike = userInfo.getItemLiked(anObject);
		}
	}
}
