/*
 * Keeps the user's feed as one list of display items built from server feed messages and likes,
 * newest first, and counts how many are newer than the marks the user last saw. getFeed loads
 * everything once, through a protocol wrapper whose callback rebuilds the lists and retries
 * through a Handler on failure. onNewMessages then merges later batches into the same lists, and
 * markAllAsSeen moves the seen marks in preferences. The feedMessages, likes and items lists are
 * shared by all of these, and every path ends in updateNewFeedNumber, which recounts and notifies
 * the registered observers.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValvobexFeedController 
{

	/**
	 * Single shared instance; the static observer methods below all work on its list.
	 */
	public static ValvobexFeedController instance = new ValvobexFeedController();
	private List<ValvobexFeedMessage> feedMessages;
	protected List<ValvobexLikeObject> likes;
	protected ArrayList<ValvobexFeedItem> items;
	/**
	 * Recomputed from scratch by updateNewFeedNumber each time the lists change.
	 */
	protected int nNewMessagesNumber;
	public int getNewMessagesNumber(){return nNewMessagesNumber;};

	/**
	 * The no-argument Handler binds to the looper of the thread that first creates the instance,
	 * so delayed retries run on that thread.
	 */
	private Handler handler = new Handler();

	private List<ValvobexFeedControllerObserver> controllerObservers = new ArrayList<ValvobexFeedControllerObserver>();

	public static void registerObserver(ValvobexFeedControllerObserver observer)
	{
		instance.controllerObservers.add(observer);
	}

	public static void unregisterObserver(ValvobexFeedControllerObserver observer)
	{
		instance.controllerObservers.remove(observer);
	}

	public static void notifyNewMessagesObservers()
	{
		for (ValvobexFeedControllerObserver observer : instance.controllerObservers)
		{
			observer.gotNewFeedMessages();
		}
	}

	public List<ValvobexFeedItem> getItems()
	{
		return items;
	}

	/**
	 * Returns true only for a POST like whose sole user is the post's sender, so that like is
	 * dropped. With more users and the sender first, it swaps the first two in place so another
	 * user leads: [sender, A] becomes [A, sender]. Likes of other types are never dropped.
	 */
	private boolean filterSelfLike(ValvobexLikeObject like)
	{
		if(like.type == ValvobexLikeButton.ValvobexLikeObjectType.POST)
		{
			if(like.users.size()==1 && like.users.get(0).equals(like.feedMessage.sender))
			{
				return true;
			}
			if(like.users.size()>1 && like.users.get(0).equals(like.feedMessage.sender))
			{
				Collections.swap(like.users, 0, 1);
			}
		}
		return false;
	}
	/**
	 * Once items exist, later calls only re-notify observers with the cached data and make no new
	 * request.
	 */
	public void getFeed() 
	{
		//is there currently data?
		if(items != null)
		{
			notifyNewMessagesObservers();
		}
		else
		{
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
			{
				@Override
				public void gotFeedMessages(List<ValvobexFeedMessage> messages,List<ValvobexLikeObject> tmpLikes)
				{
					//messages
					feedMessages = messages;

					synchronized (feedMessages) 
					{
						if(feedMessages != null && feedMessages.size() > 0)
						{
							// The first message is taken as the newest, so its resendId becomes
							// the stored feed change number.
							ValvobexPreferences.instance.userInfo.feedChangeNumber = feedMessages.get(0).resendId;
						}
						
					}

					//likes
					likes = tmpLikes;

					synchronized (likes) 
					{
						if(likes != null && likes.size() > 0)
						{
							ValvobexPreferences.instance.userInfo.likesChangeNumber = likes.get(0).changeNumber;
						}
						
					}

					// Items are rebuilt on each response: cleared, refilled with every message,
					// then with the likes that pass filterSelfLike, then sorted.
					if(items==null)
					{
						items = new ArrayList<ValvobexFeedItem>();
					}
					else
					{
						synchronized (items)
						{
							items.clear();
						}
					}
					synchronized (items) 
					{
						synchronized (feedMessages)
						{
							for(ValvobexFeedMessage message : feedMessages)
							{
								items.add(new ValvobexFeedMessageItem(message));
							}
						}
					}
					
					synchronized (items) 
					{
						synchronized (likes)
						{
							for(ValvobexLikeObject like : likes)
							{
								if(!filterSelfLike(like))
								{
									items.add(new ValvobexLikeObjectItem(like));
								}
							}
						}

						// newest first
						Collections.sort(items, new Comparator<ValvobexFeedItem>() {

							@Override
							public int compare(ValvobexFeedItem o1,
									ValvobexFeedItem o2) {

								// Arguments are reversed for descending order, so an item at time
								// 10 sorts before one at time 5.
								return o2.time.compareTo(o1.time);
							}
						});
					}

					// Recounts the new items and notifies observers.
					updateNewFeedNumber();
				}

				@Override
				public void onError() 
				{
					// retry
					retry(3000);
				}
			});

			if(!protocolWrapper.getFeed())
			{
				// retry
				retry(1000);
			}
		}
	}


	/**
	 * Counts messages whose resendId is above lastSeenFeedChangeNumber plus likes whose
	 * changeNumber is above lastSeenLikesChangeNumber. With a mark of 5 and resendIds 7, 6, 5 the
	 * message part is 2. Observers are notified even when the count is 0.
	 */
	public void updateNewFeedNumber()
	{
		nNewMessagesNumber = 0;

		if(feedMessages != null)
		{
			synchronized (feedMessages)
			{
				for(ValvobexFeedMessage message: feedMessages)
				{
					if(ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber < message.resendId)
					{
						++nNewMessagesNumber;
					}
				}
			}
		}

		if(likes != null)
		{
			synchronized (likes) 
			{
				for(ValvobexLikeObject like: likes)
				{
					if(ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber < like.changeNumber)
					{
						++nNewMessagesNumber;
					}
				}
			}
		}

		notifyNewMessagesObservers();
	}

	/**
	 * Lists are created lazily so a pushed batch can arrive before getFeed has loaded anything.
	 * Each batch is walked from its end and inserted at index 0, so its first element ends on top:
	 * batch [m3, m2] yields [m3, m2, older...].
	 */
	public void onNewMessages(final List<ValvobexFeedMessage> messages,final List<ValvobexLikeObject> aLikes)
	{
		
		if(feedMessages==null)
		{
			feedMessages = new ArrayList<ValvobexFeedMessage>();
		}
		if(likes==null)
		{
			likes = new ArrayList<ValvobexLikeObject>();
		}

		if(items==null)
		{
			items = new ArrayList<ValvobexFeedItem>();
		}
		
		if(messages!=null)
		{
			synchronized (items)
			{

				synchronized (feedMessages)
				{
					//going backward on messages to get the newest first
					for(int j=messages.size()-1;j>=0;j--)
					{
						final ValvobexFeedMessage msg = messages.get(j);
						
						boolean contains = false;
						for(ValvobexFeedMessage e : feedMessages)
						{
							// Duplicates are matched by resendId and skipped, so a resent message
							// is not listed twice.
							if(msg.resendId==e.resendId)
							{
								contains = true;
								break;
							}
						}
						if(!contains)
						{
							feedMessages.add(0,msg);
							items.add(0,new ValvobexFeedMessageItem(msg));
						}
					}
					
				}
			}
		}

		if(aLikes!=null)
		{
			synchronized(likes)
			{
				//going backward on messages to get the newest first
				for(int j=aLikes.size()-1;j>=0;j--)
				{
					// A like whose objectId is not yet known is added on top. A known one is
					// replaced only when its changeNumber is strictly greater; the new like then
					// gets the old like's users appended after its own. An equal or lower
					// changeNumber is ignored.
					final ValvobexLikeObject newLike = aLikes.get(j);
					if(!filterSelfLike(newLike))
					{
						//search location and determine if to add to list
						int likeIndex = -1;
						boolean addNew = false;

						int i=0;
						for(ValvobexLikeObject e:likes)
						{
							//same objectId
							if(newLike.objectId==e.objectId)
							{
								likeIndex = i;
								if(newLike.changeNumber > e.changeNumber)
								{
									addNew = true;
								}
								break;
							}
							i++;
						}

						//found same objectId
						if(likeIndex!=-1)
						{
							if(addNew)
							{
								newLike.users.addAll(likes.get(likeIndex).users);

								//remove old entry from likes and add new one at top
								likes.remove(likeIndex);
								likes.add(0,newLike);
							}
						}
						else
						{
							likes.add(0, newLike);
						}
					}
				}
			}

			//handle aLikes
			synchronized (items) 
			{
				// This pass repeats the search over items, looking only at like items. The index
				// counts every item, messages included, so it can be used directly to remove from
				// items. newLike already carries the merged users from the pass above.
				for(int j=aLikes.size()-1;j>=0;j--)
				{
					final ValvobexLikeObject newLike = aLikes.get(j);
					if(!filterSelfLike(newLike))
					{
						//search location and determine if to add to list
						int likeIndex = -1;
						boolean addNew = false;

						int i=0;
						for(ValvobexFeedItem e:items)
						{
							if(e instanceof ValvobexLikeObjectItem)
							{
								//same objectId
								if(newLike.objectId==((ValvobexLikeObjectItem)e).object.objectId)
								{
									likeIndex = i;
									if(newLike.changeNumber > ((ValvobexLikeObjectItem)e).object.changeNumber)
									{
										addNew = true;
									}
									break;
								}

							}
							i++;
						}

						//found same objectId
						if(likeIndex!=-1)
						{
							if(addNew)
							{
								//remove old entry from items and add new one at top
								items.remove(likeIndex);
								items.add(0,new ValvobexLikeObjectItem(newLike));
							}
						}
						else
						{
							items.add(0,new ValvobexLikeObjectItem(newLike));
						}
					}
				}

			}
		}

		updateNewFeedNumber();
	}

	/**
	 * The head of each list is taken as its newest entry and stored as the last-seen mark.
	 * Preferences are written only if one mark changed, and the count is then recomputed against
	 * the new marks.
	 */
	public void markAllAsSeen() 
	{

		boolean update = false;

		if(feedMessages != null && feedMessages.size() > 0)
		{
			ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber = feedMessages.get(0).resendId;
			update = true;
		}

		if(likes != null && likes.size() > 0)
		{
			ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber = likes.get(0).changeNumber;
			update = true;

		}

		if(update)
		{
			ValvobexPreferences.instance.write();
		}

		updateNewFeedNumber();
	}

	/**
	 * Schedules getFeed on the handler's thread after the given delay in milliseconds.
	 */
	private void retry(int millis)
	{
		handler.postDelayed(new Runnable() 
		{
			public void run()
			{
				getFeed();

			}
		}, millis);
	}
}
