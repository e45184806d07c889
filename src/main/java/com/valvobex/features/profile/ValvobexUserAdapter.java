/*
 * Binds a list of users to recycled row views, with a ViewHolder on each view's tag that holds the
 * picture, two texts and the follow button. Screens fill it with setUsers and then call
 * notifyDataSetChanged, and getItem gives back the user their click handlers open. Each bind sets
 * every field of the row, including the follow button's state and its click target, so nothing
 * carries over from the row's earlier user.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.List;

/**
 * List adapter for user rows: picture, name, followers count and a follow button, hidden on the
 * current user's own row.
 */
public class ValvobexUserAdapter extends BaseAdapter
{
	private class ViewHolder
	{
		public ImageView userImage;
		public TextView text1;
		public TextView text2;
		public ValvobexFollowButton followButton;
	}

	/**
	 * Made once from the activity and this adapter, and passed to each row's image fetch.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	private LayoutInflater inflater;
	/**
	 * Null until setUsers is called; getCount treats null as 0, so the adapter can be attached
	 * before any data comes.
	 */
	private List<ValvobexUser> users;

	private Activity activity;

	public ValvobexUserAdapter(Activity activity)
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;

		updateListListener =
			ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	public View getView(int position, View v, ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (v == null) {
			v = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
			viewHolder.text1 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));
			viewHolder.text2 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText2"));
			viewHolder.followButton = (ValvobexFollowButton)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
			v.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)v.getTag();
		}

		// Final so that the click listener below acts on this row's user.
		final ValvobexUser user = users.get(position);

		ValvobexDisplayUtils.getUserImage(user, viewHolder.userImage, updateListListener);
		viewHolder.text1.setText(ValvobexDisplayUtils.getDisplayName(user));
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		viewHolder.text2.setText(ValvobexDisplayUtils.getFollowersString(activity, user));

		// Shows whether this user is already followed, as isFavorite holds it.
		viewHolder.followButton.setFollowing(activity, user.isFavorite);
		viewHolder.followButton.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
		// Set on every bind so that a recycled button follows the user now in this row.
		viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexActionUtils.onClickFollow(activity, user, (ValvobexFollowButton)v);
			}
		});

		return v;
	}

	public int getCount() {
		return (users == null) ? 0 : users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the given list itself; the rows change only after notifyDataSetChanged.
	 */
	public void setUsers(List<ValvobexUser> users)
	{
		this.users = users;
	}
}
