/*
 * Builds the find-friends screen: two network rows that open the invite screen for their network,
 * and a list of suggested users fed by the suggestions controller. The screen is the controller's
 * observer from onCreate to onDestroy and asks for suggestions in onResume. The gotSuggestions
 * report swaps a copy of the controller's users into the adapter on the UI thread. Tapping a
 * suggestion opens that user's profile.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;

import java.util.ArrayList;

/**
 * Finding people to follow: the Facebook and Twitter rows open that network's friends on the
 * invite screen, which connects first when needed, and the suggested users come with follow
 * buttons, a row opening the profile.
 */
public class ValvobexFindFriendsActivity extends ValvobexFeatureActivity implements ValvobexSuggestionsControllerObserver {

	private ValvobexUserAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends_root"));
		initTitleBar("invite", getString(ValvobexResources.getResourceId("string/valvobex_text_find_and_invite_friends_tab_title")));

		// Each row shows only when the application data enables invites on that network.
		setNetworkRow("id/valvobexFacebook", "facebook", ValvobexPreferences.instance.applicationData.enableInviteFacebook);
		setNetworkRow("id/valvobexTwitter", "twitter", ValvobexPreferences.instance.applicationData.enableInviteTwitter);

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestions"));
		adapter = new ValvobexUserAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ValvobexUserAdapter.getItem returns the user at that position, so the cast
				// holds.
				ValvobexActionUtils.openUserProfile(ValvobexFindFriendsActivity.this, (ValvobexUser) adapter.getItem(position));
			}
		});
		// Stays registered until onDestroy, so reports that come while the screen is paused still
		// update the adapter.
		ValvobexSuggestionsController.registerObserver(this);
	}

	/**
	 * Resource names are built from the network: "facebook" gives drawable/valvobex_facebook_icon,
	 * string/valvobex_text_facebook_friends_title and string/valvobex_text_facebook_contacts.
	 */
	private void setNetworkRow(String idName, final String network, boolean enabled) {
		ValvobexListItem row = (ValvobexListItem) findViewById(ValvobexResources.getResourceId(idName));
		row.setImage(ValvobexResources.getResourceId("drawable/valvobex_" + network + "_icon"), false);
		row.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_" + network + "_friends_title")));
		row.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_" + network + "_contacts")));
		row.setVisibility(enabled ? View.VISIBLE : View.GONE);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexFindFriendsActivity.this, ValvobexInviteActivity.class);
				// The invite screen reads this extra to choose its network and title.
				intent.putExtra("network", network);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}

	/**
	 * Asks again each time the screen shows: a connect or a follow elsewhere changes the
	 * suggestions. An anonymous user gets none.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ValvobexSuggestionsController.instance.doGetSuggestions(false);
	}

	@Override
	public void gotSuggestions() {
		// The report may arrive off the UI thread, so the adapter is changed only inside
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A copy, so later changes to the controller's list do not reach the adapter
				// before the next report.
				adapter.setUsers(new ArrayList<ValvobexUser>(ValvobexSuggestionsController.instance.users));
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexSuggestionsController.unregisterObserver(this);
	}
}
