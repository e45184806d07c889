/*
 * Keeps one Facebook session for the app and drives its sign-in, profile, friend and dialog
 * requests, each reporting back through a listener. connect and authenticate load the token and
 * expiry from ValvobexPreferences into the session, and connect writes a fresh token back after a
 * login dialog. Friend results flow into two caches: allUsers, rebuilt by getFriends, and
 * appUsers, which getAppFriends keeps by time and by account id. Each Graph or FQL request builds
 * a new asyncRunner, so only the latest runner is held in the field.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton around one ValvobexFacebook session; the token and expiry are read from and written to
 * ValvobexPreferences.
 */
public class ValvobexFacebookAgent {

	/**
	 * Built when the class loads, so the app id is read from ValvobexProperties at that moment.
	 */
	public static ValvobexFacebookAgent instance = new ValvobexFacebookAgent();
	private ValvobexFacebook facebook;
	private ValvobexAsyncFacebookRunner asyncRunner;
	/**
	 * Cache served by getAppFriends; signOut empties this list in place, which also empties any
	 * copy a listener still holds.
	 */
	public List<ValvobexUser> appUsers = new ArrayList<ValvobexUser>(); 
	/**
	 * Facebook id of the account the appUsers cache was built for; compared with lastSavedId to
	 * spot a change of account.
	 */
	protected long appUsersId;
	/**
	 * Membership set that keeps allUsers free of repeats within one getFriends run.
	 */
	public Set<ValvobexSocialNetworkUser> allUsersSet = new HashSet<ValvobexSocialNetworkUser>();
	public List<ValvobexSocialNetworkUser> allUsers = new ArrayList<ValvobexSocialNetworkUser>();
	/**
	 * Page size for the friends request; sent as the string "5000".
	 */
	private int limit = 5000;
	/**
	 * Reset to 0 by getFriends and raised by one for each newly added friend.
	 */
	private int offset = 0;
	/**
	 * Time of the last appUsers fetch; null until the first one, and passed as is to
	 * ValvobexUtils.shouldInvalidateAppUsers.
	 */
	protected Date gotAppUsersTime = null;
	/**
	 * Id of the account last saved by connectAndSaveDetails.
	 */
	private long lastSavedId;

	private ValvobexFacebookAgent()
	{

		String facebookAppId = (String)ValvobexProperties.instance.properties.get("facebook.app.id");
		// A missing or empty app id is logged and the session is still built, so the constructor
		// never receives null.
		if (facebookAppId == null || facebookAppId.equals(""))
		{
			ValvobexLogger.e("facebook.app.id is still empty, in order to use Facebook, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://dev.sdk-portal.example");
			facebookAppId = "";
		}
		facebook = new ValvobexFacebook(facebookAppId);
	}

	/**
	 * Connects, then fetches the profile and stores it through ValvobexController. lastSavedId is
	 * set before the controller call so getAppFriends can tell a change of account.
	 */
	public void connectAndSaveDetails(Activity activity, final boolean replaceDetails, final ValvobexFacebookListener listener)
	{
		connect(activity, new ValvobexFacebookListener()
		{
			@Override
			public void onError() {
				listener.onError();
			}
			@Override
			public void onConnected() {				
				getDetails(new ValvobexFacebookListener() {
					@Override
					public void onError() {
						listener.onError();
					}
					@Override
					public void onDetails(long id, String firstName,
							String lastName, String gender, String location, String photoUrl) {
						lastSavedId = id;
						ValvobexController.instance.updateFacebookUser(replaceDetails, id, firstName, lastName, gender, location, photoUrl, listener);
					}
				});				
			}
		});
	}
	
