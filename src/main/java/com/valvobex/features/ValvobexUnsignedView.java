/*
 * Prompt shown to users who are not signed in, inflated from valvobex_unsigned. Its welcome and
 * pitch texts are filled from string templates formatted with the app name from preferences. Its
 * Facebook and Twitter buttons open the profile bridge for a result with the connect request code.
 * Its close button hides only the inner content.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexUnsignedView extends RelativeLayout {
	/**
	 * The connect buttons use this to start the profile bridge for a result. The constructor gets
	 * only a Context, so the host must supply the activity through setActivity before any button
	 * is tapped.
	 */
	private Activity activity;

	public ValvobexUnsignedView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_unsigned"), this);

		// The app name fills the template's format placeholder.
		String welcomeStr = String
				.format(getContext().getString(
						ValvobexResources
								.getResourceId("string/valvobex_text_welcome_to_app")),
						ValvobexPreferences.instance.applicationData.appName);
		((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexAppName"))).setText(welcomeStr);

		String makeTheMostStr = String
				.format(getContext().getString(
						ValvobexResources
								.getResourceId("string/valvobex_text_make_the_most")),
						ValvobexPreferences.instance.applicationData.appName);
		((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexMakeTheMost")))
				.setText(makeTheMostStr);

		// Both buttons use the connect request code, so the base feature activity can record the
		// "connect" moment when a connect succeeds.
		findViewById(
				ValvobexResources.getResourceId("id/valvobexConnectFacebook"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								ValvobexProfileBridge.class);
						intent.putExtra("network", "facebook");
						activity.startActivityForResult(intent,
								ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});
		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								ValvobexProfileBridge.class);
						intent.putExtra("network", "twitter");
						activity.startActivityForResult(intent,
								ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
					}
				});
		findViewById(ValvobexResources.getResourceId("id/valvobexClose"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the inner container is hidden, and this view itself keeps its
						// visibility.
						findViewById(
								ValvobexResources
										.getResourceId("id/valvobexUnsignedInternal"))
								.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * Must be called in order to allow launching activities to get the result
	 */
	public void setActivity(Activity activ) {
		this.activity = activ;
	}

	/**
	 * This replaces the pitch text set in the constructor.
	 */
	public void setConnectMessage(String connectMessage) {
		((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexMakeTheMost")))
				.setText(connectMessage);
	}

	/**
	 * This removes the close button, so the prompt cannot be dismissed.
	 */
	public void disableClose() {
		findViewById(ValvobexResources.getResourceId("id/valvobexClose"))
				.setVisibility(View.GONE);
	}

}
