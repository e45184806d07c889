package com.valvobex.controller;

/**
 * Told that the app ads have been loaded.
 */
public interface ValvobexAppAdsControllerObserver {
	/**
	 * Carries no ads; the observer reads them once this is called.
	 */
	void gotAppAds();
}