	/**
	 * Requests the signed-in user's profile; a network or API error, or a malformed profile, calls
	 * onError.
	 */
	public void getDetails(final ValvobexFacebookListener listener)
	{
		// A fresh runner per call replaces the shared asyncRunner field.
		asyncRunner = new ValvobexAsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,gender,location,picture");
		asyncRunner.request("me", params, new ValvobexAsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				listener.onError();
			}
			@Override
			public void onIOException(IOException e, Object state) {
				listener.onError();
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				listener.onError();
			}
			@Override
			public void onFacebookError(ValvobexFacebookError e, Object state) {
				listener.onError();
			}
			@Override
			public void onComplete(String response, Object state) {
				try {
    				// ValvobexUtil.parseJson can throw ValvobexFacebookError, which the second
    				// catch turns into onError.
    				JSONObject json = ValvobexUtil.parseJson(response);
    				// getLong throws JSONException when id is absent, so a profile with no id ends
    				// in onError; the optString calls return an empty string for missing names or
    				// gender.
    				long id = json.getLong("id");
    				String first_name = json.optString("first_name");
    				String last_name = json.optString("last_name");
    				String gender = json.optString("gender");
    				String location = null;
    				// Location is optional: without it the listener gets null.
    				JSONObject jLocation = json.optJSONObject("location");
    				if (jLocation != null) {
    					location = jLocation.getString("name");
    				}
    				String photoUrl = null;
    				// get throws when picture is absent, so a profile with no picture field ends
    				// in onError. The picture comes either as a plain URL string or as an object
    				// whose data holds url.
    				Object picture = json.get("picture");
    				if (picture instanceof String) {
    					photoUrl = json.getString("picture");
    				} else if (picture instanceof JSONObject) {
    					JSONObject data = ((JSONObject)picture).getJSONObject("data");
    					if (data != null) {
    						photoUrl = data.getString("url");
    					}
    				}
    				listener.onDetails(id, first_name, last_name, gender, location, photoUrl);
    				
    			} catch (JSONException e) {
    			    Log.w("Facebook-Example", "JSON Error in response");
    			    listener.onError();
    			} catch (ValvobexFacebookError e) {
    			    Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
    			    listener.onError();
    			}
			}
		});
	}	

	/**
	 * Loads the stored token and expiry into the session and reports whether the session is valid,
	 * without opening any dialog. An expiry of 0 counts as not stored and is not set.
	 */
	public boolean authenticate()
	{
		String access_token = ValvobexPreferences.instance.userInfo.facebookAuthToken;
		long expires = ValvobexPreferences.instance.userInfo.facebookAuthExpires;
		if (access_token != null)
		{
			facebook.setAccessToken(access_token);
		}
		if (expires != 0)
		{
			facebook.setAccessExpires(expires);
		}

		if (!facebook.isSessionValid())
		{
			ValvobexLogger.d("Facebook user not authenticated");
			return false;
		}
		return true;
	}

	public void connect(Activity activity, final ValvobexFacebookListener listener)
	{
		// With no stored user info there is no token to load, so the caller gets onError at once.
		if (ValvobexPreferences.instance.userInfo == null)
		{
			listener.onError();
			return;
		}
		String access_token = ValvobexPreferences.instance.userInfo.facebookAuthToken;
		long expires = ValvobexPreferences.instance.userInfo.facebookAuthExpires;
		if (access_token != null)
		{
			facebook.setAccessToken(access_token);
		}
		if (expires != 0)
		{
			facebook.setAccessExpires(expires);
		}

		// Only an invalid session opens the login dialog, asked here with an empty permission
		// array.
		if (!facebook.isSessionValid())
		{
			// The dialog's error and cancel paths log and tell the listener the login did not
			// finish.
			facebook.authorize(activity, new String[]{}, new ValvobexFacebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// The new token and expiry are written to preferences before onConnected, so
					// later authenticate or connect calls reuse them.
					ValvobexPreferences.instance.userInfo.facebookAuthToken = facebook.getAccessToken();					
					ValvobexPreferences.instance.userInfo.facebookAuthExpires = facebook.getAccessExpires();
					ValvobexPreferences.instance.write();
					listener.onConnected();
				}

				@Override
				public void onFacebookError(ValvobexFacebookError error) {
					ValvobexLogger.d("onFacebookError " + error);
					listener.onError();
				}

				@Override
				public void onError(ValvobexDialogError e) {
					ValvobexLogger.d("onError " + e);
					listener.onError();
				}

				@Override
				public void onCancel() {
					ValvobexLogger.d("onCancel");
					listener.onError();
				}

			});
		}
		else
		{
			// A session that is still valid connects without any UI.
			listener.onConnected();
		}
	}

	/**
	 * Passes the activity result arguments straight to the session.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		facebook.authorizeCallback(requestCode, resultCode, data);
	}



	/**
	 * Fetches one page of friends using the current limit and offset. Request failures and JSON
	 * errors call onError.
	 */
	private void internalGetFriends(final ValvobexFacebookListener listener)
	{
		asyncRunner = new ValvobexAsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		// limit and offset go out as decimal strings, e.g. limit 5000 with offset 0 asks for the
		// first 5000 friends.
		params.putString("limit", "" + limit);
		params.putString("offset", "" + offset);
		params.putString("fields", "id, first_name, last_name, picture");
		asyncRunner.request("me/friends", params, new ValvobexAsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {listener.onError();}

			@Override
			public void onIOException(IOException e, Object state) {listener.onError();}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {listener.onError();}

			@Override
			public void onFacebookError(ValvobexFacebookError e, Object state) {listener.onError();}

			@Override
			public void onComplete(String response, Object state) {
				try {
					JSONObject jsonObject = ValvobexUtil.parseJson(response);
					JSONArray friendArray = jsonObject.getJSONArray("data");
					List<ValvobexSocialNetworkUser> friends = new ArrayList<ValvobexSocialNetworkUser>();
					for (int i = 0; i < friendArray.length(); i++)
					{
						JSONObject friendObject = friendArray.getJSONObject(i);
						// The Graph id arrives as a string and is parsed to a long.
						long id = Long.parseLong(friendObject.getString("id"));

						ValvobexSocialNetworkUser valvobexUser = new ValvobexSocialNetworkUser();
						valvobexUser.userId = id;
						// getString throws when a name is missing, so one friend lacking a name
						// fails the whole page with onError.
						valvobexUser.firstName = friendObject.getString("first_name");
						valvobexUser.lastName = friendObject.getString("last_name");
						String photoUrl = null;
						Object picture = friendObject.get("picture");
						if (picture instanceof String) {
							photoUrl = friendObject.getString("picture");
						} else if (picture instanceof JSONObject) {
							JSONObject data = ((JSONObject)picture).getJSONObject("data");
							if (data != null) {
								photoUrl = data.getString("url");
							}
						}
						valvobexUser.photoUrl = photoUrl;					
						friends.add(valvobexUser);
					}

					listener.gotFriends(friends);

				} catch (ValvobexFacebookError e) {
					e.printStackTrace();
					listener.onError();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError();
				}
			}
		});

	}
	
	/**
	 * Serves cached app users unless the account changed, the cache is empty, or ValvobexUtils says
	 * it is too old.
	 */
	public void getAppFriends(final ValvobexEventListener listener)
	{
		// Refetches when the account changed, the cache is empty or ValvobexUtils deems
		// gotAppUsersTime stale. At start appUsersId is 0, so after connectAndSaveDetails sets
		// lastSavedId to, say, 42 the first call always fetches.
		if (lastSavedId != appUsersId || appUsers.size() == 0 || ValvobexUtils.shouldInvalidateAppUsers(gotAppUsersTime) )
		{
			internalGetAppFriends(new ValvobexFacebookListener() {
				@Override
				public void onError() {
					listener.onError();
				}
				@Override
				public void gotFriends(List<ValvobexSocialNetworkUser> aFriends) {
					// An empty friend list is cached by time and id as no app users, and the
					// listener gets null.
					if (aFriends.size() == 0)
					{
						gotAppUsersTime = new Date();
						appUsersId = lastSavedId;
						// Because this cache is left empty, the size check above makes the next
						// call fetch again.
						appUsers = new ArrayList<ValvobexUser>();
						listener.gotUsers(null);
					}
					else
					{
						// Facebook ids of friends who use the app are sent to the Valvobex server,
						// which returns the matching ValvobexUser records.
						String ids = joinIds(aFriends);
						new ValvobexProtocolWrapper(new ValvobexEventListener(){
							@Override
							public void onError() {
								listener.onError();
							}
							@Override
							public void gotUsers(List<ValvobexUser> users) {
								// Time, owner and list are updated together only on success;
								// onError leaves the old cache in place.
								gotAppUsersTime = new Date();
								appUsersId = lastSavedId;
								appUsers = users;
								listener.gotUsers(users);
							}
						}).getSocialNetworkFriends("facebook", ids);
					}
				}
			});
		}
		else
		{
			// Hands out the cached list itself, not a copy.
			listener.gotUsers(appUsers);
		}		
	}

	private void internalGetAppFriends(final ValvobexFacebookListener listener)
	{
		asyncRunner = new ValvobexAsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		// Uses the FQL method with a null path rather than a Graph path; the query selects friends
		// of the signed-in user who have the app.
		params.putString("method", "fql.query");
		params.putString("query", "select uid, first_name, last_name from user where is_app_user = 1 and uid in (SELECT uid2 FROM friend WHERE uid1 = me())");
		asyncRunner.request(null, params, new ValvobexAsyncFacebookRunner.RequestListener() {

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {listener.onError();}

			@Override
			public void onIOException(IOException e, Object state) {listener.onError();}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {listener.onError();}

			@Override
			public void onFacebookError(ValvobexFacebookError e, Object state) {listener.onError();}

			@Override
			public void onComplete(String response, Object state) {
				try {
					// The FQL answer may be a bare array; wrap it so it parses as an object with "data"
					String json = (response != null && response.startsWith("[")) ? "{'data':" + response + "}" : response;
					JSONObject jsonObject = ValvobexUtil.parseJson(json);
					JSONArray friendArray = jsonObject.getJSONArray("data");
					List<ValvobexSocialNetworkUser> friends = new ArrayList<ValvobexSocialNetworkUser>();
					for (int i = 0; i < friendArray.length(); i++)
					{
						JSONObject friendObject = friendArray.getJSONObject(i);
						// FQL names the id field uid, and only ids and names are read, so these
						// users carry no photo.
						long id = Long.parseLong(friendObject.getString("uid"));

						ValvobexSocialNetworkUser valvobexUser = new ValvobexSocialNetworkUser();
						valvobexUser.userId = id;
						valvobexUser.firstName = friendObject.getString("first_name");
						valvobexUser.lastName = friendObject.getString("last_name");
						friends.add(valvobexUser);
					}

					listener.gotFriends(friends);

				} catch (ValvobexFacebookError e) {
					e.printStackTrace();
					listener.onError();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError();
				}
			}
		});		
	}


	/**
	 * Opens a feed dialog with the text as description and the link under the picture key. All
	 * four dialog outcomes are ignored, so the caller gets no result.
	 */
	public void post(Context context, String text, String link)
	{
		Bundle params = new Bundle();
		params.putString("description", text);
		params.putString("picture", link);
		facebook.dialog(context, "feed", params, new ValvobexFacebook.DialogListener() {

			@Override
			public void onFacebookError(ValvobexFacebookError e) {}

			@Override
			public void onError(ValvobexDialogError e) {}

			@Override
			public void onComplete(Bundle values) {}

			@Override
			public void onCancel() {}
		});
	}

	/**
	 * Restarts the friend list, from its first page, on each call.
	 */
	public void getFriends(final ValvobexEventListener listener)
	{
		// Both collections and offset are reset so repeated calls do not mix with an earlier run.
		allUsers.clear();
		allUsersSet.clear();
		offset = 0;
		internalGetFriends(new ValvobexFacebookListener() {
			public void onError() {
				listener.onError();
			}
			public void gotFriends(List<ValvobexSocialNetworkUser> aFriends) {
				// A null or empty page delivers what has been collected so far, which right after
				// the reset is an empty list.
				if ((aFriends == null) || (aFriends.size() == 0))
				{
					listener.gotSocialNetworkUsers(allUsers);
					return;
				}
				for (ValvobexSocialNetworkUser valvobexSocialNetworkUser : aFriends) {
					// The set removes friends already collected; it depends on
					// ValvobexSocialNetworkUser equality.
					if (!allUsersSet.contains(valvobexSocialNetworkUser))
					{
						allUsers.add(valvobexSocialNetworkUser);
						allUsersSet.add(valvobexSocialNetworkUser);
						offset++;
					}
				}

				// Sort by first name with String.compareTo, which is case-sensitive: "Zoe" sorts
				// before "adam" because capital letters have lower code points.
				Collections.sort(allUsers, new Comparator<ValvobexSocialNetworkUser>() {
					@Override
					public int compare(ValvobexSocialNetworkUser o1,
							ValvobexSocialNetworkUser o2) {
						return o1.firstName.compareTo(o2.firstName);
					}
				});
				listener.gotSocialNetworkUsers(allUsers);
			};
		});		
	}

	/**
	 * Joins user ids with commas, e.g. ids 11 and 22 give "11,22,", and the trailing comma is then
	 * cut to "11,22"; an empty list returns an empty string.
	 */
	public String joinIds(List<ValvobexSocialNetworkUser> users)
	{
		String returnString = "";
		for (ValvobexSocialNetworkUser user: users)
		{
			returnString += (user.userId + ",");
		}
		if (returnString.length() > 0)
		{
			returnString = returnString.substring(0, returnString.length()-1);
		}
		return returnString;
	}

	/**
	 * Clears token and expiry in the preferences object and in the session, and empties appUsers
	 * so the next getAppFriends fetches again. Preferences are not written here.
	 */
	public void signOut() {
		ValvobexPreferences.instance.userInfo.facebookAuthToken = null;
		ValvobexPreferences.instance.userInfo.facebookAuthExpires = 0;
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);
		appUsers.clear();
	}

	/**
	 * Opens a feed dialog aimed at one friend by id, linking to the app's store page built from
	 * the context's package name.
	 */
	public void invite(Context context, long userId) {
		Bundle params = new Bundle();
		params.putString("to", "" + userId);
		params.putString("name", ValvobexPreferences.instance.applicationData.facebookInviteTitle);
		params.putString("link", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
		// Each optional field is sent only when it is non-null, non-empty and not the literal text
		// "null".
		if (ValvobexPreferences.instance.applicationData.facebookInviteCaption != null && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("null"))
		{
			params.putString("caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption);
		}
		if (ValvobexPreferences.instance.applicationData.facebookInviteDescription != null && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("null"))
		{
			params.putString("description", ValvobexPreferences.instance.applicationData.facebookInviteDescription);
		}
		if (ValvobexPreferences.instance.applicationData.facebookInvitePicture != null && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("null"))
		{
			params.putString("picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture);
		}

		facebook.dialog(context, "feed", params, new ValvobexFacebook.DialogListener() {
			@Override
			public void onFacebookError(ValvobexFacebookError e) {}

			@Override
			public void onError(ValvobexDialogError e) {}

			@Override
			public void onComplete(Bundle values) {}

			@Override
			public void onCancel() {}
		});
	}

	/**
	 * Same fields as invite but without a recipient, shown through the stream.publish dialog; its
	 * outcomes are ignored.
	 */
	public void share(Context context) {
		Bundle params = new Bundle();
		params.putString("name", ValvobexPreferences.instance.applicationData.facebookInviteTitle);
		params.putString("link", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
		if (ValvobexPreferences.instance.applicationData.facebookInviteCaption != null && !ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("null"))
		{
			params.putString("caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption);
		}
		if (ValvobexPreferences.instance.applicationData.facebookInviteDescription != null && !ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("null"))
		{
			params.putString("description", ValvobexPreferences.instance.applicationData.facebookInviteDescription);
		}
		if (ValvobexPreferences.instance.applicationData.facebookInvitePicture != null && !ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("") && 
				!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("null"))
		{
			params.putString("picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture);
		}

		facebook.dialog(context, "stream.publish", params, new ValvobexFacebook.DialogListener() {
			@Override
			public void onFacebookError(ValvobexFacebookError e) {}

			@Override
			public void onError(ValvobexDialogError e) {}

			@Override
			public void onComplete(Bundle values) {}

			@Override
			public void onCancel() {}
		});		
	}	
}
