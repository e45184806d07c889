/*
 * Holds the current user's followers, followings and nearby users, plus a count of Facebook and
 * Twitter app users the user does not yet follow. Each fetch sends a protocol wrapper request
 * whose callback replaces or refills one list and notifies the registered observers.
 * getUnfollowedFriends refreshes the app users of each connected network on a background thread,
 * and each result triggers a recount. addFollowing and removeFollowing adjust follower counters
 * locally and then recount.
 */
package com.valvobex.controller;

import android.content.Context;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for friends and following experiences 
 *
 */
public class ValvobexFriendsController 
{

	/**
	 * Single shared instance used by the static observer methods.
	 */
	public static ValvobexFriendsController instance = new ValvobexFriendsController();
	private List<ValvobexFriendsControllerObserver> controllerObservers = new ArrayList<ValvobexFriendsControllerObserver>();

	public static void registerObserver(ValvobexFriendsControllerObserver observer)
	{
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexFriendsControllerObserver observer)
	{
		instance.controllerObservers.remove(observer);
	}

	public static void notifyUnfollowedFriendsObservers()
	{
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotUnfollowedFriends();
		}
	}

	public static void notifyNearbyObservers()
	{
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNearby();
		}
	}

	public static void notifyFollowersObservers()
	{
		for (ValvobexFriendsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotFollowers();
		}
	}

	// unfollowed facebook and twitter friends
	private int nUnfollowedUsers = 0;
	// followers this user have
	public List<ValvobexUser> followers = new ArrayList<ValvobexUser>();
	// users this user follow
	public List<ValvobexUser> followings = new ArrayList<ValvobexUser>();
	// nearby users from current location
	public List<ValvobexUser> nearby = new ArrayList<ValvobexUser>();

	/**
	 * Recounts from zero on every call, adding one for each non-favorite app user in each
	 * connected network's list. With 3 Facebook users (1 favorite) and 2 Twitter users (none
	 * favorite) the count is 4; a user present in both lists counts once per list.
	 */
	public void updateUnfollowedFriends() 
	{
		nUnfollowedUsers = 0;
		// facebook connected?
		if (ValvobexPreferences.isConnectedToFacebook())
		{
			// counting the number of unfollowed facebook
			for (ValvobexUser valvobexUser : ValvobexFacebookAgent.instance.appUsers)
			{
				if (!valvobexUser.isFavorite)
				{
					++nUnfollowedUsers;
				}
			}
		}
		// twitter connected?
		if (ValvobexPreferences.isConnectedToTwitter())
		{
			// counting the number of unfollowed twitter
			for (ValvobexUser valvobexUser : ValvobexTwitterAgent.instance.appUsers)
			{
				if (!valvobexUser.isFavorite)
				{
					++nUnfollowedUsers;
				}
			}
		}
		// notifying that unfollowed friends are changed
		notifyUnfollowedFriendsObservers();
	}

	/**
	 * The non-short-circuit |= makes both requests run even when the first one starts; the result
	 * is true if at least one request was sent.
	 */
	public boolean getAllFriends() 
	{
		boolean performedRequest = false;
		performedRequest |= doGetFollowers();
		performedRequest |= doGetFollowings();
		return performedRequest;
	}

	/**
	 * Sends a request only when a user is logged in. The return value means the request was sent,
	 * not that it finished.
	 */
	public boolean doGetFollowings()
	{
		boolean performedRequest = false;

		if (ValvobexPreferences.instance.user != null)
		{
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() 
			{

				@Override
				public void gotUsers(List<ValvobexUser> users) 
				{
					synchronized (ValvobexFriendsController.this)
					{
						followings = users;
					}

					// Followings updates use the same gotFollowers callback as followers, since
					// the observer has no separate one for followings.
					notifyFollowersObservers();
				}
			});

			protocolWrapper.getOtherFollowings(ValvobexPreferences.instance.user);
			performedRequest = true;
		}

		return performedRequest;
	}

	public boolean doGetFollowers()
	{
		boolean performedRequest = false;

		if (ValvobexPreferences.instance.user != null)
		{
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() 
			{

				@Override
				public void gotUsers(List<ValvobexUser> users) 
				{
					synchronized (ValvobexFriendsController.this)
					{
						followers = users;
					}

					notifyFollowersObservers();
				}
			});


			protocolWrapper.getOtherFollowers(ValvobexPreferences.instance.user);
			performedRequest = true;
		}

		return performedRequest;
	}

	/**
	 * Once nearby holds any user it is never fetched again, and false is returned. False is also
	 * returned when no location is available. The list object itself is never reassigned, so locks
	 * taken on it always refer to the same list.
	 */
	public boolean getNearByUsers(Context context) 
	{
		boolean performedRequest = false;
		synchronized(nearby)
		{
			// nearby users already loaded, no request needed
			if(nearby.size()!=0)
			{
				return performedRequest;
			}
		}

		ValvobexLocation curLocation = ValvobexLocationUtils.getCurrentLocation(context);

		if(curLocation != null)
		{
			Double longitude = curLocation.longitude;
			Double latitude = curLocation.latitude;

			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

				@Override
				public void gotUsers(List<ValvobexUser> users) 
				{
					// preventing race conditions
					synchronized (nearby)
					{
						// Refills the existing list in place, leaving out anonymous users.
						nearby.clear();

						for(ValvobexUser user : users)
						{
							// should add only if not anonymous
							if (!user.isAnonymous())
							{
								nearby.add(user);
							}
						}
					}

					notifyNearbyObservers();
				}
			});

			// The location and the fixed value 10000 are passed to the request.
			protocolWrapper.getNearbyUsers(longitude, latitude, 10000L);
			performedRequest = true;
		}


		return performedRequest;
	}

	/**
	 * Authentication and the friend requests run on a new thread, off the caller's thread. Each
	 * connected network's result calls updateUnfollowedFriends, so observers can be notified once
	 * per network.
	 */
	public void getUnfollowedFriends()
	{
		new Thread(new Runnable() {

			@Override
			public void run() 
			{
				ValvobexEventListener listener = new ValvobexEventListener()
				{
					@Override
					public void gotUsers(List<ValvobexUser> users) 
					{
						updateUnfollowedFriends();
					}
				};

				if (ValvobexPreferences.isConnectedToFacebook())
				{
					if (ValvobexFacebookAgent.instance.authenticate())
					{
						ValvobexFacebookAgent.instance.getAppFriends(listener);
					}
				}
				if (ValvobexPreferences.isConnectedToTwitter())
				{
					if (ValvobexTwitterAgent.instance.authenticate())
					{
						ValvobexTwitterAgent.instance.getAppFriends(listener);
					}
				}
			}
		}).start();
	}

	public int getUnfollowedUsersNumber()
	{
		return nUnfollowedUsers;
	}

	/**
	 * Only adjusts counters held in memory; it expects a logged-in user in preferences. It then
	 * recounts unfollowed friends and notifies observers.
	 */
	public void addFollowing(ValvobexUser user)
	{
		user.numFollowers++;
		ValvobexPreferences.instance.user.numFollowing++;

		updateUnfollowedFriends();
		notifyFollowersObservers();
	}

	public void removeFollowing(ValvobexUser user)
	{
		user.numFollowers--;
		ValvobexPreferences.instance.user.numFollowing--;

		updateUnfollowedFriends();
		notifyFollowersObservers();
	}

	/**
	 * Reads the size under the list's lock; the null branch yields 0.
	 */
	public int getNearByUsersNumber() 
	{
		int ret;
		if(this.nearby == null)
			ret =  0;
		else{
			synchronized(this.nearby)
			{
				ret =  this.nearby.size();
			}
		}
		return ret;
	}


}
