/*
 * Shows one chatroom topic as a header view, a list of its comments and a box for composing a new
 * one. onCreate looks the topic up in the controller by the "topicId" extra and finishes if it is
 * not found. Otherwise it wires the header, adapter and input, then asks the server for the full
 * topic. The reply, and every later update pushed through gotTopicUpdate (this activity registers
 * itself as a controller observer), is merged by updateTopicComments. The adapter and header hold
 * the same mTopic object, so a change to its comments list shows once updateList notifies the
 * adapter. onDestroy unregisters the observer and resets the controller's topic id that the first
 * sync set.
 */
package com.valvobex.features.chatroom;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ValvobexTopicActivity extends ValvobexFeatureActivity implements
		ValvobexChatroomControllerObserver {

	private ValvobexTopic mTopic;
	private ListView mListView;
	private ValvobexTopicAdapter adapter;
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the  xml
		setContentView(ValvobexResources.getResourceId("layout/valvobex_topic"));

		// register to controller updates
		ValvobexChatroomController.registerObserver(this);
		
		// get stuff from the extras
		Bundle bundle = getIntent().getExtras();
		// The cast expects the launching intent to have stored an Integer under "topicId"; a value
		// of another type throws ClassCastException here.
		Integer topicId = (Integer) bundle.get("topicId");
		
		// get topic from controller
		mTopic = ValvobexChatroomController.instance.getTopicById(topicId);
		// Finishing here skips all the wiring below, but the observer was already registered, so
		// onDestroy still unregisters it; its own null check on mTopic covers this path.
		if (mTopic == null) {
			finish();
			return;
		}

		// init title bar
		initTitleBar(null, "Post");

		// get ListView
		mListView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		
		// create a view for the topic in the list header
		final ValvobexTopicHeaderView headerView = new ValvobexTopicHeaderView(this, mTopic);
		// The header is added before setAdapter, which older Android versions require. It occupies
		// row 0, so every comment sits one row below its index in mTopic.comments.
		mListView.addHeaderView(headerView);

		// create the adapter for the topic comments
		adapter = new ValvobexTopicAdapter(this, mTopic);
		mListView.setAdapter(adapter);
		// the header's comment count follows the comments shown
		adapter.registerDataSetObserver(new DataSetObserver() {
			// Runs on every notifyDataSetChanged, so after the first sync the header shows the
			// size of the loaded comments list instead of the nComments value the header was built
			// with.
			@Override
			public void onChanged() {
				((TextView) headerView.findViewById(ValvobexResources
						.getResourceId("id/valvobexCommentsNumber"))).setText("" + mTopic.comments.size());
			}
		});

		// init the EditText
		editText = (EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexChatEditText"));
		
	    // require sign in before typing a comment
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch is checked; returning true consumes it, so signed-out or
                // anonymous users never focus the field. Everyone else falls through to false and
                // normal editing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (ValvobexPreferences.instance.user == null
							|| ValvobexPreferences.instance.user.isAnonymous()) {
						ValvobexDisplayUtils.displaySignInDialog(
								ValvobexTopicActivity.this,
								getString(ValvobexResources
										.getResourceId("string/valvobex_text_sign_in_action_like")));
						return true;
					}
                }
                return false;
            }
        });
		
		// send the comment, clear the text and hide the keyboard
		findViewById(
				ValvobexResources.getResourceId("id/valvobexChatSend"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// onComposeResult ignores empty text, so a tap on send with an empty field
						// only clears and hides the keyboard. The comment is not appended to the
						// list here.
						onComposeResult(editText.getText().toString());
						editText.setText("");
						
						// hide keyboard after send
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				});
		
		// get topic ...
		ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {
					@Override
					public void gotTopic(final ValvobexTopic data) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// updateTopicComments appends to the existing list, so this reset
								// stops comments already cached on the shared topic from appearing
								// twice after the first full load.
								mTopic.comments = new ArrayList<ValvobexTopic.Comment>();
								updateTopicComments(data, false); // note - no
																	// scroll on
																	// first
																	// sync
								mTopic.hasNew = false;
								ValvobexChatroomController.instance
										.setTopicId(mTopic.id);
							}
						});
					}
				});
		// Sent last, after the adapter exists, because the callback fills the list through it.
		pw.getTopic(mTopic.id);
	}

	@Override
	public void gotNewTopics() {
	}

	/**
	 * Whitespace-only text is still sent; only null or empty text is dropped. When sharing
	 * activities is enabled, the successful post also triggers a feed entry for this topic.
	 */
	protected void onComposeResult(final String text) {
		if (mTopic != null && text != null && !text.equals("")) {
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void onDone() {
					valvobexAgent.updateNow();
					// Feed?
					if (ValvobexPreferences.instance.shareActivities) {
						ValvobexController.instance.addFeed();
						new ValvobexProtocolWrapper(null).sendCommentFeed(mTopic.id);
					}
				}
				 
			}).addComment(mTopic.id, text);
				
			
		}
	}

	/**
	 * The notify and scroll are posted with runOnUiThread, so callers on any thread can use this,
	 * because adapter changes must be applied on the UI thread.
	 */
	protected void updateList(final boolean scrollDown) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				if (scrollDown) {
					scrollToBottom();
				}
			}
		});
	}

	public void openCommentEditText() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
    }
	
	/**
	 * Data for any other topic id is dropped. Otherwise the new comments are appended, the whole
	 * list is sorted by id, and each comment's like flag is refreshed from stored user info. For
	 * example, held ids 3 and 7 plus incoming 5 end as 3, 5, 7.
	 */
	private void updateTopicComments(ValvobexTopic data, boolean scrollDown) {
		if (mTopic != null && mTopic.id == data.id) {
			mTopic.changeNumber = data.changeNumber;

			// scroll down only if one of the new comments is mine
			boolean isMe = false;
			// isMe is only computed when scrolling is requested, so the first sync never moves the
			// list.
			if (scrollDown) {
				for (final ValvobexTopic.Comment comment : data.comments) {
					if (comment.user.isMe()) {
						isMe = true;
					}
				}
			}

			mTopic.comments.addAll(data.comments);

			// sort the comments by their ID
			Comparator<ValvobexTopic.Comment> commentComporator = new Comparator<ValvobexTopic.Comment>() {
				public int compare(ValvobexTopic.Comment first,
						ValvobexTopic.Comment second) {
					return ((first.id < second.id) ? -1 : 1);
				}
			};
			Collections.sort(mTopic.comments, commentComporator);

			// Every comment is refreshed, not only the new ones, so locally stored likes override
			// whatever flag the server objects carry.
			for (ValvobexTopic.Comment comment : mTopic.comments) {
				comment.localIsLike = ValvobexPreferences.instance.userInfo
						.getTopicCommentLiked(mTopic.id, comment);
			}

			updateList(isMe && scrollDown);
		}
	}

	@Override
	public void gotTopicUpdate(final ValvobexTopic data) {
		// update the chat room
		updateTopicComments(data, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove self from Chat updates
		ValvobexChatroomController.unregisterObserver(this);
		
		if (mTopic != null) {
			// mTopic was obtained from the controller, so the changeNumber copied in
			// updateTopicComments is set to -1 on the way out.
			mTopic.changeNumber = -1;
		}
		
		// remove chat room id
		ValvobexChatroomController.instance.resetTopicId();
	}
	
	/**
	 * Example: with 3 comments the rows are header 0 and comments 1 to 3, so setSelection(3) shows
	 * the last one. With no comments nothing happens.
	 */
	public void scrollToBottom() {
		int size = adapter.getCount();
		if (size > 0) {
			// the header is row 0, so the last comment is row size
			mListView.setSelection(size);
		}
	}
}
