/*
 * List adapter that draws chatroom topics straight from ValvobexChatroomController's current list,
 * and holds no copy of its own. Each row shows the title, or the text when there is no title, plus
 * an optional photo, the author name and elapsed time, a comment icon that marks new activity, and
 * the comment and like counts. Row views are reused through a ViewHolder stored in each view's
 * tag.
 */
package com.valvobex.features.chatroom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

public class ValvobexChatroomAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ValvobexChatroomActivity activity;
	private ViewHolder viewHolder;
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexChatroomAdapter(ValvobexChatroomActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		// The listener is passed to each image load so that finished downloads can refresh the
		// list.
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				activity, this);
	}

	@Override
	public int getCount() {
		List<ValvobexTopic> topics = ValvobexChatroomController.instance
				.getTopics();
		// A null topic list counts as empty, so the list shows nothing until topics arrive.
		return topics == null ? 0 : topics.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed through the adapter; the activity's click handler reads topics
		// from the controller instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView time;
		public ImageView photo;
		public ImageView commentsImage;
		public TextView comments;
		public TextView likes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New rows are inflated with no parent and get their child views looked up once; reused
		// rows take the holder saved in their tag.
		if (convertView == null) {
			convertView = inflater
					.inflate(ValvobexResources
							.getResourceId("layout/valvobex_topics_item"), null);

			viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexText1"));
			viewHolder.text2 = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexText2"));
			viewHolder.time = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexTime"));
			viewHolder.photo = (ImageView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexImage"));
			viewHolder.commentsImage = (ImageView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexCommentsImage"));
			viewHolder.comments = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexCommentsNumber"));
			viewHolder.likes = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexLikeNumber"));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		List<ValvobexTopic> topics = ValvobexChatroomController.instance
				.getTopics();
		if (topics != null) {
			// The position indexes the controller's list directly, so that list must not shrink
			// between getCount and getView.
			ValvobexTopic t = topics.get(position);

			// set title if exists
			if (t.title == null) {
				viewHolder.text1.setText(t.text);
			} else {
				viewHolder.text1.setText(t.title);
			}

			// if photo exists fill it
			if (t.photoUrl == null) {
				viewHolder.photo.setVisibility(View.GONE);
			} else {
				viewHolder.photo.setVisibility(View.VISIBLE);
				ValvobexDisplayUtils.getImage(t.photoUrl, viewHolder.photo,
						updateListListener);
			}

			viewHolder.text1.setTextColor(ValvobexDisplayUtils
					.getLeadingColor());

			String timeStr = ValvobexTimeUtils.getServerTimeIntervalString(t.time);
			// The display name is cut to 20 characters so long names don't crowd out the time.
			String name = ValvobexDisplayUtils.ellipsizeString(
					ValvobexDisplayUtils.getFullDisplayName(t.user), 20);

			viewHolder.text2.setText(name);
			// The ", " prefix makes the author view and the time view read as one phrase.
			viewHolder.time.setText(", " + timeStr);
			
			// Topics marked as having new activity get the "on" comment icon; all others get the
			// "off" icon.
			if (t.hasNew) {
				viewHolder.commentsImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_comment_on"));
			} else {
				viewHolder.commentsImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_comment_off"));
			}
			
			viewHolder.comments.setText(t.nComments + "");
			
			viewHolder.likes.setText(t.nLikes + "");
		}
		
		return convertView;
	}

	private void updateList() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

}
