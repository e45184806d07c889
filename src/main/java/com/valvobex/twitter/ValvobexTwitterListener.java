package com.valvobex.twitter;

import java.util.List;

/**
 * Gets one page of friend ids; a nextCursor of 0 means the last page. onError when the page cannot
 * be had.
 */
public interface ValvobexTwitterListener {
	/**
	 * Called once per page, and friendIds holds only that page. A nextCursor of 0 means no page
	 * follows.
	 */
	void gotFriends(long nextCursor, List<Long> friendIds);
	void onError();
}
