/*
 * Compound list row inflated from valvobex_list_item, with two text lines, a number badge, a
 * follow/connect button and either a user image or an app image. Each setter finds its child view
 * by resource name when it is called, so the setters can be called in any order after
 * construction. The connect button opens the profile bridge with the connect request code, so the
 * hosting feature activity can react to a successful connect.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;

public class ValvobexListItem extends LinearLayout {
	private LayoutInflater inflater;
	private boolean isAppImage = false;

	/**
	 * The layout is inflated into this view itself, so the findViewById calls on this find the
	 * row's children.
	 */
	public ValvobexListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources
				.getResourceId("layout/valvobex_list_item"), this);
	}

	public void setText1(String text) {
		TextView textView1 = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemText1"));
		textView1.setText(text);
	}

	public void setText2(String text) {
		TextView textView2 = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemText2"));
		// The second line becomes visible once it is set, and no method here hides it again.
		textView2.setVisibility(View.VISIBLE);
		textView2.setText(text);
	}

	public void setBadge(int number) {

		TextView badge = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexBadge"));

		// Zero hides the badge; any other value, negative included, is shown as text, so 3 shows
		// "3".
		if (number == 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setVisibility(View.VISIBLE);
			badge.setText(number + "");
		}
	}

	public void setConnectButton(final Activity activity, final String network) {
		ValvobexFollowButton followButton = (ValvobexFollowButton) findViewById(ValvobexResources
				.getResourceId("id/valvobexFollow"));

		// A null network hides the button, so a recycled row can clear it.
		if (network == null) {
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			followButton.setConnect(getContext(), network);
			followButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(activity,
							ValvobexProfileBridge.class);
					intent.putExtra("network", network);
					// replaceDetails is set to false for connects started from a list row.
					intent.putExtra("replaceDetails", false);
					// Uses the connect code so ValvobexFeatureActivity can record the connect
					// moment on success.
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
				}

			});
		}
	}

	public void setIsAppImage(boolean value) {

		isAppImage = value;

		ValvobexAppImage appImage = (ValvobexAppImage) findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemAppImage"));
		View userImage = findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemImage"));

		// Exactly one of the two image views is visible at a time, chosen by the flag.
		if (isAppImage) {
			appImage.setVisibility(View.VISIBLE);
			userImage.setVisibility(View.GONE);

			appImage.setImageBackground();
		} else {
			appImage.setVisibility(View.GONE);
			userImage.setVisibility(View.VISIBLE);
		}
	}

	public void setImage(int resource, boolean shouldRound) {
		ImageView image = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemImage"));
		if (shouldRound) {
			// The rounded path decodes the resource into a bitmap and passes 5 as the corner
			// argument; the other path sets the resource directly.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), resource);
			bm = ValvobexImageUtils.getRoundedCornerBitmap(bm, 5);
			image.setImageBitmap(bm);
		} else {
			image.setImageResource(resource);
		}

	}

	/**
	 * Clicks are attached to the inner row layout rather than to this view, so the listener reacts
	 * to taps on the inflated content.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		findViewById(
				ValvobexResources.getResourceId("id/valvobexListItemLayout"))
				.setOnClickListener(listener);
	}

	public void setAppImage(ValvobexImageRepositoryListener listener) {
		ValvobexAppImage image = (ValvobexAppImage) findViewById(ValvobexResources
				.getResourceId("id/valvobexListItemAppImage"));
		image.setImage(listener);
	}

}
