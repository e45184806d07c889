/*
 * Finds where the device is from the fixes the system already holds, without asking for a new one:
 * a permission check gates the lookup, then the newest fix across the enabled providers is copied
 * into a ValvobexLocation that carries only longitude and latitude.
 */
package com.valvobex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.valvobex.api.ValvobexLocation;

public class ValvobexLocationUtils {

	public static boolean hasLocationPermissions(Context context) {
		// Either permission is enough; with coarse alone the lookup still runs.
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The newest last-known fix of any provider; null without permission or without a fix.
	 */
	public static ValvobexLocation getCurrentLocation(Context context) {
		if (!hasLocationPermissions(context)) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// getProviders(true) lists only enabled providers, so a disabled one is never asked.
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			// Only a strictly later time replaces the best fix, so on a tie the fix found first
			// stays.
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best == null) {
			return null;
		}
		ValvobexLocation location = new ValvobexLocation();
		location.longitude = best.getLongitude();
		location.latitude = best.getLatitude();
		return location;
	}
}
