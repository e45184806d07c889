/*
 * Renders a chat's messages in a ListView. The list is stored newest first and drawn in reverse,
 * so position 0 is the oldest message at the top. Each row may show a "load earlier" button (top
 * row only), a date header when the day differs from the row above, and a left bubble for other or
 * system senders or a right bubble for the user's own messages. Avatars open the sender's profile.
 * The list object is shared with ValvobexChatActivity, so reads lock it. One image listener,
 * created in the constructor, refreshes the list when fetched images arrive.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;
import java.util.TimeZone;

/**
 * The adaptor of the chat list.
 */
public class ValvobexChatAdapter extends BaseAdapter {
/////////////////////////////////////////////
// Properties
/////////////////////////////////////////////

	private List<ValvobexMessage>                messages;
	/**
	 * Used to request earlier messages and to start profile screens from avatar taps.
	 */
	private ValvobexChatActivity      activity;
	private LayoutInflater               inflater;
	/**
	 * Passed to every image load so the list redraws when a fetched image becomes available.
	 */
	private ValvobexImageRepositoryListener updateListListener;
    
/////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////

	public ValvobexChatAdapter(ValvobexChatActivity activity) {
		this.activity = activity;
		inflater      = LayoutInflater.from(activity);

		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}
	
/////////////////////////////////////////////
// Public Methods
/////////////////////////////////////////////

	public void setMessages(List<ValvobexMessage> aMessages) {
		// Stores the caller's list reference rather than a copy; null leaves the adapter empty, so
		// getCount returns 0.
		if (aMessages == null) {
			messages = null;
		} else {
			messages = aMessages;
		}
	}
	/**
	 * Appends to the oldest end of the list, so the added messages appear at the top.
	 */
	public void addMessages(List<ValvobexMessage> aMessages) {
		if (aMessages != null) {
			messages.addAll(aMessages);
		}
	}

/////////////////////////////////////////////
// Override Super Class Methods
/////////////////////////////////////////////

	public int getCount() {
		// Null means no chat is loaded yet. Otherwise the size is read under the list's lock, like
		// the activity's writers.
		if (messages == null) {
			return 0;
		}
		synchronized (messages) {
			return messages.size();
		}
	}

	/**
	 * Items and ids are not exposed: getView reads the list directly.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View view, final ViewGroup parent) {
		boolean isSender;
		final ValvobexMessage message;
		ValvobexMessage prevMessage = null;

		synchronized(messages) {
			// Reverses the index, e.g. with 5 messages position 0 reads index 4 and position 4
			// reads index 0. prevMessage is the next index (size - position), which is the row
			// drawn just above.
			message = messages.get(messages.size() - 1 - position);
			if (position > 0) {
				prevMessage = messages.get(messages.size() - position);
			}
		}
		
		// Only a message whose sender and sender userId are both non-null and whose sender isMe()
		// counts as the user's own.
		isSender = (message.sender == null || message.sender.userId == null || !message.sender.isMe())? false: true;
		if (view == null) {
			// A recycled view keeps the previous row's state, so every branch below sets
			// visibility for both variants.
			view = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_chat_item"), null);
		}

		// is load more button
		if (position == 0 && messages.size() >= ValvobexPreferences.instance.applicationData.maxMessagesPerUpdate) {
			// Shown only on the top row when the list holds at least maxMessagesPerUpdate
			// messages, e.g. a page size of 20 with 20 loaded. A shorter list means no earlier
			// page is offered.
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.VISIBLE);
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.getEarlierMessages();
				}
			});
		} else {
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.GONE);
		}

		// show date in time header
		boolean shouldDisplayDate = true;
		if (prevMessage != null) {
			// Converts to client time and adds the default zone's offset, so days split at local
			// midnight rather than UTC.
			long time = ValvobexTimeUtils.getClientTime(prevMessage.time);
			time += TimeZone.getDefault().getOffset(time);

			// Rounds the local time down to its day's start (DAY_IN_MILLIS is 86400000 ms), so a date
			// header appears only when the day changes. For example, 90000000 becomes 86400000.
			long prevClientDate = time - time % DateUtils.DAY_IN_MILLIS;

			time = ValvobexTimeUtils.getClientTime(message.time);
			time += TimeZone.getDefault().getOffset(time);
			long curClientDate = time - time % DateUtils.DAY_IN_MILLIS;
			// The first row has no previous message and always shows its date.
			shouldDisplayDate = prevClientDate != curClientDate;
		}
		View timeView = view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime"));
		if (shouldDisplayDate) {
			timeView.setVisibility(View.VISIBLE);
			((TextView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTimeText"))).setText(ValvobexTimeUtils.getClientDate(message.time));
		} else {
			timeView.setVisibility(View.GONE);
		}

		// Messages that are not the user's own use the left layout, with the sender's avatar.
		if (!isSender) {
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.VISIBLE);
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.GONE);

			ValvobexAppImage appImage  = (ValvobexAppImage)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatAppImage"));
			ImageView image = (ImageView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemImage1"));
	    	View.OnClickListener onClickListener = new View.OnClickListener() {
	    		public void onClick(View view) {
					Intent intent = new Intent(activity, ValvobexProfileActivity.class);
					// The sender goes in the "user" extra as a ValvobexUserIdentifier, the same
					// key ValvobexChatActivity reads.
					intent.putExtra("user", new ValvobexUserIdentifier(message.sender));
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
	        };
			image.setOnClickListener(onClickListener);
			// System messages show the app image instead of a user avatar; the avatar's click
			// listener stays set but its view is hidden.
			if (message.isSystem || message.sender.isSystem()) {
				image.setVisibility(View.GONE);
				appImage.setVisibility(View.VISIBLE);
				appImage.setImageBackground();
	    		appImage.setImage(updateListListener);
			} else {
				image.setVisibility(View.VISIBLE);
				appImage.setVisibility(View.GONE);
				ValvobexDisplayUtils.getUserImage(message.sender, image, updateListListener);
			}

			TextView messageText = (TextView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemMessage1"));
			messageText.setText(message.message);

			TextView timeText = (TextView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime1"));
			// Shows elapsed time measured against server time, while the date header above uses
			// client dates.
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		} else {
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.GONE);
			view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.VISIBLE);

			final ImageView image     = (ImageView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemImage2"));
			View.OnClickListener onClickListener = new View.OnClickListener() {
		    	public void onClick(View view) {
					Intent intent = new Intent(activity, ValvobexProfileActivity.class);
					intent.putExtra("user", new ValvobexUserIdentifier(message.sender));
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	        	}
			};
			image.setOnClickListener(onClickListener);
			// The user's own messages use the right layout, with their own avatar loaded the same
			// way.
			ValvobexDisplayUtils.getUserImage(message.sender, image, updateListListener);

			TextView messageText = (TextView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemMessage2"));
			messageText.setText(message.message);

			TextView timeText = (TextView)view.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime2"));
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		}

		return view;
	}

	public List<ValvobexMessage> getMessages() {
		return messages;
	}
}
