package com.valvobex.panel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;
import com.valvobex.banners.app.ValvobexAppBannerView;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexAppAdsControllerObserver;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFeedControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.controller.ValvobexWelcomeObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.features.chatroom.ValvobexChatroomActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.general.ValvobexUserInfo;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUtils;

import java.util.List;

/**
 * The side panel, laid over the host activity's content: a header with the user (or the connect
 * prompt for an anonymous one) and one row per enabled feature. It slides in from the edge the
 * application data gives, from its tab on that edge, a swipe off that edge or openMenu.
 */
public class ValvobexPanel implements ValvobexControllerObserver, ValvobexWelcomeObserver,
		ValvobexFeedControllerObserver, ValvobexInboxControllerObserver, ValvobexChatroomControllerObserver,
		ValvobexFriendsControllerObserver, ValvobexAppAdsControllerObserver
{
	/**
	 * Placement reported with the clicks and impressions of the panel's app ads; the banner's is 2.
	 */
	public static final int APP_AD_PLACEMENT = 1;
	
	private Activity activity;
	/**
	 * Read once here, so later application data does not move the panel to the other edge.
	 */
	private boolean opensRight;
	private View panelView;
	private ListView listView;
	private ValvobexPanelAdapter adapter;
	private ValvobexActivationButton tab;
	private ValvobexActivationButton activationButton;
	private View swipeEdge;
	/**
	 * The host's switch for timed pop-in banners; on until the host turns it off.
	 */
	private boolean bannerEnabled = true;
	private ValvobexAppBannerView banner;
	
	/**
	 * onStart removes any pending copy before posting this on the tab, so only one hide is ever
	 * waiting.
	 */
	private Runnable hideTab = new Runnable()
	{
		@Override
		public void run()
		{
			tab.setVisibility(View.GONE);
		}
	};
	
	public ValvobexPanel(Activity anActivity, Valvobex valvobex)
	{
		activity = anActivity;
		opensRight = ValvobexPreferences.instance.applicationData.opensRight;
		int side = opensRight ? Gravity.RIGHT : Gravity.LEFT;
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		
		// Added to the content frame in this order: edge strip, tab, panel. Later children draw on
		// top, so the open panel covers the other two.
		swipeEdge = new View(activity);
		swipeEdge.setOnTouchListener(new View.OnTouchListener()
		{
			// Reset on each ACTION_DOWN.
			private float downX;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A drag away from the edge, longer than the touch slop, opens the panel.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					downX = event.getRawX();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE &&
						(opensRight ? downX - event.getRawX() : event.getRawX() - downX) > ViewConfiguration.get(activity).getScaledTouchSlop())
				{
					// For example, when opening right, a touch down at x 1000 moved to 960 has
					// travelled 40 px, and past the slop it opens. Later moves call openMenu
					// again, which returns at once.
					openMenu();
				}
				// Every event is consumed, since the strip must claim ACTION_DOWN to get the moves
				// that follow.
				return true;
			}
		});
		// A strip 20 dp wide and full height, on the opening edge.
		content.addView(swipeEdge, new FrameLayout.LayoutParams(ValvobexUtils.dpToPx(20, activity), FrameLayout.LayoutParams.MATCH_PARENT, side));
		
		tab = new ValvobexActivationButton(activity, null, opensRight ? "layout/valvobex_ribbon_right_button" : "layout/valvobex_ribbon_left_button");
		// Valvobex has no panel yet here, so the tab is not taken for the host's activation button.
		tab.setValvobex(valvobex);
		// The tab sits vertically centred on the same edge.
		content.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, side | Gravity.CENTER_VERTICAL));
		
		// The root dims the content and closes the panel when tapped; the column beside the edge
		// keeps its own taps.
		panelView = LayoutInflater.from(activity).inflate(ValvobexResources.getResourceId("layout/valvobex_panel"), content, false);
		View column = findView("id/valvobexPanelLayoutParent");
		((FrameLayout.LayoutParams) column.getLayoutParams()).gravity = side;
		column.setClickable(true);
		panelView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
			}
		});
		// Starts hidden; isOpen reads this visibility.
		panelView.setVisibility(View.GONE);
		content.addView(panelView);
		
		ValvobexUnsignedView unsigned = (ValvobexUnsignedView) findView("id/valvobexPanelUnsignedUser");
		unsigned.setActivity(activity);
		unsigned.disableClose();
		findView("id/valvobexPanelSignedUserLayout").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ValvobexActionUtils.openUserProfile(activity, ValvobexPreferences.instance.user);
			}
		});
		setUserListClick("id/valvobexPanelFollowingLayout", ValvobexFollowersActivity.class, false);
		setUserListClick("id/valvobexPanelFollowersLayout", ValvobexFollowersActivity.class, true);
		// The posts row opens the feed with the same "user" extra and no "followers" extra.
		setUserListClick("id/valvobexPanelPostsLayout", ValvobexFeedActivity.class, false);
		setNetworkClicks("facebook", "Facebook");
		setNetworkClicks("twitter", "Twitter");
		
		adapter = new ValvobexPanelAdapter(this, activity);
		listView = (ListView) findView("id/valvobexPanelLayout");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The rows must follow enabledFeatures one to one, because the position indexes
				// that list.
				openFeature(ValvobexPreferences.instance.applicationData.enabledFeatures.get(position));
			}
		});
		
		// A feature screen's close button is tapped while this activity is stopped, so the panel
		// listens for it until its activity finishes.
		ValvobexController.registerObserver(this);
	}
	
	private View findView(String idName)
	{
		return panelView.findViewById(ValvobexResources.getResourceId(idName));
	}
	
	/**
	 * A header tap that opens one of the current user's lists; followers picks the followers over
	 * the followed users.
	 */
	private void setUserListClick(String idName, final Class<?> screen, final boolean followers)
	{
		findView(idName).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, screen);
				// Built at tap time, so it names whoever is the current user then.
				intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
				if (followers)
				{
					intent.putExtra("followers", true);
				}
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
	}
	
	/**
	 * The header's row of a network (name as its ids have it): connect, without replacing the
	 * user's details, or sign out after asking.
	 */
	private void setNetworkClicks(final String network, final String name)
	{
		// Ids are built from the name; for example, "Facebook" gives
		// "id/valvobexPanelProfileFacebookConnect".
		ValvobexFollowButton connect = (ValvobexFollowButton) findView("id/valvobexPanelProfile" + name + "Connect");
		connect.setConnect(activity, network);
		connect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, ValvobexProfileBridge.class);
				intent.putExtra("network", network);
				intent.putExtra("replaceDetails", false);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		findView("id/valvobexPanelProfile" + name + "SignOut").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ValvobexDisplayUtils.displayYesNoDialog(activity,
						activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_out_title")),
						activity.getString(ValvobexResources.getResourceId("string/valvobex_text_social_network_sign_out_message"), title(network)),
						activity.getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
						activity.getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Only yes signs out; cancel keeps the session.
								if (which != DialogInterface.BUTTON_POSITIVE)
								{
									return;
								}
								// Any network other than "facebook" signs out of Twitter.
								if (network.equals("facebook"))
								{
									ValvobexFacebookAgent.instance.signOut();
								}
								else
								{
									ValvobexTwitterAgent.instance.signOut();
								}
								// The agents clear the stored token in memory only.
								ValvobexPreferences.instance.write();
								// Recounted without that network's friends; the panel redraws when told.
								ValvobexFriendsController.instance.updateUnfollowedFriends();
							}
						});
			}
		});
	}
	
	/**
	 * Shows a network's row of the header: the connected name with sign out, or the network's name
	 * with connect.
	 */
	private void showNetwork(String network, String name, boolean signedIn, String signedName)
	{
		((TextView) findView("id/valvobexPanelProfile" + name + "SignedText")).setText(signedIn ? signedName : title(network));
		findView("id/valvobexPanelProfile" + name + "SignOut").setVisibility(signedIn ? View.VISIBLE : View.GONE);
		findView("id/valvobexPanelProfile" + name + "Connect").setVisibility(signedIn ? View.GONE : View.VISIBLE);
	}
	
	private String title(String network)
	{
		// For example, "twitter" gives "string/valvobex_text_twitter_title".
		return activity.getString(ValvobexResources.getResourceId("string/valvobex_text_" + network + "_title"));
	}
	
	/**
	 * The apps row is its strip and opens nothing.
	 */
	private void openFeature(ValvobexApplicationData.ValvobexFeature feature)
	{
		// Custom rows report their menu event to the host and close the panel; they open no
		// screen.
		if (feature.custom)
		{
			ValvobexController.instance.fireMenuEvent(feature.eventId);
			closeMenu();
			return;
		}
		// An unknown id, such as the apps row's, leaves this null and opens nothing.
		Class<?> screen = null;
		if ("feed".equals(feature.id))
		{
			screen = ValvobexFeedActivity.class;
		}
		else if ("blog".equals(feature.id))
		{
			screen = ValvobexChatroomActivity.class;
		}
		else if ("feedback".equals(feature.id))
		{
			screen = ValvobexFeedbackRootActivity.class;
		}
		else if ("inbox".equals(feature.id))
		{
			screen = ValvobexInboxActivity.class;
		}
		else if ("invite".equals(feature.id))
		{
			screen = ValvobexFindFriendsActivity.class;
		}
		else if ("radar".equals(feature.id))
		{
			screen = ValvobexRadarActivity.class;
		}
		if (screen != null)
		{
			activity.startActivityForResult(new Intent(activity, screen), ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
		}
	}
	
	/**
	 * Paired with onStop, so these reports reach the panel only while the activity is started.
	 */
	public void onStart()
	{
		ValvobexController.registerWelcomeObserver(this);
		ValvobexFeedController.registerObserver(this);
		ValvobexInboxController.registerObserver(this);
		ValvobexChatroomController.registerObserver(this);
		ValvobexFriendsController.registerObserver(this);
		ValvobexAppAdsController.registerObserver(this);
		// The banner needs the ads loaded.
		ValvobexAppAdsController.instance.doGetAppAds(activity);
		
		ValvobexApplicationData data = ValvobexPreferences.instance.applicationData;
		// The tab shows only when the data asks for it and the panel is enabled.
		tab.setVisibility(data.showPulley && isEnabled() ? View.VISIBLE : View.GONE);
		tab.removeCallbacks(hideTab);
		if (data.autoHidePulley)
		{
			// Seconds to milliseconds; for example, 2.5 gives 2500 ms.
			tab.postDelayed(hideTab, (long) (data.autoHidePulleyDuration * 1000));
		}
		// Shows whatever changed while the activity was stopped.
		refresh();
	}
	
	public void onStop()
	{
		ValvobexController.unregisterWelcomeObserver(this);
		ValvobexFeedController.unregisterObserver(this);
		ValvobexInboxController.unregisterObserver(this);
		ValvobexChatroomController.unregisterObserver(this);
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexAppAdsController.unregisterObserver(this);
		// The controller observer registered in the constructor outlives stops and is dropped only
		// when the activity finishes.
		if (activity.isFinishing())
		{
			ValvobexController.unregisterObserver(this);
		}
	}
	
	private boolean isEnabled()
	{
		// Both switches come from the application data.
		return ValvobexPreferences.instance.applicationData.showPanel && !ValvobexPreferences.instance.applicationData.disableValvobex;
	}
	
	private boolean isOpen()
	{
		return panelView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Also starts the loads behind the badges, which nothing else starts; their observers redraw
	 * the rows as the counts come in.
	 */
	public void openMenu()
	{
		// Repeated calls, such as one per swipe move, do nothing while the panel is open, and a
		// disabled panel never opens.
		if (isOpen() || !isEnabled())
		{
			return;
		}
		ValvobexController.instance.hideWelcomePopup();
		// Written only on the first open.
		if (!ValvobexPreferences.instance.everDisplayedValvobex)
		{
			ValvobexPreferences.instance.everDisplayedValvobex = true;
			ValvobexPreferences.instance.write();
		}
		ValvobexFeedController.instance.getFeed();
		ValvobexInboxController.instance.getInbox(false);
		ValvobexChatroomController.instance.getTopics(false);
		ValvobexFriendsController.instance.getUnfollowedFriends();
		ValvobexAppAdsController.instance.doGetAppAds(activity);
		refresh();
		
		// Made visible before the slide starts, so the animation is drawn.
		panelView.setVisibility(View.VISIBLE);
		panelView.startAnimation(slide(true));
	}
	
	/**
	 * The panel is gone at once; its parent still draws the slide out.
	 */
	public void closeMenu()
	{
		// This check keeps a second close from replaying the slide out.
		if (isOpen())
		{
			panelView.setVisibility(View.GONE);
			panelView.startAnimation(slide(false));
		}
	}
	
	private Animation slide(boolean in)
	{
		// Offsets are in the panel's own width. When opening right, sliding in goes from 1 to 0
		// and sliding out from 0 to 1; opening left uses -1.
		float edge = opensRight ? 1 : -1;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, in ? edge : 0, Animation.RELATIVE_TO_SELF, in ? 0 : edge,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(300);
		return animation;
	}
	
	/**
	 * True when the back press closed the panel; false leaves it to the activity.
	 */
	public boolean onBackPressed()
	{
		if (isOpen())
		{
			closeMenu();
			return true;
		}
		return false;
	}
	
	/**
	 * The host's own button besides the tab; it gets the same badge and icon.
	 */
	public void setActivationButton(ValvobexActivationButton button)
	{
		activationButton = button;
		refresh();
	}
	
	public void setIcon()
	{
		tab.setIcon();
		// Null until the host calls setActivationButton.
		if (activationButton != null)
		{
			activationButton.setIcon();
		}
	}
	
	public void pauseSwipe()
	{
		// A gone strip takes no touches, so they reach the host's views beneath it.
		swipeEdge.setVisibility(View.GONE);
	}
	
	public void resumeSwipe()
	{
		swipeEdge.setVisibility(View.VISIBLE);
	}
	
	public void setBannerEnabled(boolean enabled)
	{
		// Checked only when a timed banner comes due; a direct call to showBanner does not check
		// it.
		bannerEnabled = enabled;
	}
	
	/**
	 * Called by ValvobexAgent at the times the banner data gives.
	 */
	public void onBannerTime()
	{
		if (bannerEnabled)
		{
			showBanner();
		}
	}
	
	/**
	 * A new view each time, so the timers of an earlier banner cannot close this one; none while
	 * one is displayed.
	 */
	public void showBanner()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A banner still on screen keeps its place; a new one is made only after it has
				// gone.
				if (banner == null || !banner.isBannerDisplayed())
				{
					banner = new ValvobexAppBannerView(activity);
					banner.show();
				}
			}
		});
	}
	
	/**
	 * Reports an impression for each ad of the strip that is now in view, once per ad.
	 */
	public void appAdsScrollEnded()
	{
		// The strip's scroll offset; together with its parent's width, the visible window runs
		// from x to x + width.
		int x = adapter.getAppAdScrollX();
		List<ValvobexAppAd> appAds = ValvobexAppAdsController.instance.appAds;
		for (int row = 0; row < listView.getChildCount(); row++)
		{
			ViewGroup strip = (ViewGroup) listView.getChildAt(row).findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));
			// Only the apps row shows a strip; other rows are skipped.
			if (!strip.isShown())
			{
				continue;
			}
			int width = ((View) strip.getParent()).getWidth();
			// Bounded by whichever is shorter, the strip's items or the ads.
			for (int idx = 0; idx < strip.getChildCount() && idx < appAds.size(); idx++)
			{
				View item = strip.getChildAt(idx);
				// For example, x 100 and width 300 show 100 to 400, so an item at 350 to 450
				// counts and one at 400 to 500 does not. The overlap test runs first, so only ads
				// in view get marked.
				if (item.getRight() > x && item.getLeft() < x + width && !ValvobexAppAdsController.instance.markViewed(idx))
				{
					ValvobexAppAdsUtils.impress(appAds.get(idx), APP_AD_PLACEMENT);
				}
			}
		}
	}
	
	/**
	 * Redraws the header, the rows and the activation badge (the inbox count) on the UI thread.
	 */
	private void refresh()
	{
		// May be called from any thread, since all the view work is posted to the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ValvobexUser user = ValvobexPreferences.instance.user;
				// The app's name can arrive after the connect prompt was built on a first start.
				String appName = ValvobexPreferences.instance.applicationData.appName;
				ValvobexUnsignedView unsigned = (ValvobexUnsignedView) findView("id/valvobexPanelUnsignedUser");
				((TextView) unsigned.findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).setText(
						activity.getString(ValvobexResources.getResourceId("string/valvobex_text_welcome_to_app"), appName));
				unsigned.setConnectMessage(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most"), appName));
				unsigned.setVisibility(user.isAnonymous() ? View.VISIBLE : View.GONE);
				findView("id/valvobexPanelSignedUser").setVisibility(user.isAnonymous() ? View.GONE : View.VISIBLE);
				((TextView) findView("id/valvobexPanelUserName")).setText(ValvobexDisplayUtils.getDisplayName(user));
				((TextView) findView("id/valvobexPanelFollowing")).setText(ValvobexDisplayUtils.getDisplayNumber(user.numFollowing));
				((TextView) findView("id/valvobexPanelFollowers")).setText(ValvobexDisplayUtils.getDisplayNumber(user.numFollowers));
				((TextView) findView("id/valvobexPanelPosts")).setText(ValvobexDisplayUtils.getDisplayNumber(user.numFeeds));
				// Signed out, a network keeps its id on the user but has no session.
				ValvobexUserInfo info = ValvobexPreferences.instance.userInfo;
				// Signed in needs both a stored connection and a loaded token; the name shows as
				// the first name, a space, then the last name.
				showNetwork("facebook", "Facebook", ValvobexPreferences.isConnectedToFacebook() && ValvobexFacebookAgent.instance.authenticate(),
						info.facebookFirstName + " " + info.facebookLastName);
				showNetwork("twitter", "Twitter", ValvobexPreferences.isConnectedToTwitter() && ValvobexTwitterAgent.instance.authenticate(), info.twitterDisplayName);
				ValvobexDisplayUtils.getUserImage(user, (ImageView) findView("id/valvobexPanelUserImage"), new ValvobexImageRepositoryListener()
				{
					@Override
					public void onImageFetched()
					{
						// Runs the whole redraw again once the picture is in.
						refresh();
					}
				});
				adapter.notifyDataSetChanged();
				
				// The badge counts new chats.
				int badge = ValvobexInboxController.instance.getNewChatsNumber();
				tab.setBadge(badge);
				if (activationButton != null)
				{
					activationButton.setBadge(badge);
				}
			}
		});
	}
	
	@Override
	public void closeButtonClicked()
	{
		closeMenu();
	}
	
	@Override
	public void onWelcome()
	{
		ValvobexController.instance.welcomePopup.show();
	}
	
	/**
	 * The ads can be fetched once the user is known.
	 */
	@Override
	public void gotUserData(boolean isConnect)
	{
		ValvobexAppAdsController.instance.doGetAppAds(activity);
		refresh();
	}
	
	@Override
	public void gotApplicationData()
	{
		refresh();
	}
	
	@Override
	public void userCreated()
	{
		refresh();
	}
	
	@Override
	public void gotNewFeedMessages()
	{
		refresh();
	}
	
	@Override
	public void gotNewChats()
	{
		refresh();
	}
	
	@Override
	public void gotNewMessages(List<ValvobexMessage> msgs)
	{
		refresh();
	}
	
	@Override
	public void gotNewTopics()
	{
		refresh();
	}
	
	@Override
	public void gotTopicUpdate(ValvobexTopic topic)
	{
		refresh();
	}
	
	@Override
	public void gotUnfollowedFriends()
	{
		refresh();
	}
	
	@Override
	public void gotNearby()
	{
		refresh();
	}
	
	@Override
	public void gotFollowers()
	{
		refresh();
	}
	
	@Override
	public void gotAppAds()
	{
		refresh();
	}
}
