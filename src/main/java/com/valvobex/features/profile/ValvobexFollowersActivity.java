/*
 * Shows one list of users for a given user, filled once from the server in onCreate. The user
 * comes from the repository, looked up by the app and user ids in the serialized "user" extra. The
 * "followers" flag picks both the title and which protocol request runs. A progress bar shows
 * until the listener's gotUsers hands the list to the adapter on the UI thread.
 */
package com.valvobex.features.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

/**
 * Lists the followers of the "user" extra when "followers" is true, else the users it follows.
 * A row opens that user's profile.
 */
public class ValvobexFollowersActivity extends ValvobexFeatureActivity {

	private ValvobexUserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_followers"));

		ValvobexUserIdentifier ui = (ValvobexUserIdentifier) getIntent()
				.getSerializableExtra("user");
		// The extra must be present, because a missing one leaves ui null and this line throws.
		ValvobexUser user = ValvobexUserRepository.instance.getUser(ui.appId, ui.userId);
		// Defaults to false, so a caller that omits the flag gets the users this user follows.
		boolean followers = getIntent().getBooleanExtra("followers", false);

		initTitleBar().setTitle(getString(ValvobexResources.getResourceId(followers
				? "string/valvobex_text_followers_title"
				: "string/valvobex_text_following_title")));

		ListView listView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		adapter = new ValvobexUserAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's getItem returns the user at that position.
				ValvobexActionUtils.openUserProfile(ValvobexFollowersActivity.this,
						(ValvobexUser) adapter.getItem(position));
			}
		});

		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {
					@Override
					public void gotUsers(final List<ValvobexUser> users) {
						// gotUsers may be called off the UI thread, so the adapter is touched only
						// inside runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter keeps this list as given.
								adapter.setUsers(users);
								adapter.notifyDataSetChanged();
								ValvobexDisplayUtils.setProgressBar(
										ValvobexFollowersActivity.this, false);
							}
						});
					}
				});
		if (followers) {
			protocolWrapper.getOtherFollowers(user);
		} else {
			protocolWrapper.getOtherFollowings(user);
		}
		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	/**
	 * A profile opened from a row may have changed the follow state, so the rows are bound again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
}
