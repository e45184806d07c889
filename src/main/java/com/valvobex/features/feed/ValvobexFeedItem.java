package com.valvobex.features.feed;

import java.util.Date;

/**
 * A row of the feed: a post or event (ValvobexFeedMessageItem) or a like (ValvobexLikeObjectItem).
 * numLikes and localIsLike follow the user's own like toggles.
 */
public abstract class ValvobexFeedItem {
	public Date time;
	public int numLikes;
	public boolean localIsLike;
}
