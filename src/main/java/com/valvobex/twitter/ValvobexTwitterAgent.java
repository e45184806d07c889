/*
 * Wraps one shared twitter4j client. It sets the consumer credentials, restores or obtains OAuth
 * access tokens kept in ValvobexPreferences, and walks the user's friends page by page.
 * getFriendIds fetches one page of ids on a new thread. The two walkers call themselves again with
 * the next cursor until it is 0, and they share the offset field. internalGetFriends looks up
 * profiles in batches of 100 and builds a de-duplicated list sorted by name. internalGetAppFriends
 * sends ids in batches of 200 to the Valvobex server and caches the returned users against
 * lastSavedId. invite and share post the same publish text through an ACTION_SEND chooser.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.CursorSupport;
import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterAgent {

	/**
	 * Passed through to ValvobexController.updateTwitterUser, and the login activity finishes when
	 * it fires.
	 */
	public interface ValvobexTwitterAgentListener {
		public void onUserDetailsSaved();
	}
	
	/**
	 * Friend ids are sent to the Valvobex server in batches of at most 200, and Twitter user
	 * lookups go in batches of at most 100.
	 */
	protected static final int VALVOBEX_SERVER_LIMIT = 200;
	protected static final int TWITTER_SERVER_LIMIT = 100;
	/**
	 * Created when the class loads, so the properties are read at that moment.
	 */
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();
	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>();
	/**
	 * Tags which user, by lastSavedId, the appUsers cache was built for.
	 */
	protected long appUsersId;
	public RequestToken requestToken = null;
	/**
	 * Paging cursor shared by both friend walks; each walk starts it again from the first page.
	 */
	private long offset = 0;
	public Set<ValvobexSocialNetworkUser> allUsersSet = new HashSet<ValvobexSocialNetworkUser>();
	public List<ValvobexSocialNetworkUser> allUsers = new ArrayList<ValvobexSocialNetworkUser>();
	private boolean oAuthSet = false;
	public Twitter twitter;
	/**
	 * Set from the access token's user id in saveUserDetails. It is 0 before any login, as is
	 * appUsersId.
	 */
	private long lastSavedId;

	/**
	 * The consumer is set only when both properties are non-empty. Otherwise oAuthSet stays false,
	 * so setCredentials can supply them later.
	 */
	public ValvobexTwitterAgent() {
		twitter = new TwitterFactory().getInstance();
		String oauth_consumer_key = (String) ValvobexProperties.instance.properties.get("twitter.app.token");
		String oauth_consumer_secret = (String) ValvobexProperties.instance.properties.get("twitter.app.secret");
		
		if (oauth_consumer_key == null || oauth_consumer_key.equals("")) {
			oauth_consumer_key = "";
			ValvobexLogger.e("twitter.app.token is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://dev.sdk-portal.example" );
		}
		if (oauth_consumer_secret == null || oauth_consumer_secret.equals("")) {
			oauth_consumer_secret = "";
			ValvobexLogger.e("twitter.app.secret is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://dev.sdk-portal.example" );
		}
		
		if (!oauth_consumer_key.equals("") && !oauth_consumer_secret.equals("")) {
			twitter.setOAuthConsumer(oauth_consumer_key, oauth_consumer_secret);
			oAuthSet = true;
		}
	}
	
	// Allows setting the consumer credentials at runtime when they were not
	// set in the properties file.
	public void setCredentials(String oauth_consumer_key, String oauth_consumer_secret) {
		// Once credentials are set, either here or in the constructor, later calls do nothing.
		if (!oAuthSet) {
			twitter.setOAuthConsumer(oauth_consumer_key, oauth_consumer_secret);
			oAuthSet = true;	
		}
	}
	
	/**
	 * Only the token is checked for being non-empty, and nothing is sent to Twitter. cancelAuth,
	 * which writes empty strings, and signOut, which writes null, both make this return false.
	 */
	public boolean authenticate() {
		if (ValvobexPreferences.instance.userInfo.twitterAuthToken != null && !ValvobexPreferences.instance.userInfo.twitterAuthToken.equals("")) {
        	AccessToken accessToken = new AccessToken(ValvobexPreferences.instance.userInfo.twitterAuthToken, ValvobexPreferences.instance.userInfo.twitterAuthSecret);
        	twitter.setOAuthAccessToken(accessToken);
	        return true;
	    }
        return false;
	}

	/**
	 * Kept in the public field as well as returned, and the login activity holds its own copy.
	 */
	public RequestToken getRequestToken(String callbackUrl) throws TwitterException {
		requestToken = twitter.getOAuthRequestToken(callbackUrl);
		return requestToken;
	}

	/**
	 * The access token must be set on the client before showUser is called. lastSavedId is updated
	 * before the controller call, so the app-friends cache is keyed to the new user.
	 */
	public void saveUserDetails(final boolean replaceDetails, String oauthVerifier, RequestToken reqToken, final ValvobexTwitterAgentListener listener) throws TwitterException {
		AccessToken accessToken = twitter.getOAuthAccessToken(reqToken, oauthVerifier);

		twitter.setOAuthAccessToken(accessToken);

		ValvobexPreferences.instance.userInfo.twitterAuthToken = accessToken.getToken();
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = accessToken.getTokenSecret();

		User twitterUser = twitter.showUser(accessToken.getScreenName());
		
		lastSavedId = accessToken.getUserId();
		ValvobexController.instance.updateTwitterUser(replaceDetails, listener, accessToken, twitterUser);
		
	}
	
	/**
	 * Persists the cleared token with write(), whereas signOut only nulls the fields in memory and
	 * empties appUsers.
	 */
	public void cancelAuth() {
		twitter.setOAuthAccessToken(null);
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "";
		ValvobexPreferences.instance.write();
	}

	/**
	 * The parameter hides the offset field. The listener is called on the new thread, with
	 * Twitter's next cursor, which is 0 on the last page.
	 */
	public void getFriendIds(final long offset, final ValvobexTwitterListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					List<Long> tmpFriendIds = new ArrayList<Long>();
					IDs ids = null;
					// A cursor of -1 requests the first page
					if (offset == 0) {
						ids = twitter.getFriendsIDs(CursorSupport.START);	
					} else {
						ids = twitter.getFriendsIDs(offset);
					}
					for (long id : ids.getIDs()) {
						tmpFriendIds.add(id);
					}
					listener.gotFriends(ids.getNextCursor(), tmpFriendIds);
				} catch (TwitterException e) {
					e.printStackTrace();
					listener.onError();
				}					
			}
		}).start();
	}

	/**
	 * Resets the list, the set and the cursor, so each call rebuilds the friend list from the
	 * first page.
	 */
	public void getFriends(ValvobexEventListener listener) {
		allUsers.clear();
		allUsersSet.clear();
		offset = 0;
		internalGetFriends(listener);
	}
	
	public void getAppFriends(ValvobexEventListener listener) {
		// The cache is used only when it belongs to the last saved user and is not empty. An empty
		// result always triggers a new fetch, from the first page into an empty cache.
		if (lastSavedId == appUsersId && appUsers.size() > 0) {
			listener.gotUsers(appUsers);
		} else {
			offset = 0;
			appUsers = new ArrayList<ValvobexUser>();
			internalGetAppFriends(listener);
		}
	}

	private void internalGetAppFriends(final ValvobexEventListener listener) {
		getFriendIds(offset, new ValvobexTwitterListener() {

			@Override
			public void onError() {
				listener.onError();
			}

			@Override
			public void gotFriends(long nextCursor, List<Long> aFriends) {
				if (aFriends.size() != 0) {

					// Example with 450 ids: a=0 and a=200 each send 200, and at a=400 min(200, 50)
					// sends the last 50. Each batch is its own server request.
					for (int a = 0; a < aFriends.size(); a += VALVOBEX_SERVER_LIMIT) {
						int maxBoundary = Math.min(VALVOBEX_SERVER_LIMIT, aFriends.size() - a);

						String tmpFriendIds = ValvobexUtils.joinStrings(aFriends.subList(a, a + maxBoundary), ",");
						new ValvobexProtocolWrapper(new ValvobexEventListener() {
							@Override
							public void onError() {
								listener.onError();
							}
							@Override
							public void gotUsers(List<ValvobexUser> users) {
								// Walks running at once (the badge's and a screen's) bring the same users.
								appUsers.removeAll(users);
								appUsers.addAll(users);
								appUsersId = lastSavedId;
								// Fires once per server reply with the whole list built so far, so
								// the listener is called several times during a walk.
								listener.gotUsers(appUsers);
							}
						}).getSocialNetworkFriends("twitter", tmpFriendIds);
					}
					// The next page is requested at once, without waiting for the server replies
					// of this page.
					offset = nextCursor;

					if (nextCursor != 0) {
						internalGetAppFriends(listener);
					}
				} else {
					// Reached when a page has no ids. It hands over the list gathered so far,
					// which may still grow as earlier server replies come in.
					appUsersId = lastSavedId;
					listener.gotUsers(appUsers);
				}
			}
		});
	}
	
	private void internalGetFriends(final ValvobexEventListener listener) {
		getFriendIds(offset, new ValvobexTwitterListener() {

			@Override
			public void onError() {
				listener.onError();
			}

			@Override
			public void gotFriends(long nextCursor, List<Long> aFriends) {
				// An empty page ends the walk with what has been gathered.
				if (aFriends.size() == 0) {
					sortFriends();
					listener.gotSocialNetworkUsers(allUsers);
				} else {
					try {
						// Example with 250 ids: batches 0–100, 100–200 and 200–250, the last sized
						// by min(100, 50).
						for (int a = 0; a < aFriends.size(); a += TWITTER_SERVER_LIMIT) {
							int maxBoundary = Math.min(TWITTER_SERVER_LIMIT, aFriends.size() - a);
							List<Long> batch = aFriends.subList(a, a + maxBoundary);
	
							// lookupUsers takes a primitive long[], so the boxed ids are copied
							// into one.
							long[] batchIds = new long[batch.size()];
							int i = 0;
							for (Long id : batch) {
								batchIds[i++] = id;
							}
							// A blocking call on the page's worker thread. Batches run one after
							// another.
							ResponseList<User> users = twitter.lookupUsers(batchIds);
							for (User user : users) {
								ValvobexSocialNetworkUser socialNetworkUser = new ValvobexSocialNetworkUser();
								socialNetworkUser.firstName = user.getName();
								socialNetworkUser.screenName = user.getScreenName();
								socialNetworkUser.userId = user.getId();
								socialNetworkUser.photoUrl = user.getProfileImageURL().toString();
								// The set skips users seen on earlier pages, which depends on how
								// ValvobexSocialNetworkUser defines equals and hashCode.
								if (!allUsersSet.contains(socialNetworkUser)) {
									allUsers.add(socialNetworkUser);
									allUsersSet.add(socialNetworkUser);
								}
							}
						}
						offset = nextCursor;
	
						// Each further page runs on a new thread, and the listener gets
						// gotSocialNetworkUsers only once, after the last page.
						if (nextCursor != 0) {
							internalGetFriends(listener);
						} else {
							sortFriends();

							listener.gotSocialNetworkUsers(allUsers);
						}
					} catch (TwitterException e) {
						e.printStackTrace();
						listener.onError();
					}
				}
			}
		});
	}

	public void signOut() {
		twitter.setOAuthAccessToken(null);

		ValvobexPreferences.instance.userInfo.twitterAuthToken = null;
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = null;

        appUsers.clear();
	}
	
	private void sortFriends() {
		Collections.sort(allUsers, new Comparator<ValvobexSocialNetworkUser>() {

			@Override
			public int compare(ValvobexSocialNetworkUser object1, ValvobexSocialNetworkUser object2) {
				// String.compareTo orders by character code, so it is case-sensitive and puts
				// uppercase names before lowercase ones.
				return object1.firstName.compareTo(object2.firstName);
			}
		});
	}
	
	/**
	 * The text is the screen name as a mention, a space, then the publish string.
	 */
	public void invite(Activity activity, String screenName) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "@" + screenName + " "+ getPublishString());
		activity.startActivity(Intent.createChooser(intent, "Invite"));
	}

	private String getPublishString() {
		String desc = ValvobexPreferences.instance.applicationData.twitterInviteDescription;
		if (desc == null) {
			desc = "";
		}
	
		String link = ValvobexPreferences.instance.applicationData.twitterInviteLink;
		if (link == null) {
			link = "";
		}
		
		// Without the check below, a null account would produce " via @null".
		String account = " via @" + ValvobexPreferences.instance.applicationData.twitterAppAccount;
		if (ValvobexPreferences.instance.applicationData.twitterAppAccount == null || ValvobexPreferences.instance.applicationData.twitterAppAccount.equals("")) {
			account = "";
		}
		
		return desc + " " + link + account;
	}

	/**
	 * Same text as invite, but with no mention in front.
	 */
	public void share(Activity activity) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getPublishString());
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
	
	
}
