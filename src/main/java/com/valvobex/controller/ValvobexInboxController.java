/*
 * Keeps the inbox as one chat per sender, each holding that sender's latest message, and counts
 * chats with unseen messages. getInbox loads the chats through a protocol wrapper, or reuses them
 * unless forced, and retries through a Handler on failure. onNewMessages merges pushed messages
 * into the same list, records them in the user's preferences and keeps the list sorted by latest
 * message. Both paths finish in updateNewChatsNumber, which notifies observers.
 */
package com.valvobex.controller;

import android.content.Context;
import android.os.Handler;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexInboxController 
{

	public static ValvobexInboxController instance = new ValvobexInboxController();
	protected int nNewChatsNumber; // calculated locally by updateNewChatsNumber
	public int getNewChatsNumber(){return nNewChatsNumber;};
	
	/**
	 * Runs the delayed inbox retries.
	 */
	private Handler handler = new Handler();

	private List<ValvobexChat> curChats = null;

	private List<ValvobexInboxControllerObserver> controllerObservers = new ArrayList<ValvobexInboxControllerObserver>();

	public static void registerObserver(ValvobexInboxControllerObserver observer)
	{
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexInboxControllerObserver observer)
	{
		instance.controllerObservers.remove(observer);
	}

	public static void notifyNewChatsObservers()
	{
		for (ValvobexInboxControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNewChats();
		}
	}

	public static void notifyNewMessagesObservers(List<ValvobexMessage> msgs)
	{
		for (ValvobexInboxControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNewMessages(msgs);
		}
	}

	public List<ValvobexChat> getChats()
	{
		return curChats;
	}

	/**
	 * Without force and with chats cached, it only recounts. Otherwise it requests the inbox, and
	 * each retry keeps the same force flag: 3 s after an error callback and 1 s when the request
	 * could not be sent.
	 */
	public void getInbox(final boolean force) 
	{
		if(!force && curChats != null)
		{
			updateNewChatsNumber();
		}
		else
		{

			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() 
			{
				@Override
				public void gotChats(List<ValvobexChat> chats)
				{
					curChats = chats;

					updateNewChatsNumber();
				}

				@Override
				public void onError() 
				{
					// retry
					retry(3000, force);
				}
			});

			if(!protocolWrapper.getInbox())
			{
				// retry
				retry(1000, force);
			}
		}
	}

	/**
	 * A chat counts when the user's preferences report new messages for it.
	 */
	public void updateNewChatsNumber()
	{
		nNewChatsNumber = 0;

		if(curChats != null)
		{
			for(ValvobexChat curChat: curChats)
			{
				if(ValvobexPreferences.instance.userInfo.hasNewMessages(curChat))
				{
					++nNewChatsNumber;
				}
			}
		}

		notifyNewChatsObservers();
	}

	/**
	 * Senders are matched to chats by equals. For a batch [a1, a2], both from A, chat A ends up
	 * holding only a1.
	 */
	public void onNewMessages(Context context,List<ValvobexMessage> messages)
	{
		Set<ValvobexUser> updatedUsers = new HashSet<ValvobexUser>();
		if(curChats==null)
		{
			curChats = new ArrayList<ValvobexChat>();
		}

		synchronized (curChats) 
		{

			for(ValvobexMessage msg: messages)
			{
				boolean contains = false;
				ValvobexChat chat = null;
				for(ValvobexChat e: curChats)
				{
					if(e.user.equals(msg.sender))
					{
						chat = e;
						contains = true;
						// keep only the first message per user in this batch
						if(!updatedUsers.contains(e.user))
						{
							e.messages.clear();
							e.messages.add(msg);	
							updatedUsers.add(e.user);
						}

						break;
					}
				}


				if(!contains)
				{
					// The new chat joins curChats at once, so this sender's later messages in the
					// batch find it.
					chat = new ValvobexChat();
					chat.isSystem = msg.isSystem;
					chat.user = msg.sender;
					chat.messages.add(msg);
					curChats.add(chat);
					updatedUsers.add(chat.user);
				}

				// Called for every message, including later ones from a sender already handled in
				// this batch.
				ValvobexPreferences.instance.userInfo.addNewMessage(chat);
			}

			//after going on all, write changes
			ValvobexPreferences.instance.userInfo.writeNewMessagesMap(context);

			// Orders chats by their first message's time, newest first.
			Collections.sort(curChats, new Comparator<ValvobexChat>() {

				@Override
				public int compare(ValvobexChat object1, ValvobexChat object2) 
				{
					// Each chat must hold at least one message.
					return object2.messages.get(0).time.compareTo(object1.messages.get(0).time);
				}
			});
		}

		updateNewChatsNumber();
		// Observers get the raw batch after the count is updated.
		notifyNewMessagesObservers(messages);
	}

	private void retry(int millis, final boolean force)
	{
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				getInbox(force);

			}
		}, millis);
	}

}
