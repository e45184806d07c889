// Stand-in for the embedded Facebook client (a sign-in service): authorize signs in the first of
// ValvobexAsyncFacebookRunner.PEOPLE at once, and dialogs post without a WebView.
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ValvobexFacebook {

	public static interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(ValvobexFacebookError e);
		void onError(ValvobexDialogError e);
		void onCancel();
	}

	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	/**
	 * While set, Facebook cannot be reached: the authorize dialog fails to load and Graph requests
	 * fail with an IOException.
	 */
	public static boolean offline;
	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int posts;

	public ValvobexFacebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long expiresAtMillis) {
		accessExpires = expiresAtMillis;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * A session needs a token; an expiry of 0 never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once, storing the new token and expiry before onComplete; offline, the dialog
	 * fails.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (offline) {
			listener.onError(new ValvobexDialogError());
			return;
		}
		long now = System.currentTimeMillis();
		accessToken = appId + "|" + ValvobexAsyncFacebookRunner.PEOPLE[0][0] + "|" + now;
		accessExpires = now + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "" + TOKEN_LIFETIME / 1000);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize starts no activity, so no result belongs to it.
	}

	/**
	 * Takes a "feed" or "stream.publish" post from the signed-in user, shows it in a toast and
	 * completes with its post id.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new ValvobexFacebookError("Not signed in"));
			return;
		}
		String to = parameters.getString("to");
		String text = parameters.containsKey("name") ? parameters.getString("name") : parameters.getString("description");
		Toast.makeText(context, (to == null ? "Posted: " : "Posted to " + to + ": ") + text, Toast.LENGTH_SHORT).show();
		Bundle values = new Bundle();
		values.putString("post_id", ValvobexAsyncFacebookRunner.PEOPLE[0][0] + "_" + (++posts));
		listener.onComplete(values);
	}
}
