package com.valvobex.twitter;

import java.util.List;

/**
 * Gets one page of friend ids; a nextCursor of 0 means the last page.
 */
public interface ValvobexTwitterListener {
	void gotFriends(int nextCursor, List<Long> friendIds);
}
