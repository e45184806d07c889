/*
 * Sets up the SDK once and shares its state through static singletons. init reads the properties
 * file and stored preferences. It then starts two chains of server calls: one fetches application
 * data, the other creates a user if needed and then loads it. Each chain retries on error after a
 * delay. Both chains call initPush, which only acts once a user id exists. The controller also
 * tells observers about app data, users, the welcome popup and panel closing, and passes menu and
 * post events to host-app event handlers.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class ValvobexController {

	/**
	 * Measured in seconds; getAppData compares it against elapsed seconds.
	 */
	private static final int ONE_HOUR = 60 * 60; 
	
	public static ValvobexController instance = new ValvobexController();
	
	public boolean initialized = false;
	public Context context;
	
	public boolean debugMode;

	private boolean pushInitialized;
	
	public ValvobexWelcomePopup welcomePopup;

	/**
	 * The context is stored on every call, even when setup is skipped. Setup runs only once, and
	 * only after a non-null app id is found in the properties file.
	 */
	public static void init(Context context, boolean isSettingsChanged) {
		ValvobexController.instance.context = context;
		if (ValvobexController.instance.initialized || isSettingsChanged) {
			return;
		}
		ValvobexLogger.i("Valvobex version: " + ValvobexConstants.VALVOBEX_BUILD);
		ValvobexProperties.instance.read(context);
		String appId = (String) ValvobexProperties.instance.properties.get("valvobex.app.id");
		if (appId == null) {
			ValvobexLogger.e("valvobex.app.id not set in assets/valvobex.properties file");
			return;
		}
		ValvobexResources.instance.initResourceIds(context);
		
		ValvobexPreferences.appId = appId;
		ValvobexPreferences.packageName = context.getPackageName();
		ValvobexPreferences.instance.hasLocationPermissions = ValvobexLocationUtils.hasLocationPermissions(context);
		ValvobexController.instance.initData();
		ValvobexController.instance.initialized = true;
	}
	
	private Handler handler = new Handler();
	
	/**
	 * Set after any application data response, even a null one. initWelcomePopup keeps polling
	 * until this is true.
	 */
	protected boolean gotApplicationData = false;
	private List<ValvobexControllerObserver> controllerObservers = new ArrayList<ValvobexControllerObserver>();
	
	private List<ValvobexWelcomeObserver> welcomeObservers = new ArrayList<ValvobexWelcomeObserver>();
	
	public Valvobex.ValvobexIcon icon = Valvobex.ValvobexIcon.THREE_DOTS_IN_CIRCLE;

	private List<ValvobexEventHandler> eventHandlers = new ArrayList<ValvobexEventHandler>();
	
	// post action ids waiting to be delivered to the next registered event handler
	private List<String> pendingActionIds = new ArrayList<String>();
	
	
	/**
	 * Stored preferences and local like and message sets are loaded before any server calls, so
	 * the callbacks find userInfo filled in.
	 */
	private void initData() {
		SharedPreferences prefs = this.context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
		ValvobexPreferences.instance.read(prefs);
		
		ValvobexPreferences.instance.userInfo.readNewMessagesMap(this.context);
		ValvobexPreferences.instance.userInfo.readLikedFeedsSet(this.context);
		ValvobexPreferences.instance.userInfo.readLikedItemsSet(this.context);
		ValvobexPreferences.instance.userInfo.readLikedTopicsSet(this.context);
		ValvobexPreferences.instance.userInfo.readLikedTopicCommentsSet(this.context);
		this.initAppData();
		this.initUserData();
	}


	private void initAppData() {
		// An empty app id only logs an error. No request is sent and no retry is scheduled.
		if (ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("valvobex.app.id is empty, don't forget to set it to your own App ID on the valvobex.properties file. You can get one at http://dev.portal.example");
		} else {
			ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void gotApplicationData(ValvobexApplicationData applicationData) {
					// A null response keeps the previous application data, does not notify
					// observers and does not start push setup.
					if (applicationData != null) {
						ValvobexPreferences.instance.applicationData = applicationData;
						for (ValvobexControllerObserver ob : ValvobexController.this.controllerObservers) {
							ob.gotApplicationData();
						}
						
						ValvobexController.this.initPush();
						
					}
					ValvobexController.this.gotApplicationData = true;
					
					// The update time is saved so getAppData can decide when the data is more than
					// an hour old.
					ValvobexPreferences.instance.applicationData.lastUpdateTime = new Date();
					ValvobexPreferences.instance.write();
					
					if (ValvobexPreferences.instance.applicationData != null && 
						ValvobexPreferences.instance.applicationData.appImage != null) {
						ValvobexDisplayUtils.preLoadImage(ValvobexPreferences.instance.applicationData.appImage, true);
					}	
				}	
				@Override
				public void onError() {
					ValvobexController.this.retryInitData();
				}
			});
			pw.getApplicationData();
		}
	}
	

	protected void displayWelcomePopup(Activity activity) {
		// The popup is shown only when the app's mode is 1 or more and the user has seen neither
		// the welcome popup nor the panel before.
		if (ValvobexPreferences.instance.applicationData.welcomePopupMode >= 1 &&!ValvobexPreferences.instance.welcomeDisplayed &&
				 !ValvobexPreferences.instance.everDisplayedValvobex) {
			this.welcomePopup = new ValvobexWelcomePopup(activity);
			ValvobexController.notifyWelcomeObservers();
		}		
	}


	private void initUserData() {
		// With no stored user id, a new user is created on the server and its id is saved. Only
		// then is the user loaded. Creation retries every 3 seconds until it succeeds.
		if (ValvobexPreferences.instance.userInfo.userId == null || 
			ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void onUserCreated(String newUserId) {
					ValvobexPreferences.instance.userInfo.userId = newUserId;
					ValvobexPreferences.instance.write();
					for (ValvobexControllerObserver ob : ValvobexController.this.controllerObservers) {
						ob.userCreated();
					}
					ValvobexController.this.getUserData();
				}	
			    @Override
				public void onError() {
					ValvobexController.this.handler.postDelayed(
							new Runnable() {
								public void run() {
									initUserData();
								}
							}, 
							3000);
				}
			});
			pw.createUser();
		} else {
			getUserData();
		}
	}

	private void getUserData() {
		// Logs the user id in plain text on every load.
		ValvobexLogger.i("Your Valvobex user token is: " + ValvobexPreferences.instance.userInfo.userId);
		
		ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUser(final ValvobexUser user, Date serverTime) {
				ValvobexPreferences.instance.user = user;
				if (serverTime != null) {
					long serverMillis = serverTime.getTime();
					long myMillis = System.currentTimeMillis();
					// A positive value means the device clock is ahead of the server. For example,
					// local 10,000 ms minus server 7,000 ms gives 3,000.
					ValvobexPreferences.instance.timeDiff = myMillis - serverMillis;
				}
				notifyUserObservers(false);
				// Push setup is tried again here because the application data callback may have
				// run before a user id existed.
				ValvobexController.this.initPush();
			}
			
			@Override
			public void onError() {
				ValvobexController.this.handler.postDelayed(
						new Runnable() {
							public void run() {
							getUserData();
							}
						}, 
						3000);
			}
		});
		
		pw.getUserData();
	}
	
	
	public static boolean getDebugMode() {
		return instance.debugMode;
	}

	public static void setDebugMode(boolean debug) {
		instance.debugMode = debug;
	}
	

	public void initWelcomePopup(final Activity activity) {
		if (this.gotApplicationData) {
			double tmpWelcomePopupDelay = ValvobexPreferences.instance.applicationData.welcomePopupDelay; 
			// A delay of 0 is treated as 3 seconds. A delay of 2.5 becomes 2500 ms.
			if (tmpWelcomePopupDelay == 0) {
				tmpWelcomePopupDelay = 3;
			}
			final double welcomePopupDelay = tmpWelcomePopupDelay;
			this.handler.postDelayed(
					new Runnable() {
						public void run() {
							displayWelcomePopup(activity);
						}
					}, 
					(int)(1000 * welcomePopupDelay));
		} else {
			// Application data has not arrived yet, so the check repeats every 2 seconds with no
			// limit.
			this.handler.postDelayed(
					new Runnable () {
						public void run() {
							initWelcomePopup(activity);
						}
					},
					2000);
		}
	}
	
	/**
	 * Synchronized because both server callbacks can call it. It returns early once setup has
	 * completed or while there is no user id. The completed flag is set only when the receive
	 * permission is granted, so without it every call tries again. A sender is registered only
	 * when no registration id is stored yet, and only if the app data supplies a sender id.
	 */
	private synchronized void initPush() {
		
		if (this.pushInitialized || ValvobexPreferences.instance.userInfo.userId == null) {
			return;
		}
		int res = this.context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE");
		if (res == PackageManager.PERMISSION_GRANTED) {
		
	        String regId = GCMRegistrar.getRegistrationId(this.context);
	        if (regId.equals("")) {
	          if (ValvobexPreferences.instance.applicationData.pushSenderId != null) {
	        	  GCMRegistrar.register(this.context, ValvobexPreferences.instance.applicationData.pushSenderId);
	          }
	        } else {
	        	ValvobexLogger.d("GCM Id already exists: " + regId);
	        }
	        
	        this.pushInitialized = true;
		}
	}
	
	
	/**
	 * Application data fetches retry every 3 seconds, with no limit.
	 */
	private void retryInitData() {
		this.handler.postDelayed(
				new Runnable() {
					public void run() {
						initAppData();
					}
				}, 
				3000);
	}
	
	public static boolean isGotApplicationData() {
		return instance.gotApplicationData;
	}
	
	public static void registerObserver(ValvobexControllerObserver ob) {
		instance.controllerObservers.add(ob);
	}
	
	public static void unregisterObserver(ValvobexControllerObserver ob) {
		instance.controllerObservers.remove(ob);
	}	
	
	public static void registerWelcomeObserver(ValvobexWelcomeObserver ob) {
		instance.welcomeObservers.add(ob);
	}
	
	public static void unregisterWelcomeObserver(ValvobexWelcomeObserver ob) {
		instance.welcomeObservers.remove(ob);
	}
	
	public static void notifyWelcomeObservers() {
		for (ValvobexWelcomeObserver ob : instance.welcomeObservers) {
			ob.onWelcome();
		}
	}	
	
	/**
	 * Fetches application data again. Observers are notified when it arrives.
	 */
	public static void refreshAppData() {
		instance.initAppData();
	}
	
	public static void notifyUserObservers(boolean isConnect) {
		for (ValvobexControllerObserver ob : instance.controllerObservers) {
			ob.gotUserData(isConnect);
		}
	}
	

	/**
	 * Despite the name, this notifies controller observers through closeButtonClicked.
	 */
	public static void notifyPanelObservers() {
		for (ValvobexControllerObserver ob : instance.controllerObservers) {
			ob.closeButtonClicked();
		}
	}	

	/**
	 * Update Facebook authorization information.
	 *
	 * @param id Facebook ID of the user
	 */


	public void updateFacebookUser(final boolean isOverrideDetails, final long id, final String firstName, final String lastName, final String gender, 
			final String location, final String photoUrl, final ValvobexFacebookListener listener) {
		// The request carries only ids, plus profile fields when they are meant to change. The
		// Facebook profile is always cached in userInfo, and that network is marked as in use.
		ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.facebookId = id;
		// A named user's details change on the server too only when the caller asks.
		if (isOverrideDetails || ValvobexPreferences.instance.user.isAnonymous()) {
			user.firstName = firstName;
			user.lastName = lastName;
			user.gender = gender;
			user.city = location;
			user.photoUrl = photoUrl;		
		}
		
		ValvobexPreferences.instance.userInfo.facebookFirstName = firstName;
		ValvobexPreferences.instance.userInfo.facebookLastName = lastName;
		ValvobexPreferences.instance.userInfo.facebookPhotoUrl = photoUrl;
		ValvobexPreferences.instance.userInfo.facebookLocation = location;
		
		ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.FACEBOOK.ordinal();

		// Preferences are written before the request, so the cached profile survives even if the
		// server call never completes.
		ValvobexPreferences.instance.write();
		
		ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				
				if (isOverrideDetails || ValvobexPreferences.instance.user.isAnonymous()) {
					ValvobexPreferences.instance.user.firstName = firstName;
					ValvobexPreferences.instance.user.lastName = lastName;
					ValvobexPreferences.instance.user.gender = gender;
					ValvobexPreferences.instance.user.city = location;
					ValvobexPreferences.instance.user.photoUrl = photoUrl;
					
					// The joined feed is sent only on the first login, and only when the user
					// shares activities and the app posts joins automatically. numFeeds is raised
					// locally to match.
					if (!ValvobexPreferences.instance.everLoggedIn &&
						ValvobexPreferences.instance.shareActivities &&
						ValvobexPreferences.instance.applicationData.autoPostJoined) {
						ValvobexPreferences.instance.user.numFeeds++;
						new ValvobexProtocolWrapper(null).sendJoinedFeed();
					}
					
					ValvobexPreferences.instance.everLoggedIn = true;
				}
				
				ValvobexPreferences.instance.user.facebookId = id;
				
				ValvobexPreferences.instance.write();
				
				ValvobexController.notifyUserObservers(true);
				// The listener is called without a null check, so callers must pass one.
				listener.onConnected();
			}
		});
		
		pw.setUserData(user);
	}


	public void updateTwitterUser(final boolean isOverrideDetails, 
			final ValvobexTwitterAgent.ValvobexTwitterAgentListener listener, final AccessToken accessToken, final User twitterUser) {
		// Same flow as updateFacebookUser. The Twitter name goes into firstName, lastName is
		// cleared, and the Twitter id comes from the access token.
		ValvobexUser user = new ValvobexUser();
		user.appId = ValvobexPreferences.appId;
		user.userId = ValvobexPreferences.instance.userInfo.userId;
		user.twitterId = accessToken.getUserId();
		if (isOverrideDetails || ValvobexPreferences.instance.user.isAnonymous()) {
			user.firstName = twitterUser.getName();
			user.lastName = "";
			user.city = twitterUser.getLocation();
			user.photoUrl = twitterUser.getProfileImageURL().toString();
		}
		
		ValvobexPreferences.instance.userInfo.twitterDisplayName = twitterUser.getName();
		ValvobexPreferences.instance.userInfo.twitterPhotoUrl = twitterUser.getProfileImageURL().toString();
		ValvobexPreferences.instance.userInfo.twitterLocation = twitterUser.getLocation(); 
		
		ValvobexPreferences.instance.userInfo.useNetwork = ValvobexSocialNetworkUser.Network.TWITTER.ordinal();

		ValvobexPreferences.instance.write();
		
		ValvobexProtocolWrapper pw = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				
				if (isOverrideDetails || ValvobexPreferences.instance.user.isAnonymous()) {
					ValvobexPreferences.instance.user.firstName = twitterUser.getName();
					ValvobexPreferences.instance.user.lastName = "";
					ValvobexPreferences.instance.user.city = twitterUser.getLocation();
					ValvobexPreferences.instance.user.photoUrl = twitterUser.getProfileImageURL().toString();
					
					if (!ValvobexPreferences.instance.everLoggedIn &&
						ValvobexPreferences.instance.shareActivities &&
						ValvobexPreferences.instance.applicationData.autoPostJoined) {
						ValvobexPreferences.instance.user.numFeeds++;
						new ValvobexProtocolWrapper(null).sendJoinedFeed();
					}
					
					ValvobexPreferences.instance.everLoggedIn = true;
				}
				
				ValvobexPreferences.instance.user.twitterId = accessToken.getUserId();
				
				ValvobexPreferences.instance.write();
				
				ValvobexController.notifyUserObservers(true);
				listener.onUserDetailsSaved();
			}
		});
		
		pw.setUserData(user);
	}


	public static void closePanel(Activity activity) {
		
		// Observers are notified before the activity finishes with RESULT_OK.
		ValvobexController.notifyPanelObservers();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();		
	}
	

	public void addFeed() {
		ValvobexPreferences.instance.user.numFeeds++;
		ValvobexController.notifyUserObservers(false);
	}

	
	/**
	 * A null handler is ignored. Post ids queued while no handler was present are delivered, in
	 * order, to this newly added handler and then cleared, so each id is delivered once.
	 */
	public void addEventHandler(ValvobexEventHandler eventHandler) {
		if (eventHandler != null) {
			this.eventHandlers.add(eventHandler);
			for (String actionId : this.pendingActionIds) {
				eventHandler.onPostItemClicked(actionId);
			}
			this.pendingActionIds.clear();
		}
	}

	
	public void removeEventHandler(ValvobexEventHandler eventHandler) {
		this.eventHandlers.remove(eventHandler);
	}
	
	
	/**
	 * Only the most recently added handler receives menu events.
	 */
	public void fireMenuEvent(String itemId) {
		if (this.eventHandlers.size() == 0) {
			return;
		}
		ValvobexEventHandler lastHandler = this.eventHandlers.get(this.eventHandlers.size() - 1);
		lastHandler.onMenuItemClicked(itemId);
	}
	
	
	/**
	 * Post events are only queued here. They reach a handler the next time one is added through
	 * addEventHandler.
	 */
	public void firePostEvent(String itemId) {
		pendingActionIds.add(itemId);		
	}

	public void getAppData() {
		// With no cached data or update time, this calls init with the settings-changed flag.
		// Otherwise it refetches only after more than an hour: 3601 seconds refetches, 3600 does
		// not.
		if (ValvobexPreferences.instance.applicationData == null ||
			ValvobexPreferences.instance.applicationData.lastUpdateTime == null) {
			ValvobexController.init(this.context, true);
		} else {
			// get time difference from last update
			long diffMillis = System.currentTimeMillis() - ValvobexPreferences.instance.applicationData.lastUpdateTime.getTime();
			long diffSeconds = diffMillis / 1000;
			if (diffSeconds > ValvobexController.ONE_HOUR) {
				this.initAppData();
			}
		}
		
		
	}


	public void setIcon(Valvobex.ValvobexIcon appIcon) {
		this.icon = appIcon;
	}


	public void hideWelcomePopup() {
		if (this.welcomePopup != null) {
			this.welcomePopup.hidePopup();
		}
	}
}
