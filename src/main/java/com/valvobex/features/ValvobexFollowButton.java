package com.valvobex.features;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

/**
 * Button with three looks: follow/following, connect to a network, and invite on a network. Clicks
 * stay on the button itself, so a click listener receives this view.
 */
public class ValvobexFollowButton extends LinearLayout {

	/**
	 * The layout is inflated into this view, so the child ids below are found on the button
	 * itself.
	 */
	public ValvobexFollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources
				.getResourceId("layout/valvobex_follow_button"), this);
	}

	/**
	 * Shows the name under the button text; the name stays until a connect or invite look.
	 */
	public void setUserName(String userName) {
		TextView name = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexFollowUserName"));
		// Made visible on each call because the connect and invite looks hide the name.
		name.setVisibility(View.VISIBLE);
		name.setText(userName);
	}

	public void setFollowing(Context context, boolean following) {
		if (following) {
			setLook(context, "drawable/valvobex_hollow_button",
					"string/valvobex_text_following_button");
		} else {
			setLook(context, "drawable/valvobex_blue_button",
					"string/valvobex_text_follow_button");
		}
	}

	/**
	 * network is "facebook" or "twitter"; any other value shows the Facebook look.
	 */
	public void setConnect(Context context, String network) {
		setNetworkLook(context, network, "drawable/valvobex_facebook_connect",
				"drawable/valvobex_twitter_connect", "string/valvobex_text_connect_button");
	}

	public void setInvite(Context context, String network) {
		setNetworkLook(context, network, "drawable/valvobex_facebook_invite_button",
				"drawable/valvobex_twitter_invite_button", "string/valvobex_text_invite_button");
	}

	/**
	 * network must not be null, since equals is called on it; only the exact lower-case "twitter"
	 * picks the Twitter background.
	 */
	private void setNetworkLook(Context context, String network,
			String facebookBackground, String twitterBackground, String text) {
		setLook(context, network.equals("twitter") ? twitterBackground
				: facebookBackground, text);
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"))
				.setVisibility(View.GONE);
	}

	/**
	 * background and text are resource names, for example "drawable/valvobex_blue_button",
	 * resolved on each call.
	 */
	private void setLook(Context context, String background, String text) {
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowLayout"))
				.setBackgroundResource(ValvobexResources.getResourceId(background));
		((TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexFollowText"))).setText(context
				.getString(ValvobexResources.getResourceId(text)));
	}
}
