/*
 * Row view for one app ad. The constructor inflates the ad layout into this layout, and setAppAd
 * fills in the name, price, rating and icon and sets the click. When the icon fetch reports, the
 * icon is redrawn on the activity's UI thread.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

/**
 * One app ad in the panel's strip: icon, name, price and stars; a tap opens the ad.
 */
public class ValvobexAppAdItem extends LinearLayout
{
	private Activity activity;
	
	public ValvobexAppAdItem(Activity activity)
	{
		super(activity);
		this.activity = activity;
		LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_app_ad_item"), this);
	}
	
	public void setAppAd(final ValvobexAppAd appAd)
	{
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(appAd.name);
		
		// A free ad shows the localized free label, and any other ad shows its own price text.
		String price = appAd.isFree ? getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price")) : appAd.price;
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"))).setText(price);
		
		ValvobexAppAdsUtils.setRating((LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexAppRating")), appAd, false);
		
		// The placeholder stays until the icon has been fetched; the fetch reports off the UI
		// thread.
		final ImageView icon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
		icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_apps_empty"));
		ValvobexDisplayUtils.getImage(appAd.icon, icon, new ValvobexImageRepositoryListener()
		{
			@Override
			public void onImageFetched()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Calls getImage again with no listener, so this redraw asks for no
						// further report.
						ValvobexDisplayUtils.getImage(appAd.icon, icon, null);
					}
				});
			}
		});
		
		// Replaces any earlier listener, so calling setAppAd again on the same view points the tap
		// at the new ad.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reports the click with the panel's placement, which is 1.
				ValvobexAppAdsUtils.click(activity, appAd, ValvobexPanel.APP_AD_PLACEMENT);
			}
		});
	}
}
