/*
 * Backs a list of social-network friends, with getCount and getItem both choosing between the full
 * list from setUsers and a filtered copy rebuilt from the activity's search text while hasSearch
 * is set. getView binds a row by first wiring its button to invite the friend through the Facebook
 * or Twitter agent, chosen by network. If setAppUsers mapped the friend's id to an app user, that
 * wiring is then replaced with a follow toggle. Until setUsers is called the count is zero.
 */
package com.valvobex.features.invite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter for the social-network friends shown on the invite screen; each row's follow button
 * sends an invite on the network given at construction, or follows a friend who uses the app.
 */
public class ValvobexSocialUserAdapter extends BaseAdapter
{
	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups; it is kept as
	 * the row view's tag.
	 */
	private class ViewHolder
	{
		public ImageView userImage;
		public ValvobexFollowButton followButton;
		public TextView text1;		
	}
	
	/**
	 * Built once from the activity and this adapter, and passed to every row's image request.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	private LayoutInflater inflater;
	private List<ValvobexSocialNetworkUser> users;
	/**
	 * Rebuilt by createSearchedUsers on each getCount while a search is active, and read by
	 * getItem by position, so it matches what the list last counted.
	 */
	private List<ValvobexSocialNetworkUser> searchedUsers = new ArrayList<ValvobexSocialNetworkUser>();
	/**
	 * Keyed by the friend's id on this adapter's network, either twitterId or facebookId, as
	 * filled by setAppUsers.
	 */
	private Map<Long, ValvobexUser> appUsers = new HashMap<Long, ValvobexUser>();

	private String network;
	
	private ValvobexInviteActivity activity;
	
	private ViewHolder viewHolder;

	public ValvobexSocialUserAdapter(ValvobexInviteActivity activity,
			String network)
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.network = network;
		
		updateListListener =
			ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	public View getView(int position, View v, ViewGroup parent)
	{
		ValvobexSocialNetworkUser user;

		// Only a fresh row is inflated and searched for its children; a recycled row takes its
		// holder back from the tag.
		if (v == null) {
			v = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.followButton = (ValvobexFollowButton)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
			viewHolder.userImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
			viewHolder.text1 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));
			v.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)v.getTag();
		}

		user = (ValvobexSocialNetworkUser)getItem(position);
		
		ValvobexFollowButton followButton = viewHolder.followButton;
		// Mode and listener are reset on every bind, because a recycled row may still carry the
		// previous friend's follow state.
		followButton.setInvite(activity, network);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (network.equals("facebook")) {
					ValvobexFacebookAgent.instance.invite(activity, user.userId);
				}
				else if (network.equals("twitter")) {
					ValvobexTwitterAgent.instance.invite(activity, user.screenName);
				}
			}
		});
		
		// A friend who uses the app gets a follow button instead.
		final ValvobexUser appUser = appUsers.get(user.userId);
		if (appUser != null) {
			followButton.setFollowing(activity, appUser.isFavorite);
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValvobexActionUtils.onClickFollow(activity, appUser, (ValvobexFollowButton)v);
				}
			});
		}
		
		ValvobexDisplayUtils.getSocialNetworkUserImage(
				user,
				viewHolder.userImage, 
				updateListListener);
		
		viewHolder.text1.setText(
				ValvobexDisplayUtils.getSocialDisplayName(user));
		viewHolder.text1.setTextColor(
				ValvobexDisplayUtils.getLeadingColor());
		
		return v;
	}

	public int getCount() {
		int ret = 0;
		
		// hasSearch is read on every call, so turning search on or off takes effect at the next
		// count.
		if (!activity.hasSearch) {
			ret = (users == null) ? 0 : users.size();
		}
		 else {
			createSearchedUsers();
			ret = searchedUsers.size();
		}
		
		return ret;
	}
	
	public Object getItem(int position) {
		return (activity.hasSearch) ?
				searchedUsers.get(position) :
				users.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}

	public void setUsers(List<ValvobexSocialNetworkUser> users) 
	{
		this.users = users;
	}

	/**
	 * The friends who use the app, as the server knows them, matched to the rows by their id on
	 * this network.
	 */
	public void setAppUsers(List<ValvobexUser> users)
	{
		// Cleared first so ids from an earlier call don't linger; if two users share an id, the
		// last one wins.
		appUsers.clear();
		for (ValvobexUser appUser : users) {
			appUsers.put(network.equals("twitter") ? appUser.twitterId : appUser.facebookId, appUser);
		}
	}
	
	private void createSearchedUsers()
    {
		searchedUsers.clear();
		
		// With no users set, the filtered list stays empty and the count is zero.
		if (users == null) return;
		
        for (ValvobexSocialNetworkUser user: users) {
                String searchStr = activity.searchEdit.getText().
                        toString().toLowerCase();

                // The match is a case-insensitive prefix on the first name, else on the last name,
                // so a user is added at most once. For example, "an" keeps "Anna Smith" and "Bob
                // Andrews" but not "Joan Lee". Empty search text keeps every user with a non-null
                // name.
                if (user.firstName != null && user.firstName.toLowerCase().
                        startsWith(searchStr)) {
                        searchedUsers.add(user);
                }
                else if (user.lastName != null && user.lastName.toLowerCase().
                                startsWith(searchStr)) {
                        searchedUsers.add(user);
                }
        }
    }

}
