package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * Shows the host app's own image (applicationData.appImage) on a background in the leading colour.
 */
public class ValvobexAppImage extends RelativeLayout
{
	/**
	 * Inflates its layout into itself, so the ids looked up below are among its own children.
	 */
	public ValvobexAppImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_app_image"), this);
	}
	
	public void setImageBackground()
	{
		// The colour is read on each call, so this has to be called again if the leading colour
		// changes.
		findViewById(ValvobexResources.getResourceId("id/valvobexAppImageBackground")).setBackgroundColor(ValvobexDisplayUtils.getLeadingColor());
	}
	
	/**
	 * Shows the image when it is in memory; otherwise fetches it with rounded corners, as the
	 * controller preloads it, and tells the listener (on the fetch thread) once it has arrived.
	 */
	public void setImage(ValvobexImageRepositoryListener listener)
	{
		// When this is null nothing is shown yet. The listener runs off the UI thread, so it has
		// to post back before calling setImage again.
		Bitmap image = ValvobexImageRepository.instance.getImage(ValvobexPreferences.instance.applicationData.appImage, true, listener);
		if (image != null)
		{
			((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexAppImage"))).setImageBitmap(image);
		}
	}
}
