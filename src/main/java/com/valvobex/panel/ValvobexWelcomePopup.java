/*
 * Builds a one-time hint popup. The constructor fills its title with the app name and its second
 * line with left- or right-side wording from the application data. show() persists the shown flag,
 * attaches the popup to the activity's content frame on the panel's side and, if a duration is
 * set, schedules its removal. hidePopup() detaches it, and any further call does nothing.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * One-time hint, shown over the activity's content beside the edge the panel opens from. It goes
 * away when tapped, when the panel opens, or after welcomePopupDuration seconds (0 keeps it).
 */
public class ValvobexWelcomePopup extends RelativeLayout
{
	public ValvobexWelcomePopup(Activity activity)
	{
		super(activity);
		// Inflates straight into this layout, so the findViewById lookups below search the popup's
		// own children.
		LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup_1"), this);
		
		ValvobexApplicationData data = ValvobexPreferences.instance.applicationData;
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexWelcome1"))).setText(
				String.format(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_popup_title")), data.appName));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexWelcome2"))).setText(
				ValvobexResources.getResourceId(data.opensRight ? "string/valvobex_text_welcome_popup_right" : "string/valvobex_text_welcome_popup_left"));
		
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hidePopup();
			}
		});
	}
	
	/**
	 * Shows the popup unless it has ever been shown, and records that it has.
	 */
	public void show()
	{
		if (ValvobexPreferences.instance.welcomeDisplayed)
		{
			return;
		}
		// The flag is saved before the view is attached, so any later call returns early, even
		// from another activity.
		ValvobexPreferences.instance.welcomeDisplayed = true;
		ValvobexPreferences.instance.write();
		
		ValvobexApplicationData data = ValvobexPreferences.instance.applicationData;
		FrameLayout content = (FrameLayout) ((Activity) getContext()).findViewById(android.R.id.content);
		// With opensRight true the gravity is RIGHT | CENTER_VERTICAL, so the popup hugs the right
		// edge, midway down.
		content.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				(data.opensRight ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
		if (data.welcomePopupDuration > 0)
		{
			// For example, a duration of 2.5 seconds posts the removal after 2500 ms; the long
			// cast drops any fraction of a millisecond.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					hidePopup();
				}
			}, (long) (data.welcomePopupDuration * 1000));
		}
	}
	
	public void hidePopup()
	{
		// A tap and the timer can both call this, and the second call finds no parent.
		if (getParent() != null)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
