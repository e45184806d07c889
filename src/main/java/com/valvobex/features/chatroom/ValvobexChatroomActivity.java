/*
 * Chatroom screen that lists topics held by ValvobexChatroomController. It registers as an
 * observer of both controllers and unregisters in onDestroy. gotNewTopics refreshes the list, and
 * gotUserData hides the sign-in prompt once the user is no longer anonymous. Tapping a topic opens
 * ValvobexTopicActivity with the general request code, and pulling down asks the controller for
 * topics again.
 */
package com.valvobex.features.chatroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.pulltorefresh.PullToRefreshBase;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ValvobexChatroomActivity extends ValvobexFeatureActivity implements
		ValvobexChatroomControllerObserver, ValvobexControllerObserver {

	private PullToRefreshListView listView;
	private ValvobexChatroomAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_topics"));

		ValvobexChatroomController.registerObserver(this);
		ValvobexController.registerObserver(this);

		initTitleBar("blog", "Chatroom");

		ValvobexUnsignedView unsignedView = (ValvobexUnsignedView) findViewById(ValvobexResources
				.getResourceId("id/valvobexUnsigned"));
		unsignedView.setActivity(this);
		unsignedView.setConnectMessage(String.format(
				getString(ValvobexResources
						.getResourceId("string/valvobex_text_anonymous_message")),
				ValvobexPreferences.instance.applicationData.appName));
		// The prompt is only ever shown here; gotUserData later hides it when the user signs in.
		if (ValvobexPreferences.instance.user.isAnonymous()) {
			unsignedView.setVisibility(View.VISIBLE);
		}

		listView = (PullToRefreshListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		adapter = new ValvobexChatroomAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				List<ValvobexTopic> topics = ValvobexChatroomController.instance
						.getTopics();
				if (topics == null) {
					return;
				}
				// Click positions from the pull-to-refresh list count one leading row before the
				// adapter's items, so position 1 maps to topics[0].
				ValvobexTopic t = topics.get(position - 1);

				Intent intent = new Intent(ValvobexChatroomActivity.this,
						ValvobexTopicActivity.class);
				intent.putExtra("topicId", t.id);
				// If the topic screen finishes with RESULT_OK, the base onActivityResult finishes
				// this screen too.
				startActivityForResult(intent,
						ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);

			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The list is not redrawn here; the redraw comes when the controller calls
				// gotNewTopics.
				ValvobexChatroomController.instance.getTopics(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexChatroomController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The controller updates its count of new topics whenever this screen is paused.
		ValvobexChatroomController.instance.updateNewTopicsNumber();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateList();
	}

	private void updateList() {
		// Observer callbacks may arrive off the UI thread, so the view work is posted to it;
		// onRefreshComplete also ends any pull gesture in progress.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void gotApplicationData() {
	}

	@Override
	public void gotUserData(boolean isConnected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexUnsignedView unsignedView = (ValvobexUnsignedView) findViewById(ValvobexResources
						.getResourceId("id/valvobexUnsigned"));
				// The prompt is hidden only when the user is known and not anonymous; nothing here
				// shows it again.
				if (!ValvobexPreferences.instance.user.isAnonymous()) {
					unsignedView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void gotNewTopics() {
		updateList();
	}

	@Override
	public void gotTopicUpdate(ValvobexTopic topic) {
	}
}
