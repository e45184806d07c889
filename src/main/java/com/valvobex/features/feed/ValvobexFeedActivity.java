package com.valvobex.features.feed;

import android.os.Bundle;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

/**
 * Shows the app's feed from the feed controller, kept current as the controller reports and
 * marked as seen while on screen. With a "user" extra it shows only that user's posts.
 */
public class ValvobexFeedActivity extends ValvobexFeatureActivity implements
		ValvobexFeedControllerObserver {

	private ValvobexFeedAdapter adapter;
	// null for the app's feed
	private ValvobexUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feed"));

		ListView listView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexFeedList"));

		ValvobexUserIdentifier ui = (ValvobexUserIdentifier) getIntent()
				.getSerializableExtra("user");
		// Without a "user" extra the controller's shared feed is shown; with one, a single fetch
		// of that user's posts.
		if (ui == null) {
			initTitleBar("feed", getString(ValvobexResources
					.getResourceId("string/valvobex_text_activity_tab_title")));
			adapter = new ValvobexFeedAdapter(this, true);
			listView.setAdapter(adapter);

			// Removed in onDestroy.
			ValvobexFeedController.registerObserver(this);
			// The progress shown before the first fetch is hidden in gotNewFeedMessages.
			ValvobexDisplayUtils.setProgressBar(this,
					ValvobexFeedController.instance.getItems() == null);
			ValvobexFeedController.instance.getFeed();
		} else {
			user = ValvobexUserRepository.instance.getUser(ui.appId, ui.userId);
			initTitleBar().setTitle(getString(ValvobexResources
					.getResourceId("string/valvobex_text_posts_title")));
			adapter = new ValvobexFeedAdapter(this, false);
			listView.setAdapter(adapter);
			getUserFeed();
		}
	}

	/**
	 * Loads the user's posts and likes, newest first.
	 */
	private void getUserFeed() {
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List<ValvobexFeedMessage> messages,
					List<ValvobexLikeObject> likeObjects) {
				// Items are merged and sorted on the response thread; only the adapter update runs
				// on the UI thread.
				final List<ValvobexFeedItem> items = ValvobexFeedItem.newestFirst(messages, likeObjects);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
						ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, false);
					}
				});
			}
		}).getOtherFeed(user.appId, user.userId);
		// The progress is hidden again when the response's UI update runs.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	/**
	 * Items shown on opening and those that arrive while the screen is up count as seen; this
	 * clears the panel's feed badge.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A single user's posts are not the controller's feed, so nothing is marked.
		if (user == null) {
			ValvobexFeedController.instance.markAllAsSeen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (user == null) {
			ValvobexFeedController.instance.markAllAsSeen();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also runs in user mode, where no observer was registered.
		ValvobexFeedController.unregisterObserver(this);
	}

	/**
	 * Called off the UI thread too, and by markAllAsSeen before the first fetch ends. The
	 * controller makes its list on the first fetch, so the adapter takes the list on each report.
	 */
	@Override
	public void gotNewFeedMessages() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<ValvobexFeedItem> items = ValvobexFeedController.instance.getItems();
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				// A null list means the first fetch has not ended, so the progress stays shown.
				ValvobexDisplayUtils.setProgressBar(ValvobexFeedActivity.this, items == null);
			}
		});
	}
}
