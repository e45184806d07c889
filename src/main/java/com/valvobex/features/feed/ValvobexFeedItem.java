package com.valvobex.features.feed;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A row of the feed: a post or event (ValvobexFeedMessageItem) or a like (ValvobexLikeObjectItem).
 * numLikes and localIsLike follow the user's own like toggles.
 */
public abstract class ValvobexFeedItem {
	/**
	 * Must not be null for items passed to newestFirst, whose sort calls compareTo on it.
	 */
	public Date time;
	public int numLikes;
	public boolean localIsLike;

	/**
	 * One user's feed as rows: messages and like objects merged, then sorted newest first.
	 */
	public static ArrayList<ValvobexFeedItem> newestFirst(List<ValvobexFeedMessage> messages, List<ValvobexLikeObject> likeObjects) {
		// Messages are added before likes, so with equal times a message comes before a like.
		ArrayList<ValvobexFeedItem> items = new ArrayList<ValvobexFeedItem>();
		for (ValvobexFeedMessage m : messages) {
			items.add(new ValvobexFeedMessageItem(m));
		}
		for (ValvobexLikeObject l : likeObjects) {
			items.add(new ValvobexLikeObjectItem(l));
		}
		// Newer items, whose time is later, come first; equal times keep their order.
		Collections.sort(items, new Comparator<ValvobexFeedItem>() {
			@Override
			public int compare(ValvobexFeedItem lhs, ValvobexFeedItem rhs) {
				return rhs.time.compareTo(lhs.time);
			}
		});
		return items;
	}
}
