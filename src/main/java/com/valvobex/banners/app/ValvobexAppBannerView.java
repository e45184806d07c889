/*
 * Shows an app-ad banner over the hosting activity's content view and runs its lifecycle. show
 * asks ValvobexAppAdsController for an ad, then placeBanner attaches the view at the configured
 * position with a slide-in animation. Timers posted on the view then close the banner after
 * closeInterval and rotate to a new ad every changeInterval. setBannerData fills in the texts,
 * rating, price and icon and records an impression. A click records the click and hides the
 * banner; hide slides it out and detaches it. isBannerDisplayed is the shared flag that stops
 * rotation once the banner is hidden.
 */
package com.valvobex.banners.app;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.text.DecimalFormat;

public class ValvobexAppBannerView extends RelativeLayout {
	
	private Activity activity;
	private boolean isBannerDisplayed;
	private long changeInterval;
	private long closeInterval;
	private ValvobexAppAd appAd;
	private ImageView icon;
	/**
	 * Width cap in pixels that onMeasure applies, so on a wide screen the banner is no wider than
	 * this.
	 */
	private static final int MAX_WIDTH = 720;
	
	public ValvobexAppBannerView(Activity activity) {
		super(activity);
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_app_banner"), this);
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				// Passes 2, the same value setBannerData passes to impress, before sliding the
				// banner away.
				ValvobexAppAdsUtils.click(ValvobexAppBannerView.this.activity, appAd, 2);
				hide();
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexAppClose")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				hide();
			}
		});
		
	}

	public void show() 
	{
		// Does nothing unless banners are enabled and banner data exists, because the placement
		// and hide code read bannerData.position.
		if (ValvobexPreferences.instance.applicationData.bannerEnabled && ValvobexPreferences.instance.applicationData.bannerData != null) 
		{
			appAd = ValvobexAppAdsController.instance.getAppAdForBanner();
            if (appAd == null)
                ValvobexLogger.e("No ready ad to display");
            else 
            {
            	placeBanner();
            	// placeBanner returns without attaching the view when the position is unknown, so
            	// with no parent nothing is shown and no timers start.
            	if (getParent() == null)
            		return;
				// For example, 5.5 becomes 5500 ms. The cast truncates, so 0.0004 becomes 0, which
				// disables the auto-close.
				closeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000);								// closeInterval given in seconds
				changeInterval = (long) (ValvobexPreferences.instance.applicationData.bannerData.changeInterval * 1000);

				if (closeInterval!=0) 
				{
					postDelayed(new Runnable() {
				    	public void run() {
		                	hide();
				    	}
				    	}, closeInterval);
				}
				setChangeTask();
				setBannerData();
				// Set after the content is filled in; a pending change task reads it when it fires
				// and does nothing once the banner has been hidden.
				isBannerDisplayed = true;
            }
		}	
		
	}

	/**
	 * Schedules a single rotation, and only when changeInterval is non-zero and either there is no
	 * auto-close or the change comes before it. With close at 10000 ms and change at 4000 ms, a
	 * change is scheduled; a change at 12000 ms would come after the close and is skipped. Each
	 * changeBanner call reschedules, so rotation repeats.
	 */
	private void setChangeTask() 
	{
		if ((closeInterval == 0 || changeInterval < closeInterval) && changeInterval != 0)
		{
			postDelayed(new Runnable() 
			{
		    	public void run() 
		    	{
		    		if (isBannerDisplayed)
		    		{
		    			changeBanner();
		    		}
		    	}
			}, changeInterval);
		}
	}

	
	/**
	 * Keeps the current ad and stops rotating when the controller has no ad ready.
	 */
	protected void changeBanner() {
		ValvobexAppAd nextAd = ValvobexAppAdsController.instance.getAppAdForBanner();			
		if (nextAd != null)
		{
			appAd = nextAd;
			setBannerData();
			setChangeTask();
		}
	}

	private void setBannerData() {

		TextView app = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		app.setText(appAd.name);
		
		TextView desc = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppDescription"));
		desc.setText(appAd.description);
		
		// A positive install count is shown with the default locale's grouping, so 1234567 becomes
		// "1,234,567+". Zero or a negative count hides the installs row.
		if (appAd.installs > 0) 
		{
			DecimalFormat formatter = new DecimalFormat("###,###,###,###");
			String install = formatter.format(appAd.installs);
			if (install != null)
			{
				findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(VISIBLE);
				((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppInstallsText"))).setText(install + "+");
			}
		}
		else
		{
			findViewById(ValvobexResources.getResourceId("id/valvobexAppInstalls")).setVisibility(GONE);
		}
		
		LinearLayout line = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexAppRating"));
		ValvobexAppAdsUtils.setRating(line, appAd, true);
		
		// Starts from the localized free-app text and switches to the ad's own price string when
		// the ad is not free.
		String price = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_free_app_price"));
		if (!appAd.isFree)
			price = appAd.price;
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexAppPrice"))).setText(price);
		
		// A leadingColor of -1 leaves the app name in the layout's own colour.
		if (ValvobexPreferences.instance.applicationData.leadingColor != -1) {
            int leadingColor = ValvobexDisplayUtils.getLeadingColor();
            app.setTextColor(leadingColor);
        }
		
		icon = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppIcon"));
		// When the listener reports a fetched image, the icon is loaded again on the UI thread,
		// this time with no listener.
		ValvobexDisplayUtils.getImage(appAd.icon, icon, new ValvobexImageRepositoryListener () {

			@Override
			public void onImageFetched() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
                        ValvobexDisplayUtils.getImage(appAd.icon, icon, null);
					}

				});

			}

		});
		
		ValvobexAppAdsUtils.impress(appAd, 2);
		
	}
	
	private void placeBanner()
	{
		// android.R.id.content is the activity's content frame, so the banner overlays the app's
		// own views.
		FrameLayout view = (FrameLayout) activity.findViewById(android.R.id.content);
		
		int gravity = Gravity.CENTER_HORIZONTAL;
		String anim = null;
		
		FrameLayout.LayoutParams params;
		View totalRl = findViewById(ValvobexResources.getResourceId("id/valvobexAppTotal"));
		View bg = findViewById(ValvobexResources.getResourceId("id/valvobexAppBg"));
		View line = findViewById(ValvobexResources.getResourceId("id/valvobexAppLayout"));
		
		RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) bg.getLayoutParams();

		RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) line.getLayoutParams();
		
		ViewGroup.LayoutParams totalParams = totalRl.getLayoutParams();
			
		// Each position sets the container height, negative background margins and an inner margin
		// on the content row, together with its gravity and animation. Position 1 pulls the
		// background 8 dp past the top and 9 dp past each side. Position 2 pulls it 10 dp past the
		// bottom. Position 3 uses an 80 dp container centred vertically.
		if (ValvobexPreferences.instance.applicationData.bannerData.position == 1)
		{
			totalParams.height = ValvobexUtils.dpToPx(70, getContext());
			int margin = -ValvobexUtils.dpToPx(9, getContext());
			int marginBg = -ValvobexUtils.dpToPx(8, getContext());
			int marginLine = ValvobexUtils.dpToPx(10, getContext());
			bgParams.setMargins(margin, marginBg, margin, 0);
			lineParams.setMargins(0, 0, 0, marginLine);
			anim = "anim/valvobex_banner_slide_in_from_top";
			gravity = gravity | Gravity.TOP;
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2)
		{
			totalParams.height = ValvobexUtils.dpToPx(70, getContext());
			int margin = -ValvobexUtils.dpToPx(9, getContext());
			int marginBg = -ValvobexUtils.dpToPx(10, getContext());
			int marginLine = ValvobexUtils.dpToPx(8, getContext());
			bgParams.setMargins(margin, 0, margin, marginBg);
			lineParams.setMargins(0, marginLine, 0, 0);
			anim = "anim/valvobex_banner_slide_in_from_bottom";
			gravity = gravity | Gravity.BOTTOM;
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3)
		{
			int margin = -ValvobexUtils.dpToPx(9, getContext());
			int marginLine = ValvobexUtils.dpToPx(10, getContext());
			int marginBg = ValvobexUtils.dpToPx(8, getContext());
			bgParams.setMargins(margin, 0, margin, 0);
			lineParams.setMargins(0, marginBg, 0, marginLine);
			totalParams.height = ValvobexUtils.dpToPx(80, getContext());
			anim = "anim/valvobex_banner_slide_in_center";
			gravity = gravity | Gravity.CENTER_VERTICAL;
		}
		else
		{
			// The banner is never attached here, so show goes no further.
			return;
		}
				
		totalRl.setLayoutParams(totalParams);
		bg.setLayoutParams(bgParams);
		line.setLayoutParams(lineParams);
		
		// Full width and wrapped height; onMeasure then caps the width, and the horizontal gravity
		// centres the capped banner.
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
		view.addView(this, params);
		if (anim != null)
		{
			Animation fadeIn = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(anim));
			this.startAnimation(fadeIn);
		}		
	}


	/**
	 * Picks the slide-out animation that matches the position, and the view is detached only when
	 * that animation ends. With no matching position, the view stays attached but is still marked
	 * as not displayed.
	 */
	public void hide() 
	{
		String anim = null;
		if (ValvobexPreferences.instance.applicationData.bannerData.position == 1)
		{
			anim = "anim/valvobex_banner_slide_out_to_top";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 2)
		{
			anim = "anim/valvobex_banner_slide_out_to_bottom";
		}
		else if (ValvobexPreferences.instance.applicationData.bannerData.position == 3)
		{
			anim = "anim/valvobex_banner_slide_out_center";
		}
		if (anim != null)
		{
			Animation fadeOut = AnimationUtils.loadAnimation(getContext(), ValvobexResources.getResourceId(anim));
			fadeOut.setAnimationListener(new Animation.AnimationListener() 
			{
				public void onAnimationEnd(Animation animation) 
				{						    		
					// Defer removal until the animation callback has returned
					new Handler().post(new Runnable() 
					{
						public void run() {
							FrameLayout view = (FrameLayout) activity.findViewById(android.R.id.content);
							view.removeView(ValvobexAppBannerView.this);
						}
					});
				}

				public void onAnimationRepeat(Animation animation) {
					;
				}

				public void onAnimationStart(Animation animation) { 
					;
				}

			});
			this.startAnimation(fadeOut);
		}
		
		// Cleared at once rather than when the animation ends, so a pending change task does
		// nothing while the banner slides out.
		isBannerDisplayed = false;
	}


	/**
	 * Only the width is constrained: a 1080 px spec becomes 720 px with the same mode, while 600
	 * px passes through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        if (width > MAX_WIDTH) {
        	int mode = MeasureSpec.getMode(widthMeasureSpec);
        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, mode);
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    public boolean isBannerDisplayed() {
        return isBannerDisplayed;
    }
	
	
	
}
