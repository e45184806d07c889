/*
 * Callback base class whose methods are all empty, so a subclass overrides only the events it
 * needs. Results arrive through the got* methods, which carry users, topics, chats, feed messages,
 * likes, application data, social network users or app ads. The onError, onNetworkWarning and
 * onDone methods report failure and completion.
 */
package com.valvobex.api;

import java.util.Date;
import java.util.List;

public abstract class ValvobexEventListener {
	public void onUserCreated(String serverUserId) 
	{
		;
	}

	public void gotUser(ValvobexUser user) 
	{;}
	
	public void gotUser(ValvobexUser user, Date lastUpdateTime) 
	{;}
	
	public void gotTopics(int changeNumber, List<ValvobexTopic> topics) 
	{
		
	}
	
	public void gotTopic(ValvobexTopic topic) 
	{
		;
	}

	public void gotChats(List<ValvobexChat> chats) 
	{
		;
	}

	public void gotChat(ValvobexChat chat) 
	{
		;
	}
	
	public void gotOneFeed(ValvobexFeedMessage feedMessage) 
	{
		;
	}
	
	public void gotFeedMessages(List<ValvobexFeedMessage> feedMessages, List<ValvobexLikeObject> likeObjects) 
	{
		;
	}

	public void gotLikes(ValvobexLikeObject likeObject) 
	{
		;
	}

	/**
	 * Delivers one combined update in which each list comes with the last id or highest change
	 * number it reached. The followers value is a boxed Integer, so it can be null.
	 */
	public void gotUpdate(List<ValvobexMessage> messages, int lastMessageId, List<ValvobexFeedMessage> feedMessages, int lastFeedId, List<ValvobexLikeObject> likes, int lastLikeId, List<ValvobexTopic> topics, int maxTopicChangeNumber, ValvobexTopic topic, int topicChangeNumber, Integer followers) 
	{
		;
	}

	public void onError() 
	{
		;
	}
	
	public void onNetworkWarning()
	{
		;
	}
	

	public void gotApplicationData(ValvobexApplicationData applicationData)
	{
		;
	}

	public void gotUsers(List<ValvobexUser> valvobexUsers) 
	{
		;
	}

	public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> socialNetworkUsers) {
		;
	}

	public void onDone() {
		
	}

	public void gotAppAds(List<ValvobexAppAd> appAds) {
		
	}
	
}
