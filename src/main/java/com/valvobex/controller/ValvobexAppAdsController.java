/*
 * Keeps one shared, cached list of app ads fetched from the server, and notifies registered
 * observers whenever a list is ready. doGetAppAds starts a fetch, or reuses the cached list if it
 * is less than a minute old. A new list replaces the cached one and clears the record of viewed
 * indices. markViewed and getAppAdForBanner then read that list: one records which ads were seen,
 * the other cycles through the ads for a banner.
 */
package com.valvobex.controller;

import android.content.Context;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexAppAdsController {

	public static ValvobexAppAdsController instance = new ValvobexAppAdsController();
	
	private List<ValvobexAppAdsControllerObserver> controllerObservers = new ArrayList<ValvobexAppAdsControllerObserver>();
	
	public static void registerObserver(ValvobexAppAdsControllerObserver ob) {
		instance.controllerObservers.add(ob);
	}
	
	public static void unregisterObserver(ValvobexAppAdsControllerObserver ob) {
		instance.controllerObservers.remove(ob);
	}
	
	public static void notifyAppAdsObservers() {
		for (ValvobexAppAdsControllerObserver ob : instance.controllerObservers) {
			ob.gotAppAds();
		}
	}
	
	public List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
	protected Date lastUpdateTime;
	private Set<Integer> viewedAds = new HashSet<Integer>();
	private int displayedInBanner = 0;


	/**
	 * Returns true only when idx was already recorded. The first call for an index records it and
	 * returns false. An index above the list size returns false and records nothing.
	 */
	public boolean markViewed(int idx) {
		synchronized (this.appAds) {
			if (idx > this.appAds.size()) {
				return false;
			}
		}
		
		synchronized (this.viewedAds) {
			if (this.viewedAds.contains(idx)) {
				return true;
			}
			
			this.viewedAds.add(idx);
			
			return false;
		}
	}
	
	public void doGetAppAds(Context c) {
		// Within 60 seconds of the last response, observers get the cached list again and no
		// request is sent.
		if (this.lastUpdateTime != null &&
			(System.currentTimeMillis() - this.lastUpdateTime.getTime()) < (60 * 1000)) {
			notifyAppAdsObservers();
			return;
		}
		
		ValvobexEventListener eventListener = new ValvobexEventListener() {

			@Override
			public void gotAppAds(List<ValvobexAppAd> appAds) {
				lastUpdateTime = new Date();
				synchronized (ValvobexAppAdsController.this.appAds) {
					ValvobexAppAdsController.this.appAds = appAds;	
				}
				// Viewed indices refer to positions in the old list, so they are cleared when the
				// list is replaced.
				resetViewed();
				notifyAppAdsObservers();
			}
		}; 
		// Vendor 1 sends the current location, or nulls when none is known. Vendors 0 and 3 send a
		// plain request. Any other vendor sends nothing and notifies nobody.
		if (ValvobexPreferences.instance.applicationData.appVendor == 1) {
			ValvobexLocation loc = ValvobexLocationUtils.getCurrentLocation(c);
			Double lon = null;
			Double lat = null;
			if (loc != null) {
				lon = loc.longitude;
				lat = loc.latitude;
			}
			
			new ValvobexProtocolWrapper(eventListener).getApps1(c, lon, lat);
		} else if (ValvobexPreferences.instance.applicationData.appVendor == 0 || 
			ValvobexPreferences.instance.applicationData.appVendor == 3) {
			new ValvobexProtocolWrapper(eventListener).getApps();
		} 
	}


	public void resetViewed() {
		synchronized (this.viewedAds) {
			this.viewedAds = new HashSet<Integer>();
		}		
	}
	
	public int getSize() {
		synchronized (this.appAds) {
			return this.appAds.size();
		}
	}


	public ValvobexAppAd getAppAdForBanner() {
		if (this.appAds == null) {
			return null;
		}
		
		synchronized (this.appAds) {
			if (this.appAds.size() == 0) {
				return null;
			}
			// The counter advances before the read. With 3 ads and the counter at 0, calls return
			// indices 1, 2, 0, 1 and so on.
			this.displayedInBanner++;
			if (this.displayedInBanner >= this.appAds.size()) {
				this.displayedInBanner = 0;
			}
			
			return this.appAds.get(this.displayedInBanner);
		}
	}
}
