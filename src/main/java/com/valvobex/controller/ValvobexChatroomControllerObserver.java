package com.valvobex.controller;

import com.valvobex.api.ValvobexTopic;

/**
 * Told that the topic list changed, or that the open topic got new comments.
 */
public interface ValvobexChatroomControllerObserver {
	/**
	 * Carries no list; the observer reads the current topics once this is called.
	 */
	void gotNewTopics();
	void gotTopicUpdate(ValvobexTopic topic);
}
