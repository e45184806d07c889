package com.valvobex.service;

/**
 * A chat screen, asked by ValvobexAgent whether new messages from a user are already on screen.
 */
public interface ValvobexMessagesObserver {
	/**
	 * A true answer for any sender in a batch makes the agent count new chats again after
	 * delivery.
	 */
	boolean isInChatWithUser(String appId, String userId);
}
