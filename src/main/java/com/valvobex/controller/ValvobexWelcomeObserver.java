package com.valvobex.controller;

/**
 * Told when the welcome popup is ready to be shown.
 */
public interface ValvobexWelcomeObserver {
	/**
	 * Carries no data; showing the popup is left to the observer.
	 */
	void onWelcome();
}
