package com.valvobex.controller;

/**
 * Told that the unfollowed-friends count, the nearby users or the followers lists have changed.
 */
public interface ValvobexFriendsControllerObserver {
	/**
	 * Each callback carries no data; the observer reads the changed list itself.
	 */
	void gotUnfollowedFriends();
	void gotNearby();
	void gotFollowers();
}
