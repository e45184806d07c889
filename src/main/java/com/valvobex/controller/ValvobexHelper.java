package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;

import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

/**
 * Interface for simple Valvobex functionalities
 */
public class ValvobexHelper
{
	/**
	 * Sets up the controller with the activity, creates the welcome popup, then creates the other
	 * singletons.
	 */
	public static void init(Activity activity)
	{
		internalInit(activity);
		
		// creating dialog
		ValvobexController.instance.initWelcomePopup(activity);
		
		initInstances();
	}
	
	/**
	 * Controllers such as the feed and inbox ones build a Handler at creation, so this should run
	 * on the main thread.
	 */
	public static void initInstances()
	{
		// touching the singletons so the controllers get created
		ValvobexController valvobexController = ValvobexController.instance;
		ValvobexFeedController valvobexFeed = ValvobexFeedController.instance;
		ValvobexChatroomController valvobexChatroom = ValvobexChatroomController.instance;
		ValvobexInboxController valvobexInbox = ValvobexInboxController.instance;
	}
	
	private static void internalInit(Context context)
	{

		ValvobexController.instance.context = context;
		ValvobexController.init(context, false);
	}
	
	/**
	 * Sends only when the user allows activity sharing. Any picture URL is sent with the type
	 * "text/image", and the post replies to none (replyTo 0).
	 */
	public static void sendFeed(String previewText, String pictureUrl, String title, String content, String actionVerb, String actionId)
	{
		if(ValvobexPreferences.instance.shareActivities)
		{
			ValvobexController.instance.addFeed();
			ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
			String pictureMimeType = null;
			if(pictureUrl != null)
			{
				pictureMimeType = "text/image";
			}
			int replyTo = 0;
			protocolWrapper.sendFeed(previewText, pictureUrl, replyTo, pictureMimeType, title, content, actionVerb, actionId);
		}
	}
	
	public static void setDebugMode(boolean mode)
	{
		ValvobexController.setDebugMode(mode);
	}
	
	/**
	 * Allow changing the server address that various api calls are sent to.
	 */
	public static void setServerAddress(String newServerAddress)
	{
		
		ValvobexConstants.setServerAddress(newServerAddress);
	}


}
