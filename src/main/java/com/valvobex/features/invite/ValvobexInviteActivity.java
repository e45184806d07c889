package com.valvobex.features.invite;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friends on the "network" extra ("facebook" or "twitter"), filtered by the search box,
 * those who use the app with a follow button, the others with an invite button. When that network
 * is not connected, it connects first.
 */
public class ValvobexInviteActivity extends ValvobexFeatureActivity {

	// Read by ValvobexSocialUserAdapter: a non-empty search box filters the list.
	boolean hasSearch = false;
	EditText searchEdit;

	private String network;
	private ValvobexSocialUserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends"));

		// Required, because equals is called on it below. Any value but "twitter" is handled as
		// Facebook.
		network = getIntent().getStringExtra("network");
		initTitleBar().setTitle(getString(ValvobexResources.getResourceId(network
				.equals("twitter") ? "string/valvobex_text_twitter_friends_title"
				: "string/valvobex_text_facebook_friends_title")));

		adapter = new ValvobexSocialUserAdapter(this, network);
		((ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList")))
				.setAdapter(adapter);

		searchEdit = (EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Set before the notify, so the adapter rebinds with the new filter state. An
				// emptied box stops the filtering.
				hasSearch = s.length() > 0;
				adapter.notifyDataSetChanged();
			}
		});

		// When connected, the friends load at once. Otherwise the bridge connects first and
		// onActivityResult picks up from there.
		if (authenticate()) {
			getFriends();
		} else {
			Intent intent = new Intent(this, ValvobexProfileBridge.class);
			intent.putExtra("network", network);
			// The connect made here must not replace the user's details.
			intent.putExtra("replaceDetails", false);
			startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
		}
	}

	/**
	 * The bridge returns RESULT_OK even when the connect failed, so the connection itself is
	 * checked; without it the screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VALVOBEX_CONNECT_REQUEST_CODE) {
			if (authenticate()) {
				getFriends();
			} else {
				finish();
			}
		}
	}

	/**
	 * True when the user is connected to the network and its stored token is loaded.
	 */
	private boolean authenticate() {
		// When not connected, the agent is never asked for a token.
		if (!ValvobexPreferences.isConnectedTo(network)) {
			return false;
		}
		if (network.equals("twitter")) {
			return ValvobexTwitterAgent.instance.authenticate();
		}
		return ValvobexFacebookAgent.instance.authenticate();
	}

	/**
	 * Asks for all friends and, separately, for those using the app. The two answers arrive on the
	 * agent's thread in either order and fill separate lists of the adapter. Only the friends
	 * answer or an error clears the progress bar.
	 */
	private void getFriends() {
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> allUsers) {
				// The agent keeps filling its own list on its thread, so the list shows a copy.
				final List<ValvobexSocialNetworkUser> users = new ArrayList<ValvobexSocialNetworkUser>(allUsers);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setUsers(users);
						adapter.notifyDataSetChanged();
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
					}
				});
			}

			@Override
			public void onError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
					}
				});
			}

			@Override
			public void gotUsers(List<ValvobexUser> appUsers) {
				// Null when no friend uses the app.
				final List<ValvobexUser> users = appUsers == null ? new ArrayList<ValvobexUser>() : new ArrayList<ValvobexUser>(appUsers);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setAppUsers(users);
						adapter.notifyDataSetChanged();
					}
				});
			}
		};
		// Shown before both requests start.
		ValvobexDisplayUtils.setProgressBar(this, true);
		if (network.equals("twitter")) {
			ValvobexTwitterAgent.instance.getFriends(listener);
			ValvobexTwitterAgent.instance.getAppFriends(listener);
		} else {
			ValvobexFacebookAgent.instance.getFriends(listener);
			ValvobexFacebookAgent.instance.getAppFriends(listener);
		}
	}
}
