package com.valvobex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserInfo;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * While started, polls the server for new chat messages, feed, likes and topics and hands them to
 * their controllers on the main thread, and tells the banner observer when a pop-in banner is due.
 * A part is handed on only when its change number moved past the stored one, so a reply that
 * overlaps an earlier one is not delivered twice.
 */
public class ValvobexAgent {

	/**
	 * Milliseconds between polls, so 10 s.
	 */
	private static final long POLL_INTERVAL = 10000;

	/**
	 * Polls, banners and delivered updates all run on the main looper, one at a time.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private ValvobexPanel bannerObserver;
	private List<ValvobexMessagesObserver> messageObservers = new ArrayList<ValvobexMessagesObserver>();
	private volatile boolean started = false;
	private boolean bannerScheduled = false;

	/**
	 * Posts itself again after each poll. start and updateNow remove the pending one first, so
	 * only one chain of polls ever runs.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			poll();
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	/**
	 * Clears the flag first so that scheduleBanner(false) can queue the next banner at
	 * showInterval. If banners were turned off, none is queued until a later poll.
	 */
	private Runnable bannerRunnable = new Runnable() {
		@Override
		public void run() {
			bannerScheduled = false;
			if (bannerObserver != null && isBannerEnabled()) {
				bannerObserver.onBannerTime();
			}
			scheduleBanner(false);
		}
	};

	/**
	 * Calling again while started restarts the chain rather than adding a second one.
	 */
	public void start(Context context) {
		this.context = context;
		started = true;
		handler.removeCallbacks(pollRunnable);
		handler.post(pollRunnable);
	}

	/**
	 * Ends polling and banners and drops the observers; screens register again on their next start.
	 */
	public void stop() {
		started = false;
		handler.removeCallbacks(pollRunnable);
		handler.removeCallbacks(bannerRunnable);
		bannerScheduled = false;
		bannerObserver = null;
		messageObservers.clear();
	}

	public void registerBannerObserver(ValvobexPanel panel) {
		bannerObserver = panel;
	}

	/**
	 * Registering the same observer twice has no effect.
	 */
	public void registerMessageObserver(ValvobexMessagesObserver observer) {
		if (!messageObservers.contains(observer)) {
			messageObservers.add(observer);
		}
	}

	/**
	 * Polls at once when started; the interval counts again from here.
	 */
	public void updateNow() {
		if (started) {
			handler.removeCallbacks(pollRunnable);
			handler.post(pollRunnable);
		}
	}

	private void poll() {
		ValvobexUserInfo info = ValvobexPreferences.instance.userInfo;
		// Nothing is loaded until ValvobexController.init has found the app id.
		if (info == null) {
			return;
		}
		// Returns at once while a banner is queued. So entryInterval applies only when no banner
		// is pending, e.g. the first poll after start or after banners become enabled.
		scheduleBanner(true);

		// Location may be unknown; then both coordinates go to the server as null.
		ValvobexLocation location = ValvobexLocationUtils.getCurrentLocation(context);
		Double longitude = location == null ? null : location.longitude;
		Double latitude = location == null ? null : location.latitude;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUpdate(final List<ValvobexMessage> messages, final int lastMessageId, final List<ValvobexFeedMessage> feedMessages, final int lastFeedId, final List<ValvobexLikeObject> likes, final int lastLikeId, final List<ValvobexTopic> topics, final int topicsChangeNumber, final ValvobexTopic topic, final int topicChangeNumber, Integer followers) {
				// Delivery moves to the main thread, where the change numbers are read and
				// updated.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onUpdate(messages, lastMessageId, feedMessages, lastFeedId, likes, lastLikeId, topics, topicsChangeNumber, topic, topicChangeNumber);
					}
				});
			}
		}).update(info.messagesChangeNumber, info.feedChangeNumber, info.likesChangeNumber, info.topicsChangeNumber,
				ValvobexChatroomController.instance.getTopicId(), ValvobexChatroomController.instance.getTopicChangeNumber(), longitude, latitude);
	}

	private void onUpdate(List<ValvobexMessage> messages, int lastMessageId, List<ValvobexFeedMessage> feedMessages, int lastFeedId, List<ValvobexLikeObject> likes, int lastLikeId, List<ValvobexTopic> topics, int topicsChangeNumber, ValvobexTopic topic, int topicChangeNumber) {
		ValvobexUserInfo info = ValvobexPreferences.instance.userInfo;

		// A part is taken only if its number moved past the stored one. Storing it first means a
		// later reply that overlaps this one will not deliver the batch again.
		if (messages != null && lastMessageId > info.messagesChangeNumber) {
			info.messagesChangeNumber = lastMessageId;
			ValvobexPreferences.instance.write();
			// The inbox controller also hands the batch to an open chat screen, which marks it
			// viewed after the new-chats count was taken; count again so that chat is not new.
			ValvobexInboxController.instance.onNewMessages(context, messages);
			if (isInChatWithSender(messages)) {
				ValvobexInboxController.instance.updateNewChatsNumber();
			}
		}

		// Feed and likes advance on their own. The controller gets null for the part whose number
		// did not move.
		boolean newFeed = feedMessages != null && lastFeedId > info.feedChangeNumber;
		boolean newLikes = likes != null && lastLikeId > info.likesChangeNumber;
		if (newFeed) {
			info.feedChangeNumber = lastFeedId;
		}
		if (newLikes) {
			info.likesChangeNumber = lastLikeId;
		}
		if (newFeed || newLikes) {
			ValvobexFeedController.instance.onNewMessages(newFeed ? feedMessages : null, newLikes ? likes : null);
		}

		// Topics use the stored number in userInfo; the single open topic uses the chatroom
		// controller's number.
		if (topics != null && topicsChangeNumber > info.topicsChangeNumber) {
			info.topicsChangeNumber = topicsChangeNumber;
			ValvobexChatroomController.instance.onNewTopics(topics);
		}
		// The open topic screen stores the topic's new change number as it adds the comments.
		if (topic != null && topicChangeNumber > ValvobexChatroomController.instance.getTopicChangeNumber()) {
			ValvobexChatroomController.instance.onTopicUpdate(topic, topicChangeNumber);
		}
	}

	/**
	 * True if any observer has a chat open with any sender in the batch.
	 */
	private boolean isInChatWithSender(List<ValvobexMessage> messages) {
		for (ValvobexMessage message : messages) {
			for (ValvobexMessagesObserver observer : messageObservers) {
				if (observer.isInChatWithUser(message.sender.appId, message.sender.userId)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBannerEnabled() {
		ValvobexApplicationData data = ValvobexPreferences.instance.applicationData;
		// Banners need both the flag and banner data. Without them nothing is queued, and a banner
		// already queued does not show.
		return data != null && data.bannerEnabled && data.bannerData != null;
	}

	/**
	 * The first banner comes entryInterval seconds after start, or after the banner data arrives,
	 * when bannerData.entry is set; the others showInterval seconds apart.
	 */
	private void scheduleBanner(boolean first) {
		if (bannerScheduled || !isBannerEnabled()) {
			return;
		}
		ValvobexApplicationData.ValvobexBannerData bannerData = ValvobexPreferences.instance.applicationData.bannerData;
		// Intervals are in seconds: entryInterval 30 gives a 30000 ms delay.
		float seconds = first && bannerData.entry ? bannerData.entryInterval : bannerData.showInterval;
		// Set before posting, so at most one banner is queued at a time.
		bannerScheduled = true;
		handler.postDelayed(bannerRunnable, (long) (seconds * 1000));
	}
}
