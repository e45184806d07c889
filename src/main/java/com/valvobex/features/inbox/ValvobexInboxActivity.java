/*
 * Lists chats from ValvobexInboxController and opens ValvobexChatActivity when a row is tapped. It
 * observes the inbox controller and the general controller from onCreate until onDestroy. New
 * chats, new messages, user data and every resume run updateList. updateList refreshes the rows on
 * the UI thread and shows exactly one of three layouts: the connect prompt for an anonymous user,
 * the no-messages layout, or the list.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's chats, the latest first, and opens a chat on tap; an anonymous user gets the
 * connect prompt instead, an empty inbox the no-messages layout.
 */
public class ValvobexInboxActivity extends ValvobexFeatureActivity implements
		ValvobexInboxControllerObserver, ValvobexControllerObserver {

	private ValvobexInboxAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_inbox"));

		// Both registrations are undone in onDestroy, so the controllers stop reporting to this
		// activity once it is gone.
		ValvobexInboxController.registerObserver(this);
		ValvobexController.registerObserver(this);

		initTitleBar("inbox", getString(ValvobexResources.getResourceId("string/valvobex_text_messages_tab_title")));

		ValvobexUnsignedView unsignedView = (ValvobexUnsignedView) findViewById(ValvobexResources
				.getResourceId("id/valvobexUnsigned"));
		unsignedView.setActivity(this);
		unsignedView.setConnectMessage(getString(ValvobexResources
				.getResourceId("string/valvobex_text_anonymous_no_messages_title")));

		ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexInboxAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ValvobexInboxActivity.this, ValvobexChatActivity.class);
				// The row's chat comes from the adapter, which holds the copy made in updateList
				// rather than the controller's live list.
				intent.putExtra("user", new ValvobexUserIdentifier(adapter.getChat(position).user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexInboxController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	/**
	 * Fetched on each showing: a chat read or written to since then has a new last message and
	 * badge, and the count of chats with new messages is taken again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ValvobexInboxController.instance.getInbox(true);
		// Draws the chats the controller holds now. A later report from the fetch calls updateList
		// again.
		updateList();
	}

	/**
	 * The rows take a copy of the controller's chats on the UI thread, which fetches replace from
	 * theirs.
	 */
	private void updateList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<ValvobexChat> chats = ValvobexInboxController.instance.getChats();
				// A null list, meaning nothing has been fetched yet, shows no rows.
				adapter.setChats(chats == null ? new ArrayList<ValvobexChat>() : new ArrayList<ValvobexChat>(chats));
				adapter.notifyDataSetChanged();

				boolean anonymous = ValvobexPreferences.instance.user.isAnonymous();
				// A null list counts as not empty. So before the first fetch, a signed-in user
				// sees the messages layout with no rows instead of the no-messages layout.
				boolean empty = chats != null && chats.isEmpty();
				// Anonymity wins over the chat count. For example, an anonymous user with three
				// chats still sees only the connect prompt.
				findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned")).setVisibility(anonymous ? View.VISIBLE : View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(!anonymous && empty ? View.VISIBLE : View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(!anonymous && !empty ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void gotNewChats() {
		// updateList posts its work to the UI thread, so these callbacks can be called from any
		// thread.
		updateList();
	}

	@Override
	public void gotNewMessages(List<ValvobexMessage> msgs) {
		updateList();
	}

	@Override
	public void gotUserData(boolean isConnected) {
		// isConnected is not read, because updateList checks anonymity from preferences itself.
		// Signing in therefore switches the layout on the next report.
		updateList();
	}

	/**
	 * Left empty, since these events do not change the list or the layouts.
	 */
	@Override
	public void gotApplicationData() {
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userCreated() {
	}
}
