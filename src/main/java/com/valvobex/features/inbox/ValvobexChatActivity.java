/*
 * Shows a conversation with the user named by the "user" intent extra. updateData fetches the
 * first page, stores the returned chat, and hands its message list to the adapter by reference.
 * The adapter and this activity therefore share one list, ordered newest first (index 0 is the
 * newest). Sent and pushed messages are inserted at the front, and earlier pages from
 * getEarlierMessages are appended at the end. Writers lock the list itself because server
 * callbacks can arrive off the main thread. updateList always hops to the UI thread to redraw and
 * hide the progress bar.
 */
package com.valvobex.features.inbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexMessagesObserver;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.Date;
import java.util.List;

/**
 * The chat activity.
 */
public class ValvobexChatActivity extends ValvobexFeatureActivity implements ValvobexMessagesObserver, ValvobexInboxControllerObserver {
/////////////////////////////////////////////
// Properties
/////////////////////////////////////////////

	protected ValvobexChat    chat;
	/**
	 * Copied from the loaded chat. Until the first page arrives it is false and chat is null,
	 * which onComposeResult checks.
	 */
	protected boolean        isSystem;
	private ValvobexChatAdapter adapter;
	private EditText           editText;
	private ListView           listView;
	private ValvobexUser          user;

/////////////////////////////////////////////
// Life Cycle Handlers
/////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_chat"));

		adapter = new ValvobexChatAdapter(this);
		// Paired with the unregister in onDestroy.
		ValvobexInboxController.registerObserver(this);

		// The "user" extra must hold a ValvobexUserIdentifier; if it is missing, the dereference
		// below fails.
		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
		// This user drives the title, the chat fetches, the filter in gotNewMessages and
		// isInChatWithUser.
		user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);

		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));

		listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		listView.setAdapter(adapter);
		// Rows stack from the bottom and the list always scrolls to the end when data changes, so
		// the newest message stays in view.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		editText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"));

		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onComposeResult(editText.getText().toString());
				// The field is cleared right away, whatever the send outcome; an empty draft is
				// ignored by onComposeResult.
				editText.setText("");
			}
		});

        updateData();
	}

/////////////////////////////////////////////
// Override Super Class Methods
/////////////////////////////////////////////

	protected void onComposeResult(final String message) {
		// Null or empty input is dropped: nothing is sent and no dialog appears.
		if (message == null || message.equals("")) {
			return;
		}
		ValvobexUser aUser;
		// In a system chat the message is addressed to a user built from this app's id and the
		// owner user id, not to the chat partner.
		if (isSystem) {
			aUser = new ValvobexUser();
			aUser.appId = ValvobexPreferences.appId;
			aUser.userId = ValvobexConstants.VALVOBEX_OWNER_USER_ID;
		} else {
			aUser = user;
		}

		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void onDone() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Only loaded ordinary chats add the sent message locally, at index 0, the
						// newest position. System chats, and a chat not loaded yet, only show a
						// confirmation, because the message is not added to their list.
						if (!isSystem && chat != null) {
							ValvobexMessage messageObj = new ValvobexMessage();
							messageObj.sender = ValvobexPreferences.instance.user;
							messageObj.message = message;
							// Stamped with local time minus timeDiff to match the server's clock,
							// e.g. a timeDiff of 2000 turns local time 10000 ms into 8000 ms.
							messageObj.time = new Date(System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff);
							synchronized (chat.messages) {
								chat.messages.add(0, messageObj);
							}
							adapter.notifyDataSetChanged();
						} else {
							new AlertDialog.Builder(ValvobexChatActivity.this).setMessage("Message successfully sent").setPositiveButton("OK", null).show();
						}
					}
				});
			}
		}).sendMessage(aUser, message, 0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// From here, gotNewMessages receives pushed messages.
		valvobexAgent.registerMessageObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ValvobexInboxController.unregisterObserver(this);
	}

/////////////////////////////////////////////
// Override Interface Methods
/////////////////////////////////////////////

	public void gotNewMessages(List<ValvobexMessage> messages) {
		// After the first load this is the same list object as chat.messages, so inserting here
		// also updates the chat.
		List<ValvobexMessage> curMessages = adapter.getMessages();
		int index = 0;
		ValvobexMessage lastMessage = null;
		// Only messages from this chat's user are kept. They are inserted at 0, 1, 2… so their
		// incoming order is preserved at the front, e.g. incoming [m1, m2] over [a, b] gives [m1,
		// m2, a, b]. The first match is the one passed to setChatViewed.
		for (ValvobexMessage message : messages) {
			if (user.equals(message.sender)) {
				if (lastMessage == null) {
					lastMessage = message;
				}
				synchronized (curMessages) {
					curMessages.add(index, message);
					index++;
				}
			}
		}
		if (lastMessage != null) {
			ValvobexPreferences.instance.userInfo.setChatViewed(this, lastMessage);
		}
		updateList();
	}

	public boolean isInChatWithUser(String appId, String userId) {
		return user.isEqualsTo(appId, userId);
	}

	/**
	 * The offset is the count already loaded, e.g. 20 messages asks for messages from 20 on. The
	 * results are appended at the end, the oldest side. updateList hides the progress bar shown
	 * here.
	 */
	public void getEarlierMessages() {
		ValvobexDisplayUtils.setProgressBar(this, true);

		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void gotChat(ValvobexChat aChat) {
				synchronized (chat.messages) {
					chat.messages.addAll(aChat.messages);
				}
				updateList();
			}
		}).getChat(user, chat.messages.size());
	}

	private void updateData() {
		ValvobexDisplayUtils.setProgressBar(this, true);

		// With a null list, getCount returns 0, so the old rows disappear while the fetch runs.
		adapter.setMessages(null);
		adapter.notifyDataSetChanged();

		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void gotChat(ValvobexChat aChat) {
				// Marks the chat as viewed, then assigns chat. The sent-message path needs chat to
				// be non-null before it adds messages locally.
				ValvobexPreferences.instance.userInfo.setChatViewed(ValvobexChatActivity.this, aChat);

				chat = aChat;
				adapter.setMessages(aChat.messages);
				isSystem = aChat.isSystem;
				updateList();
			}
		}).getChat(user, 0);
	}

	/**
	 * Used by every data path, so it posts to the UI thread and also clears the progress bar that
	 * updateData or getEarlierMessages turned on.
	 */
	protected void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();

				ValvobexDisplayUtils.setProgressBar(ValvobexChatActivity.this, false);
			}
		});
	}

	/**
	 * New chats need only a redraw here; the message list itself is unchanged.
	 */
	public void gotNewChats() {
		updateList();
	}

	@Override
	public void onBackPressed() {
		// Hands the unsent draft to confirmBack along with the resource names of its dialog's
		// title and description.
		confirmBack(editText.getText().toString(),
				"string/valvobex_text_delete_message_title",
				"string/valvobex_text_delete_message_description");
	}
}
