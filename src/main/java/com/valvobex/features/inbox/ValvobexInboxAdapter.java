/*
 * Binds each chat of the inbox list to a recycled row view, caching the row's child views in a
 * ViewHolder kept as the view's tag. The activity hands the list in with setChats and reads a
 * tapped row back with getChat. For each row, the newest message gives the preview text and its
 * time, and the stored user info gives the count shown on the badge. All image fetches share one
 * listener, made from the activity and this adapter.
 */
package com.valvobex.features.inbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox rows: the other user's picture (the app's image for the system chat) and name, the last
 * message, its time and the number of new messages.
 */
public class ValvobexInboxAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexInboxAdapter(ValvobexInboxActivity activity) {
		inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so the list view redraws only once
	 * notifyDataSetChanged is called.
	 */
	public void setChats(List<ValvobexChat> chats) {
		this.chats = chats;
	}

	public ValvobexChat getChat(int position) {
		return chats.get(position);
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the row's child views so that a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView image;
		public ValvobexAppImage appImage;
		public TextView name;
		public TextView time;
		public TextView message;
		public TextView badge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_inbox_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
			viewHolder.appImage = (ValvobexAppImage) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexInboxAppImage"));
			viewHolder.name = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
			viewHolder.time = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
			viewHolder.message = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
			viewHolder.badge = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The list view passes a position below getCount, so it indexes chats directly.
		ValvobexChat chat = chats.get(position);
		// Both image views are set visible or gone on every bind, because a recycled row may last
		// have shown the other kind of chat.
		if (chat.isSystem) {
			viewHolder.image.setVisibility(View.GONE);
			viewHolder.appImage.setVisibility(View.VISIBLE);
			viewHolder.appImage.setImageBackground();
			viewHolder.appImage.setImage(updateListListener);
		} else {
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.appImage.setVisibility(View.GONE);
			ValvobexDisplayUtils.getUserImage(chat.user, viewHolder.image, updateListListener);
		}
		viewHolder.name.setText(ValvobexDisplayUtils.getDisplayName(chat.user));

		// The chat's messages are newest first.
		ValvobexMessage last = chat.messages.get(0);
		// A chat that reaches this row needs at least one message, since get(0) above throws on an
		// empty list.
		viewHolder.message.setText(last.message);
		viewHolder.time.setText(ValvobexTimeUtils.getServerTimeIntervalString(last.time));

		int newMessages = ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chat);
		// A count of 0 hides the badge, and 3 shows it with the text "3"; the text is set even
		// while the badge is hidden.
		viewHolder.badge.setVisibility(newMessages == 0 ? View.GONE : View.VISIBLE);
		viewHolder.badge.setText("" + newMessages);
		return convertView;
	}
}
