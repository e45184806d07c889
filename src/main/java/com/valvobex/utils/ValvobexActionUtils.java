package com.valvobex.utils;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

/**
 * Actions shared by the screens: opening a profile and following or unfollowing a user.
 */
public class ValvobexActionUtils {

	/**
	 * Opened for a result with the shared request code, so the calling feature activity handles
	 * its return.
	 */
	public static void openUserProfile(Activity activity, ValvobexUser user) {
		Intent intent = new Intent(activity, ValvobexProfileActivity.class);
		// The profile screen gets an identifier built from the user, not the user object itself.
		intent.putExtra("user", new ValvobexUserIdentifier(user));
		activity.startActivityForResult(intent,
				ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

	/**
	 * Follows the user, or unfollows a followed one, and shows the new state on the button. The
	 * flag and the counts change at once, without waiting for the server. An anonymous user gets
	 * the sign-in dialog instead.
	 */
	public static void onClickFollow(Activity activity, ValvobexUser user,
			ValvobexFollowButton button) {
		// No stored user is treated the same as an anonymous one.
		if (ValvobexPreferences.instance.user == null
				|| ValvobexPreferences.instance.user.isAnonymous()) {
			ValvobexDisplayUtils.displaySignInDialog(activity, activity
					.getString(ValvobexResources
							.getResourceId("string/valvobex_text_follow_connect_message")));
			return;
		}

		// No listener is given, so the local flag and counts change whatever the server replies.
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		// The current flag decides the action, so each tap toggles between follow and unfollow.
		if (user.isFavorite) {
			protocolWrapper.removeFollowing(user);
			user.isFavorite = false;
			ValvobexFriendsController.instance.removeFollowing(user);
		} else {
			protocolWrapper.addFollowing(user);
			user.isFavorite = true;
			ValvobexFriendsController.instance.addFollowing(user);

			// A reward moment is saved only when following, only if the reward settings enable it,
			// and only if the screen is a feature activity.
			ValvobexApplicationData.ValvobexKiipData kiipData = ValvobexPreferences.instance.applicationData.kiipData;
			if (kiipData != null && kiipData.follow
					&& activity instanceof ValvobexFeatureActivity) {
				((ValvobexFeatureActivity) activity).saveMoment("follow");
			}
		}
		// The button shows the flag that was just set.
		button.setFollowing(activity, user.isFavorite);
	}
}
