/*
 * Holds the shared chatroom topic list, plus a map from topic id to the same topic objects, and
 * tells observers about new-topic counts and single-topic updates. getTopics loads the full list
 * from the server and retries on failure. onNewTopics merges server deltas into the list and map
 * on the handler thread. Both paths end in updateNewTopicsNumber, which counts topics flagged
 * hasNew and notifies observers. The selected topic id, which is -1 when none is selected, is used
 * to look up that topic's change number.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexChatroomController {
	
	public static ValvobexChatroomController instance = new ValvobexChatroomController();
	
	private Handler handler = new Handler();
	
	private List<ValvobexTopic> curTopics = new ArrayList<ValvobexTopic>();
	private Map<Integer, ValvobexTopic> topicMap = new HashMap<Integer, ValvobexTopic>(); 
	/**
	 * Count of topics in curTopics whose hasNew flag is set. It is recomputed by
	 * updateNewTopicsNumber.
	 */
	private int nNewTopicsNumber;
	private List<ValvobexChatroomControllerObserver> controllerObservers = new ArrayList<ValvobexChatroomControllerObserver>();
	private int topicId = -1; 
	
	
	public static void registerObserver(ValvobexChatroomControllerObserver ob) {
		instance.controllerObservers.add(ob);
	}
	
	
	public static void unregisterObserver(ValvobexChatroomControllerObserver ob) {
		instance.controllerObservers.remove(ob);
	}
	
	
	public static void notifyNewTopicsObservers() {
		for (ValvobexChatroomControllerObserver ob : instance.controllerObservers) {
			ob.gotNewTopics();
		}
	}

	
	public static void notifyTopicUpdateObservers(ValvobexTopic topic) {
		for (ValvobexChatroomControllerObserver ob : instance.controllerObservers) {
			ob.gotTopicUpdate(topic);
		}
	}
	
	public void getTopics(boolean isManualRefresh) {
		// A full fetch happens only on manual refresh or while the list is empty. Otherwise the
		// existing list is just recounted and observers are notified.
		if (isManualRefresh || this.curTopics.size() == 0) {
			ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void gotTopics(final int changeNumber, final List<ValvobexTopic> topics) {
					// Swapped in on the handler thread, as a delta is: the topic screen's list reads
					// curTopics while it lays out.
					handler.post(new Runnable() {
						@Override
						public void run() {
							curTopics = topics;
							topicMap.clear();
							// The stored change number marks which server state this full list
							// matches.
							ValvobexPreferences.instance.userInfo.topicsChangeNumber = changeNumber;
							for (ValvobexTopic topic : topics) {
								// Liked state comes from the user's locally stored likes, not from
								// the server.
								topic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(topic);
								topicMap.put(topic.id, topic);
							}
							
							updateNewTopicsNumber();
						}
					});
				}
				
				@Override
				public void onError() {
					// An error response retries after 3 seconds with the same refresh flag. There
					// is no retry limit.
					retry(3000, isManualRefresh);
				}
				
			});
			// A request that fails to start retries sooner, after 1 second.
			if (!pw.getTopics()) {
				retry(1000, isManualRefresh);
			}
		} else {
			updateNewTopicsNumber();
		}
	}

	public void updateNewTopicsNumber() {
		nNewTopicsNumber = 0;
		// Each call resets the count to zero, then counts hasNew topics and notifies observers,
		// even when nothing changed.
		if (this.curTopics != null) {
			for (ValvobexTopic topic : this.curTopics) {
				if (topic.hasNew) {
					nNewTopicsNumber++;
				}
			}
		}
		notifyNewTopicsObservers();
	}
	
	private void retry(int delay, final boolean isManualRefresh) {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getTopics(isManualRefresh);
			}
		}, delay);		
	}	
	
	public List<ValvobexTopic> getTopics() {
		return this.curTopics;
	}
	
	
	public int getNewTopicsNumber() {
		return this.nNewTopicsNumber;
	}


	public ValvobexTopic getTopicById(int topicId) {
		if (this.curTopics == null) {
			return null;
		}
		synchronized (this.curTopics) {
			return topicMap.get(topicId);
		}
	}

	/**
	 * The delta is applied on the handler thread, the same thread that swaps in full lists. Topics
	 * marked removed are dropped from the list and the map. Known ids are updated in place, so
	 * references held elsewhere stay valid. Unknown ids are appended and flagged as new.
	 */
	public void onNewTopics(final List<ValvobexTopic> newTopics) {
		handler.post(new Runnable() {
					@Override
					public void run() {
		for (ValvobexTopic newTopic : newTopics) {
			if (newTopic.removed) {
				if (topicMap.containsKey(newTopic.id)) {
					ValvobexTopic oldTopic = topicMap.get(newTopic.id);
					if (ValvobexChatroomController.this.curTopics != null) {
						ValvobexChatroomController.this.curTopics.remove(oldTopic);
					}
					topicMap.remove(newTopic.id);
				}
			} else {
				if (topicMap.containsKey(newTopic.id)) {
					// this is a reference to an old topic, just update it
					ValvobexTopic oldTopic = topicMap.get(newTopic.id);
					oldTopic.title = newTopic.title;
					oldTopic.time = newTopic.time;
					oldTopic.text = newTopic.text;
					// A topic counts as new only when its comment count grew. For example, going
					// from 4 comments to 5 sets hasNew, while a change in likes alone does not.
					if (newTopic.nComments > oldTopic.nComments) {
						oldTopic.hasNew = true;
					}
					oldTopic.nComments = newTopic.nComments;
					oldTopic.nLikes = newTopic.nLikes;
					oldTopic.photoUrl = newTopic.photoUrl;
					oldTopic.user = newTopic.user;
				} else {
					curTopics.add(newTopic);
					newTopic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(newTopic);
					newTopic.hasNew = true;
					topicMap.put(newTopic.id, newTopic);
				}				
			}
		}
		updateNewTopicsNumber();
			}
		});
	}


	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}
	
	public int getTopicId() {
		return this.topicId;
	}
	
	public void resetTopicId() {
		this.topicId = -1;
	}
	
	/**
	 * Returns -1 when no topic is selected or the selected id is not in the map.
	 */
	public int getTopicChangeNumber() {
		int changeNumber = -1;
		if (this.topicId != -1) {
			ValvobexTopic t = topicMap.get(this.topicId);
			if (t != null) {
				changeNumber = t.changeNumber;
			}
		}
		return changeNumber;
	}

	/**
	 * Only the topic is passed on to observers. The change number is not used here.
	 */
	public void onTopicUpdate(ValvobexTopic t, int topicChangeNumber) {
		ValvobexChatroomController.notifyTopicUpdateObservers(t);
	}
}
