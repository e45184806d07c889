package com.valvobex.utils;

import android.text.format.DateUtils;

import com.valvobex.general.ValvobexPreferences;

import java.text.DateFormat;
import java.util.Date;

/**
 * Server timestamps shown on the device: timeDiff (device clock less server clock) moves them to
 * the device clock first.
 */
public class ValvobexTimeUtils {

	public static long getClientTime(Date serverTime) {
		// A server time of 10:00 with timeDiff 120000 ms shows as 10:02 on the device clock.
		return serverTime.getTime() + ValvobexPreferences.instance.timeDiff;
	}

	/**
	 * How long ago, e.g. "5 minutes ago".
	 */
	public static String getServerTimeIntervalString(Date serverTime) {
		// The resolution is one minute, so seconds are never shown.
		return DateUtils.getRelativeTimeSpanString(getClientTime(serverTime), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String getClientDate(Date serverTime) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getClientTime(serverTime)));
	}
}
