/*
 * Fetches suggested users for a logged-in, non-anonymous user and extends the result with Facebook
 * and Twitter app users not already in it. The combined list replaces users, and observers are
 * notified afterwards.
 */
package com.valvobex.controller;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexSuggestionsController 
{

	public static ValvobexSuggestionsController instance = new ValvobexSuggestionsController();
	private List<ValvobexSuggestionsControllerObserver> controllerObservers = new ArrayList<ValvobexSuggestionsControllerObserver>();

	/**
	 * Replaced with each server response; read by observers after the notification.
	 */
	public List<ValvobexUser> users = new ArrayList<ValvobexUser>();

	public static void registerObserver(ValvobexSuggestionsControllerObserver observer)
	{
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexSuggestionsControllerObserver observer)
	{
		instance.controllerObservers.remove(observer);
	}

	public static void notifySuggestionsObservers()
	{
		for (ValvobexSuggestionsControllerObserver observer : instance.controllerObservers)
		{
			observer.gotSuggestions();
		}
	}

	/**
	 * Does nothing when there is no user or the user is anonymous; force is passed on to the
	 * request.
	 */
	public void doGetSuggestions(boolean force)
	{
		if (ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous())
		{
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() 
			{

				@Override
				public void gotUsers(List<ValvobexUser> aUsers) 
				{
					// replacing the suggestions and appending facebook and twitter app users not already in them
					synchronized (users)
					{
						// The set checks for duplicates in constant time; it needs ValvobexUser
						// equals and hashCode to match users.
						Set<ValvobexUser> userSet = new HashSet<ValvobexUser>(aUsers);
						// The server's list itself becomes users and is extended in place, with
						// server users first, then new Facebook users, then new Twitter users.
						// Server [A, B], Facebook [B, C] and Twitter [C, D] give [A, B, C, D].
						users = aUsers;

						for (ValvobexUser valvobexUser : ValvobexFacebookAgent.instance.appUsers)
						{
							if (!userSet.contains(valvobexUser))
							{
								userSet.add(valvobexUser);
								users.add(valvobexUser);
							}
						}

						for (ValvobexUser valvobexUser : ValvobexTwitterAgent.instance.appUsers)
						{
							if (!userSet.contains(valvobexUser))
							{
								userSet.add(valvobexUser);
								users.add(valvobexUser);
							}
						}
					}

					notifySuggestionsObservers();
				}
			});

			protocolWrapper.getSuggestions(force);
		}

	}


}
