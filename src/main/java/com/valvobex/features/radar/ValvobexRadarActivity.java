/*
 * Shows nearby users in a list backed by a plain field that each report replaces and that is never
 * edited. The activity observes the friends controller from onCreate to onDestroy. getNearby shows
 * the sign-in dialog to an anonymous user; otherwise it asks the controller, and when the
 * controller makes no request it shows the controller's current list at once. Each report, whether
 * nearby, unfollowed friends or followers, copies the controller's nearby list under its lock and
 * redraws.
 */
package com.valvobex.features.radar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The users near the device's location, nearest first, with picture, name and distance; a row
 * opens the profile. An anonymous user is asked to connect first. The friends controller's
 * reports redraw the list.
 */
public class ValvobexRadarActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {

	/**
	 * Read by the adapter and the click handler; only gotNearby replaces it, and it does so on the
	 * UI thread.
	 */
	private List<ValvobexUser> users = new ArrayList<ValvobexUser>();
	private BaseAdapter adapter = new BaseAdapter() {
		// Inside the anonymous class, this is the adapter, so the listener is tied to it.
		private ValvobexImageRepositoryListener updateListListener = ValvobexDisplayUtils.getUpdateListListener(ValvobexRadarActivity.this, this);

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// There is no view holder: each bind looks up the three child views again.
			if (v == null) {
				// Inflated with the parent but not attached, so the root's layout attributes are
				// applied for the list.
				v = getLayoutInflater().inflate(ValvobexResources.getResourceId("layout/valvobex_radar_item"), parent, false);
			}
			ValvobexUser user = users.get(position);
			ValvobexDisplayUtils.getUserImage(user, (ImageView) v.findViewById(ValvobexResources.getResourceId("id/valvobexRadarItemUserImage")), updateListListener);
			((TextView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"))).setText(ValvobexDisplayUtils.getDisplayName(user));
			((TextView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"))).setText(ValvobexDisplayUtils.getDistanceString(user));
			return v;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_radar"));
		initTitleBar("radar", getString(ValvobexResources.getResourceId("string/valvobex_text_radar_tab_title")));

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// users is replaced only on the UI thread, where this click also runs, so the
				// position matches the rows shown.
				ValvobexActionUtils.openUserProfile(ValvobexRadarActivity.this, users.get(position));
			}
		});
		ValvobexFriendsController.registerObserver(this);
		getNearby();
	}

	/**
	 * The controller asks the server once per process; when it does not ask, its list is shown.
	 */
	private void getNearby() {
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			ValvobexDisplayUtils.displaySignInDialog(this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_radar")));
		} else if (!ValvobexFriendsController.instance.getNearByUsers(this)) {
			// getNearByUsers returned false, meaning no request was made, so the list is shown
			// from the controller's current data.
			gotNearby();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a connect the user may no longer be anonymous, so the load is tried again.
		if (requestCode == VALVOBEX_CONNECT_REQUEST_CODE) {
			getNearby();
		}
	}

	@Override
	public void gotNearby() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The controller's list is locked while it is copied, so code holding the same
				// lock cannot change it mid-copy.
				synchronized (ValvobexFriendsController.instance.nearby) {
					users = new ArrayList<ValvobexUser>(ValvobexFriendsController.instance.nearby);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotUnfollowedFriends() {
		gotNearby();
	}

	@Override
	public void gotFollowers() {
		gotNearby();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexFriendsController.unregisterObserver(this);
	}
}
