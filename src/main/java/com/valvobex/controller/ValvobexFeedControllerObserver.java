package com.valvobex.controller;

/**
 * Told, on the thread of the response, that the feed list has changed.
 */
public interface ValvobexFeedControllerObserver {
	/**
	 * May arrive off the UI thread, so views must be updated through runOnUiThread.
	 */
	void gotNewFeedMessages();
}
