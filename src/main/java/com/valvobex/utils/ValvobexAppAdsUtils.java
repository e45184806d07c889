package com.valvobex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexProtocolWrapper.ValvobexLogType;
import com.valvobex.general.ValvobexResources;

/**
 * Clicks, impressions and star ratings of app ads. The placement tells where the ad was shown
 * (1 the panel's strip, 2 the pop-in banner).
 */
public class ValvobexAppAdsUtils
{
	/**
	 * Opens the ad's link. Exchange ads (vendor 1) count the click through that link themselves;
	 * the others report it to the server.
	 */
	public static void click(Activity activity, ValvobexAppAd appAd, int placement)
	{
		// A click is reported even when the ad has no url, and the report goes out before the link
		// is opened.
		if (appAd.vendor != 1)
		{
			report(ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, appAd, placement);
		}
		if (appAd.url != null)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appAd.url)));
		}
	}
	
	/**
	 * Exchange ads are counted by a GET of their tracking url; the others are reported to the
	 * server.
	 */
	public static void impress(ValvobexAppAd appAd, int placement)
	{
		if (appAd.vendor != 1)
		{
			report(ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, appAd, placement);
		}
		else if (appAd.impressUrl != null)
		{
			// The fetcher keeps its default retry type, so a failed impression GET goes to the
			// handler once and is not repeated.
			new ValvobexJsonFetcher(appAd.impressUrl, new ValvobexProtocolWrapper(null)).start();
		}
	}
	
	/**
	 * The log is "<ad id>,<placement>".
	 */
	private static void report(ValvobexLogType type, ValvobexAppAd appAd, int placement)
	{
		new ValvobexProtocolWrapper(null).sendLogEvent(type, appAd.id + "," + placement);
	}
	
	/**
	 * Fills the line with five stars for a rating of 0 to 5: a star is full up to the rating and
	 * half where at least half of it is reached; 3.5 gives three full, one half and one empty.
	 */
	public static void setRating(LinearLayout line, ValvobexAppAd appAd, boolean banner)
	{
		String prefix = banner ? "drawable/valvobex_banner_star_" : "drawable/valvobex_apps_star_";
		// Cleared first, so calling again on the same line replaces the five stars instead of
		// adding five more.
		line.removeAllViews();
		for (int star = 1; star <= 5; star++)
		{
			// Comparing with star - 0.5 makes 2.5 show a half third star, while 2.4 leaves it
			// empty.
			String kind = appAd.rating >= star ? "full" : (appAd.rating >= star - 0.5f ? "half" : "empty");
			ImageView image = new ImageView(line.getContext());
			image.setImageResource(ValvobexResources.getResourceId(prefix + kind));
			line.addView(image);
		}
	}
}
