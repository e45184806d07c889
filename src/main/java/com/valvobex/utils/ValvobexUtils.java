/*
 * Static helpers for the Valvobex code. They read numbers from the shared ValvobexProperties,
 * convert dp to pixels, test whether a screen point lies within a view, join strings, decide when
 * cached app users are stale, and look up feature names. The property and feature helpers read
 * ValvobexProperties.instance and ValvobexPreferences.instance directly, so those must be loaded
 * before the helpers are called.
 */
package com.valvobex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;

import java.util.Date;
import java.util.List;

public class ValvobexUtils {

	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000, which fits in an int before it is widened to long.
	 */
	private static final long VALVOBEX_INVALIDATE_APP_USERS = 12 * 60 * 60 * 1000; 
			//(12 hours in milliseconds)
	
	
	public static double readPropertyDouble(String propertyName, double defaultValue) {
		// A missing or empty property returns defaultValue.
		double num = defaultValue;
		String str = ValvobexProperties.instance.properties.getProperty(propertyName);
		if (str!=null && !str.equals("")) {
			num = 1;
			try {
				num = Double.parseDouble(str);
			} catch (Exception ex) {
			}
		}
		return num;
	}
	
	public static int readPropertyInt(String propertyName, int defaultValue) {
		int num = defaultValue;
		String str = ValvobexProperties.instance.properties.getProperty(propertyName);
		if (str!=null && !str.equals("")) {
			num = 1;
			try {
				num = Integer.parseInt(str);
			} catch (Exception ex) {
			}
		}
		return num;
	}
	
	/**
	 * The dp value is scaled by display density and truncated. For example, 10 dp at density 1.5
	 * gives 15 px, and 3 dp gives 4.5, which becomes 4.
	 */
	public static int dpToPx(int dp, Context context) {
	    Resources r = context.getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * x and y must be raw screen coordinates, because they are compared with getLocationOnScreen.
	 * Edges are excluded: for a view at x 100 with width 50, x 100 and 150 are outside and 101 is
	 * inside.
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
	   int location[] = new int[2];
	   view.getLocationOnScreen(location);
	   int viewX = location[0];
	   int viewY = location[1];
	    // point is inside view bounds
	    return (x> viewX && x < (viewX + view.getWidth())) &&
	           (y > viewY && y < (viewY + view.getHeight()));
	}

	/**
	 * A delimiter is appended after every item and the last one is removed. For example, [a, b]
	 * with ", " builds "a, b, " and returns "a, b"; an empty list returns "". A null element
	 * throws on toString.
	 */
	public static String joinStrings(List<?> params, String delimeter) {
		String returnStr = "";
		for (Object param : params) {
			returnStr += param.toString() + delimeter;
		}
		if (returnStr.length() > 0) {
			returnStr = returnStr.substring(0, returnStr.length() - delimeter.length());
		}
		return returnStr;
	}

	/**
	 * A null time means the users were never fetched, so they are stale. Otherwise they are stale
	 * only when strictly more than 12 hours old; a future timestamp gives a negative age and
	 * counts as fresh.
	 */
	public static boolean shouldInvalidateAppUsers(Date gotAppUsersTime) {
		return gotAppUsersTime==null || (System.currentTimeMillis() - gotAppUsersTime.getTime()) > VALVOBEX_INVALIDATE_APP_USERS;
	}

	/**
	 * Returns the name of the first enabled feature whose id matches, or null when none does.
	 */
	public static String getFeatureName(String featureId) {
		String featureName = null;
		List<ValvobexApplicationData.ValvobexFeature> enabledFeatures = ValvobexPreferences.instance.applicationData.enabledFeatures;
		for (ValvobexApplicationData.ValvobexFeature valvobexFeature : enabledFeatures) {
			if (valvobexFeature.id.equals(featureId)) {
				featureName = valvobexFeature.name;
				break;
			}
		}
		return featureName;
	}
}
