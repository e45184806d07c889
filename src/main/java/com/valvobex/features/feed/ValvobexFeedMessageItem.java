/*
 * Wraps one feed post as a row. It copies the post's time and like count, and reads the user's
 * liked state from stored preferences.
 */
package com.valvobex.features.feed;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexFeedMessageItem extends ValvobexFeedItem {
	public ValvobexFeedMessage message;

	public ValvobexFeedMessageItem(ValvobexFeedMessage aMessage) {
		message = aMessage;
		time = aMessage.time;
		numLikes = aMessage.numLikes;
		localIsLike = ValvobexPreferences.instance.userInfo.getFeedLiked(aMessage);
	}
}
