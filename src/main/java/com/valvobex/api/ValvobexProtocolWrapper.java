/*
 * Builds GET request URLs from the current appId and userId in ValvobexPreferences, starts a
 * ValvobexJsonFetcher with this object as its response handler, and decodes each JSON reply for a
 * ValvobexEventListener. The decoded results are feed messages, likes, users, chats, topics, app
 * ads or application settings. Every request method first checks the identifiers it needs, and
 * logs and returns (false for the boolean variants) when one is missing. It then records a
 * ResponseType, assembles the URL and starts a fresh fetcher. handleResponse reads the recorded
 * type to pick a decoder, and the private parse methods build model objects, resolving users
 * through ValvobexUserRepository. A server-reported error or a JSON or timestamp parse failure
 * ends in the listener's onError, while a reply to a NONE-type request ends in onDone.
 */
package com.valvobex.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each request method into a Valvobex server call and hands the parsed JSON reply to the
 * listener. An instance keeps only the type, URL and fetcher of the request it started last, and
 * handleResponse decodes the reply by that type. Starting a second request on the same instance
 * before the first reply arrives means the first reply is decoded as the second kind. Use one
 * instance per request in flight.
 */
public class ValvobexProtocolWrapper implements ValvobexJsonResponseHandler {
	/**
	 * Chosen by each request method and read back in handleResponse to pick the decoder. Several
	 * requests share a value: GET_FEED serves getFeed and getOtherFeed, and GET_USERS serves
	 * getSuggestions, getNearbyUsers, getSocialNetworkFriends, getOtherFollowers and
	 * getOtherFollowings, so their replies must use the same JSON shape. NONE marks calls whose
	 * reply carries no data and only triggers onDone. GET_APPS_1 selects the ad-exchange reply
	 * format instead of the Valvobex one.
	 */
	static private enum ResponseType {
		GET_FEED,
		CREATE_USER,
		GET_APPLICATION_DATA,
		NONE,
		GET_ONE_FEED,
		GET_USERS,
		GET_CHATS,
		GET_CHAT,
		UPDATE,
		GET_USER,
		GET_LIKES,
		GET_APPS,
		GET_APPS_1,
		GET_TOPICS,
		GET_TOPIC
	}

	/**
	 * Passed to sendLogEvent, which sends IMPRESS as type=adImpress and CLICK as type=adClick; a
	 * null value sends an empty type.
	 */
	public enum ValvobexLogType {
		VALVOBEX_LOG_TYPE_IMPRESS,
		VALVOBEX_LOG_TYPE_CLICK
	}
	
	/**
	 * Passed to setUserRelation, which sends BLOCK as type=b and REPORT as type=r, with its
	 * boolean argument sent as value 1 or 0.
	 */
	public enum ValvobexUserRelation {
		VALVOBEX_USER_RELATION_BLOCK,
		VALVOBEX_USER_RELATION_REPORT
	}

	/**
	 * Shared by every instance to parse the server's time strings in feed messages, likes, topics,
	 * comments, chat messages and the getUserData serverTime. It uses the device's default time
	 * zone and locale, and a string that does not match the pattern raises ParseException, which
	 * handleResponse turns into onError.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Fetcher of the last started request; each request method replaces it with a new fetcher
	 * built from the URL it has just assembled.
	 */
	private ValvobexJsonFetcher jsonFetcher;
	/**
	 * Starts null; a null type matches no branch in handleResponse, so a reply decoded with it
	 * calls no listener method unless it carries an error.
	 */
	private ResponseType type;
	/**
	 * Kept only to hand to the fetcher; setUserData extends it piece by piece before the fetcher
	 * is created.
	 */
	private String url;
	/**
	 * May be null; handleResponse then returns before decoding anything, and the two error
	 * callbacks skip the notification.
	 */
	private ValvobexEventListener listener = null;
	public Object userData;
	
	/**
	 * Sent under different parameter names depending on the call: clientVersion in createUser,
	 * protocolVersion in getFeed, getOtherFeed and update, v in getApplicationData, and clientV in
	 * getUserData.
	 */
	private static final int VALVOBEX_CLIENT_VERSION = 13;	

	/**
	 * The listener is the only receiver of decoded replies and errors, and it cannot be replaced
	 * after construction because no other method assigns it.
	 */
	public ValvobexProtocolWrapper(ValvobexEventListener listener) {
		this.listener = listener;
	}

	/*
	 * Network requests to Valvobex server
	 */
	
	public void createUser() {
		// Only the appId is needed here, because this call obtains the userId that most other
		// requests require; the reply's userId reaches the listener through onUserCreated.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("createUser: appId not set");
			return;
		}
		this.type = ResponseType.CREATE_USER;
		// test carries ValvobexController.instance.debugMode as 1 or 0, so the controller instance
		// must exist before this call or the dereference throws NullPointerException.
		this.url = ValvobexConstants.getServerAddress() + "createUser&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&clientVersion=" + VALVOBEX_CLIENT_VERSION + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");

		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		// Uses the ERROR retry type, as getApplicationData and getUserData do; most other requests
		// here leave the fetcher's retry type untouched.
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		this.jsonFetcher.start();
	}
	
	public void sendLogEvent(ValvobexLogType type, String log) {
		// Like most requests here, both the appId and a non-empty userId are required, and
		// userInfo is dereferenced directly, so it must exist before the call.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendLogEvent: appId or userId not set");
			return;
		}
		
		// The type is set before the log is encoded, so an encoding failure below still leaves the
		// instance marked NONE even though no new request starts.
		this.type = ResponseType.NONE;

		// Stays empty when the log type is null, which sends type= with no value.
		String typeStr = "";
		if (type == ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS) {
			typeStr = "adImpress";
		} else if (type == ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK) {
			typeStr = "adClick";
		} 
		
		String encodedLog;
		try {
			// The log text is percent-encoded as UTF-8 so that spaces, ampersands and equals signs
			// inside it cannot split the query string. UTF-8 is a charset every Java platform must
			// support, so the catch branch does not run in practice.
			encodedLog = URLEncoder.encode(log, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendLogEvent: cannot encode log");
			return;
		}		
		
		this.url = ValvobexConstants.getServerAddress() + "reportEvent&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&type=" + typeStr + "&logs=" + encodedLog + "&clientType=2";

		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public boolean getFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getFeed: appId or userId not set");
			return false;
		}
		this.type = ResponseType.GET_FEED;

		// wantLikes=1 asks for a likes array alongside the messages, which the GET_FEED branch of
		// handleResponse decodes when present.
		this.url = ValvobexConstants.getServerAddress() + "getFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&wantLikes=1&test=" + (ValvobexController.instance.debugMode ? "1" : "0") + "&protocolVersion=" + VALVOBEX_CLIENT_VERSION;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		// True only means the request was started; the feed itself arrives later through
		// gotFeedMessages.
		return true;
	}

	public boolean getSuggestions(boolean force) {
		// Besides the identifiers, this request needs the cached user profile, because its
		// following count is sent as followings.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("") || ValvobexPreferences.instance.user == null) {
			ValvobexLogger.e("getSuggestions: appId or userId or user not set");
			return false;
		}
		this.type = ResponseType.GET_USERS;

		// force travels as 1 or 0, and followings is the cached user's numFollowing as an integer.
		this.url = ValvobexConstants.getServerAddress() + "getSuggestions&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&force=" + (force ? 1 : 0) + "&followings=" + ValvobexPreferences.instance.user.numFollowing + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}

	public void sendJoinedFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendJoinedFeed: appId or userId not set");
			return;
		}
		this.type = ResponseType.NONE;

		// Sends only the identifiers; the reply carries no data and triggers onDone.
		this.url = ValvobexConstants.getServerAddress() + "sendJoinedFeed&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void sendCommentFeed(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendCommentFeed: appId or userId not set");
			return;
		}
		this.type = ResponseType.NONE;

		// topicId is sent as given, with no range check.
		this.url = ValvobexConstants.getServerAddress() + "sendCommentFeed&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
		
	public void getOtherFeed(String appId, String userId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFeed: appId or userId not set");
			return;
		}
		// Shares GET_FEED with getFeed, so the reply is decoded as a list of feed messages plus
		// optional likes.
		this.type = ResponseType.GET_FEED;

		// Unlike getFeed, no test flag is sent; the other user's appId and userId are appended as
		// given.
		this.url = ValvobexConstants.getServerAddress() + "getOtherFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + appId + "&otherUserId=" + userId + "&wantLikes=1&protocolVersion=" + VALVOBEX_CLIENT_VERSION;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();		
	}
	
	public void getOneFeed(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOneFeed: appId or userId not set");
			return;
		}
		
		// The reply's feed object goes through parseOneFeed, so a message with an unsupported
		// content type reaches gotOneFeed as null.
		this.type = ResponseType.GET_ONE_FEED;

		this.url = ValvobexConstants.getServerAddress() + "getOneFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}	
	
	public boolean getLikes(String objectId) {
		// Only the appId is required here; when no userId is known the request still starts, with
		// the userId parameter sent empty.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getLikes: appId or userId not set");
			return false;
		}
		
		// The reply is decoded by parseOneLike as one like record covering the whole reply, not as
		// a list.
		this.type = ResponseType.GET_LIKES;
		
		String encodedObjectId;
		try {
			encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getLikes: cannot encode objectId");
			return false;
		}

		// Here userInfo may be null, which the other requests do not allow; a missing userInfo or
		// a null userId both yield userId= with an empty value.
		String userId = "";
		if (ValvobexPreferences.instance.userInfo != null && ValvobexPreferences.instance.userInfo.userId != null) {
			userId = ValvobexPreferences.instance.userInfo.userId;
		}
				
		this.url = ValvobexConstants.getServerAddress() + "getLikes&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + userId + "&object=" + encodedObjectId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}
	
	public boolean getApps() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getApps: appId or userId not set");
			return false;
		}
		
		this.type = ResponseType.GET_APPS;
		// applicationData must be non-null here; its appVendor is the value the
		// GET_APPLICATION_DATA branch reads from androidAppVendor, 0 when the key is absent.
		this.url = ValvobexConstants.getServerAddress() + "getApps&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&vendor=" + ValvobexPreferences.instance.applicationData.appVendor;
	
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}
	
	public boolean getApps1(Context context, Double longitude, Double latitude) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getApps1: appId or userId not set");
			return false;
		}
		
		// The reply is not a Valvobex server reply; GET_APPS_1 makes handleResponse read it as a
		// validResponse flag plus an adsDetails array decoded by parseAppAd1.
		this.type = ResponseType.GET_APPS_1;
		
		// The SIM operator code is sent as isp only when the telephony service exists and returns
		// a non-empty value.
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String isp = null;
		if (manager != null) {
			isp = manager.getSimOperator();	
		}

		// The exchange receives the Android ID as its userId, not the Valvobex user id.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// gender is forwarded only when a cached user exists and has a non-empty gender; otherwise
		// the parameter is left out.
		String gender = null;
		ValvobexUser user = ValvobexPreferences.instance.user;
		if (user != null && user.gender != null && !user.gender.equals("")) {
			gender = user.gender;
		}
		
		// Only the model name is percent-encoded; the manufacturer is appended as is, and the SDK
		// level is an integer.
		String model;
	    int version = android.os.Build.VERSION.SDK_INT;
	    String manufacturer = Build.MANUFACTURER;
		try {
		    model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getApps1: Cannot encode");
			return false;
		}

		// Goes to an external ad exchange instead of getServerAddress, and the Valvobex appId
		// fills both subPublisherId and subProductId. Optional parameters are dropped, not sent
		// empty: a longitude or latitude that is null or exactly 0 is omitted, so a true 0.0
		// coordinate is never sent, and gender and isp are omitted when absent. width and height
		// are the display size in pixels from DisplayMetrics, and adsNumber asks for ten ads.
		this.url = "https://www.startappexchange.com/1.1/getads?publisherId=" +
				"YOUR_PUBLISHER_ID" +
				"&productId=" +
				"YOUR_PRODUCT_ID" +
				"&type=VALVOBEX_TOOLBAR&os=ANDROID" + "&subPublisherId=" +
				ValvobexPreferences.appId +
				"&subProductId=" +
				ValvobexPreferences.appId +
				"&packageId=" + context.getPackageName() +
				"&model=" + model +
				"&manufacturer=" + manufacturer +
				"&deviceVersion=" + version +
				(gender == null ? "" : "&gender=" + gender) +
				((longitude == null || longitude.doubleValue() == 0) ? "" : "&longitude=" + longitude) +
				((latitude == null || latitude.doubleValue() == 0) ? "" : "&latitude=" + latitude) +
				"&userId=" + androidId +
				"&testMode=" +
				(ValvobexController.getDebugMode() ? "true" : "false") +
				"&width=" + context.getResources().getDisplayMetrics().widthPixels + "&height=" + context.getResources().getDisplayMetrics().heightPixels +
				(isp == null || isp.equals("") ? "" : "&isp=" + isp) +
				"&adsNumber=10";        
        
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}
	
	public void like(String objectId, ValvobexLikeButton.ValvobexLikeObjectType type, String description) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("like: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		String encodedObjectId;
		String encodedDescription;
		try {
			encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
			// description is optional: null skips both its encoding and the objectDesc parameter.
			// objectId must be non-null, since URLEncoder.encode throws on a null string.
			encodedDescription = description == null ? null : URLEncoder.encode(description, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("like: cannot encode objectId");
			return;
		}
		
		// objectType is the type's string form and is left out when type is null; parseOneLike
		// maps the strings VIDEO, IMAGE, OTHER, POST, TOPIC and COMMENT back to the enum.
		this.url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + encodedObjectId + (type == null ? "" : "&objectType=" + type) + (description == null ? "" : "&objectDesc=" + encodedDescription);
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void like(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("like: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// A feed post is liked by sending its id both as object and as feedId, with objectType
		// fixed to POST.
		this.url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + messageId + "&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.POST + "&feedId=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void unlike(String objectId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlike: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		String encodedObjectId;
		try {
			encodedObjectId = URLEncoder.encode(objectId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("unlike: cannot encode objectId");
			return;
		}

		
		// Only the encoded objectId is sent, with no objectType or description.
		this.url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + encodedObjectId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void unlike(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlike: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Sends the message id only as object; like(int) also sends feedId and objectType, and
		// this call does not.
		this.url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&object=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void unlikeTopicComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlikeTopicComment: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Same unlike endpoint, addressed by topicId and commentId instead of object, with no
		// objectType.
		this.url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void likeTopicComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("likeTopicComment: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// The comment is addressed by topicId plus commentId on the like endpoint, with objectType
		// COMMENT.
		this.url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId + "&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.COMMENT;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void unlikeTopic(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlikeTopic: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Same endpoint as unlikeTopicComment but with topicId alone and no commentId.
		this.url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void likeTopic(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("likeTopic: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Sends topicId alone with objectType TOPIC.
		this.url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&objectType=" + ValvobexLikeButton.ValvobexLikeObjectType.TOPIC;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void getNearbyUsers(double longitude, double latitude, long meters) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getNearbyUsers: appId or userId not set");
			return;
		}
		this.type = ResponseType.GET_USERS;

		// Coordinates are written with Java's default double formatting, so 34.5 stays 34.5 but
		// 0.0001 becomes 1.0E-4. meters is passed through unchanged.
		this.url = ValvobexConstants.getServerAddress() + "getNearbyUsers&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&longitude=" + longitude + "&latitude=" + latitude + "&meters=" + meters + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void sendFeed(String message, 
			String descriptionImageUrl, 
			int replyTo,
			String contentType,
			String descriptionText,
			String descriptionSubText,
			String actionVerb,
			String actionId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendFeed: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		String encodedMessage;
		// The optional fields start as empty strings, so a null argument still sends its
		// parameter, for example descText= with no value, instead of leaving it out.
		String encodedDescriptionImageUrl = "";
		String encodedDescriptionText = "";
		String encodedDescriptionSubText = "";
		String encodedActionVerb = "";
		String encodedActionId = "";
		
		try {
			if (descriptionImageUrl != null) {
				encodedDescriptionImageUrl = URLEncoder.encode(descriptionImageUrl, "UTF-8");
			}
			
			if (descriptionText != null) {
				encodedDescriptionText = URLEncoder.encode(descriptionText, "UTF-8");
			}
			
			if (descriptionSubText != null) {
				encodedDescriptionSubText = URLEncoder.encode(descriptionSubText, "UTF-8");
			}

			if (actionVerb != null) {
				encodedActionVerb = URLEncoder.encode(actionVerb, "UTF-8");
			}

			if (actionId != null) {
				encodedActionId = URLEncoder.encode(actionId, "UTF-8");
			}		
			
			// message is encoded without a null check and must be non-null. An encoding failure
			// anywhere in this block aborts the whole request.
			encodedMessage = URLEncoder.encode(message, "UTF-8");
			
			// contentType defaults to text/plain and is appended unencoded; parseOneFeed later
			// drops feed entries whose type is neither text/plain nor text/image.
			if (contentType == null) {
				contentType = "text/plain";
			}
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendFeed: cannot encode message or url");
			return;
		}

		this.url = ValvobexConstants.getServerAddress() + "sendFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&message=" + encodedMessage + "&replyTo=" + replyTo + "&contentType=" + contentType + "&descImageUrl=" + encodedDescriptionImageUrl + "&descText=" + encodedDescriptionText + "&descSubText=" + encodedDescriptionSubText + "&actionVerb=" + encodedActionVerb + "&actionId=" + encodedActionId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		// RETRY_AND_WARN is also used by resendFeed, sendMessage, addComment and deleteComment.
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		this.jsonFetcher.start();
	}
	
	public void setDeviceToken(String id) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setDeviceToken: appId or userId not set");
			return;
		}
		this.type = ResponseType.NONE;

		// The token is appended without URL encoding, so any characters outside the query-safe set
		// must already be escaped by the caller.
		this.url = ValvobexConstants.getServerAddress() + "setDeviceToken&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&deviceToken=" + id;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		// This is the only request in this class that uses the plain RETRY type.
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;
		this.jsonFetcher.start();
	}
	
	public void getApplicationData() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getApplicationData: appId not set");
			return;
		}
		this.type = ResponseType.GET_APPLICATION_DATA;
		// changeNumber is read from the cached applicationData, so that object must exist before
		// the first call. The reply carries its own changeNumber, which the GET_APPLICATION_DATA
		// branch copies into the new object it builds.
		this.url = ValvobexConstants.getServerAddress() + "getAppData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&changeNumber=" + ValvobexPreferences.instance.applicationData.changeNumber + "&v=" + VALVOBEX_CLIENT_VERSION;

		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		this.jsonFetcher.start();
	}

	public void resendFeed(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("resendFeed: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// feedId carries the message id, and the retry type set below matches the one sendFeed
		// uses.
		this.url = ValvobexConstants.getServerAddress() + "resendFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		this.jsonFetcher.start();
	}
	
	public void deleteFeed(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteFeed: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		this.url = ValvobexConstants.getServerAddress() + "deleteFeed2&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void deleteResend(int messageId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteResend: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Same feedId parameter as deleteFeed, but sent to the deleteResend endpoint.
		this.url = ValvobexConstants.getServerAddress() + "deleteResend&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&feedId=" + messageId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void getSocialNetworkFriends(String network, String friendIds) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getSocialNetworkFriends: appId or userId not set");
			return;
		}
		this.type = ResponseType.GET_USERS;

		// network and friendIds are passed through as given, without URL encoding; the reply is a
		// users array handled like the other GET_USERS replies.
		this.url = ValvobexConstants.getServerAddress() + "getSocialNetworkFriends&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&network=" + network + "&friendIds=" + friendIds;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}	
	
	public void getUserData() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getUserData: appId or userId not set");
			return;
		}
		this.type = ResponseType.GET_USER;

		try {
			// Reports client details with the request: the SDK level as osV, the encoded device
			// and model names, and the package name from preferences. DEVICE and MODEL go through
			// URLEncoder because they may contain spaces.
			this.url = ValvobexConstants.getServerAddress() + "getUserData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&clientV=" + VALVOBEX_CLIENT_VERSION + 
					"&osV=" + android.os.Build.VERSION.SDK_INT + "&platform=" + URLEncoder.encode(android.os.Build.DEVICE, "UTF-8") + "&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8") + "&packageName=" + ValvobexPreferences.packageName;
		       
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getUserData: Cannot encode");
			return;
		}
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		// The GET_USER reply may carry serverTime; handleResponse then calls the two-argument
		// gotUser overload.
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		this.jsonFetcher.start();
	}
	
	public void setUserData(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setUserData: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;

		this.url = ValvobexConstants.getServerAddress() + "setUserData&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		// Only non-null fields are added, so a null field is omitted instead of being sent empty.
		// Text fields are percent-encoded, while gender, facebookId and twitterId are appended in
		// their plain string form; user itself must be non-null.
		try {
			if (user.firstName != null) {
				this.url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			}
			if (user.lastName != null) {
				this.url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			}
			if (user.customString1 != null) {
				this.url += "&customString1=" + URLEncoder.encode(user.customString1, "UTF-8");
			}
			if (user.gender != null) {
				this.url += "&gender=" + user.gender;
			}
			if (user.city != null) {
				this.url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			}
			if (user.state != null) {
				this.url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			}
			if (user.country != null) {
				this.url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			}
			if (user.photoUrl != null) {
				this.url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			}
			
			if (user.facebookId != null) {
				this.url += "&facebookId=" + user.facebookId;
			}
			if (user.twitterId != null) {
				this.url += "&twitterId=" + user.twitterId;
			}
			
		} catch (UnsupportedEncodingException e) {
			// No fetcher starts in this case, though this.url keeps the partly built string.
			ValvobexLogger.e("setUserData: cannot encode data" + e);
			return;
		}
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}

	public void addFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("addFollowing: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// publish is 1 only when the user has shareActivities on and the app data enables
		// autoPostFollow; shareActivities true with autoPostFollow false sends 0. applicationData
		// must be non-null here.
		this.url = ValvobexConstants.getServerAddress() + "favoriteAdd&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&publish=" + ((ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostFollow) ? "1" : "0");
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void removeFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("removeFollowing: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// Same identifiers as addFollowing, but no publish flag is sent.
		this.url = ValvobexConstants.getServerAddress() + "favoriteRemove&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;
		
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public void getOtherFollowers(ValvobexUser user){
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowers: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.GET_USERS;
		
		// direction selects between the two lists on the shared getOtherFavorites endpoint: this
		// method sends 0 and getOtherFollowings sends 1.
		this.url = ValvobexConstants.getServerAddress() + "getOtherFavorites&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&direction=" + 0;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		
	}
	
	public void getOtherFollowings(ValvobexUser user){
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowings: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.GET_USERS;
		
		this.url = ValvobexConstants.getServerAddress() + "getOtherFavorites&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&direction=" + 1;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		
	}	
	
	
	public boolean getInbox() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getInbox: appId or userId not set");
			return false;
		}
		
		this.type = ResponseType.GET_CHATS;
		
		// The chats arrive later through gotChats, with any chat that has no accepted messages
		// left out.
		this.url = ValvobexConstants.getServerAddress() + "getChats&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}
	
	/**
	 * The changeNumber is sent as offset, the number of newest messages to skip, so 0 asks for the
	 * newest page.
	 */
	public void getChat(ValvobexUser user, int changeNumber) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getChat: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.GET_CHAT;
		
		// The other user's ids come from the ValvobexUser argument, which must be non-null; the
		// reply's chat object goes to gotChat.
		this.url = ValvobexConstants.getServerAddress() + "getChat&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&offset=" + changeNumber;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}	
	
	public void sendMessage(ValvobexUser user, String message, int messageType, int rating) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendMessage: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		String encodedMessage = null;
		
		try {
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		
		// Here the current user's ids go in senderAppId and senderUserId, while appId and userId
		// name the recipient, unlike the other requests where they name the current user.
		// contentType is always text/plain, and messageType and rating are sent as integers.
		this.url = ValvobexConstants.getServerAddress() + "sendMessage&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&senderAppId=" + ValvobexPreferences.appId + "&senderUserId=" + ValvobexPreferences.instance.userInfo.userId + "&appId=" + user.appId + "&userId=" + user.userId + "&contentType=" + "text/plain" + "&message=" + encodedMessage + "&messageType=" + messageType + "&rating=" + rating;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		this.jsonFetcher.start();
	}
	
	public void addComment(int topicId, String message) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("addComment: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		String encodedMessage = null;
		
		try {
			encodedMessage = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("addComment: cannot encode message");
			return;
		}

		// The comment body is percent-encoded and sent as text; message must be non-null.
		this.url = ValvobexConstants.getServerAddress() + "addComment&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&text=" + encodedMessage;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		this.jsonFetcher.start();
	}	
	
	public void deleteComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteComment: appId or userId not set");
			return;
		}
		
		this.type = ResponseType.NONE;
		
		// The comment is addressed by topicId plus commentId, the same pair the comment like and
		// unlike calls use.
		this.url = ValvobexConstants.getServerAddress() + "deleteComment&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.retryType = ValvobexJsonFetcher.ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		this.jsonFetcher.start();
	}	
	
	public void update(int chatChangeNumber, int feedChangeNumber, int likesChangeNumber, int topicsChangeNumber, int topicId, int topicChangeNumber, Double longitude, Double latitude) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("update: appId or userId not set");
			return;
		}
		
		// Pending events from ValvobexEventLogger are read and encoded before the type is set, so
		// an encoding failure leaves type and url from the previous request.
		String events = ValvobexEventLogger.instance.getEventsString();
		String encodedEvents = null;
		try {
			encodedEvents = URLEncoder.encode(events, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("update: cannot encode event log");
			return;
		}
		
		this.type = ResponseType.UPDATE;
		
		// Messages, feed and likes are always requested, each with its own change number. The
		// UPDATE branch of handleResponse reports the highest change number it sees in each of
		// those sections.
		this.url = ValvobexConstants.getServerAddress() + "update&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&wantMessages=1&changeNumber=" + chatChangeNumber + "&wantFeed2=1&feedChangeNumber=" + feedChangeNumber + "&wantLikes=1&likesChangeNumber=" + likesChangeNumber + "&logs=" + encodedEvents + "&protocolVersion=" + VALVOBEX_CLIENT_VERSION;
		
		// -1 is the sentinel for leaving a section out: a topicsChangeNumber of -1 skips the
		// topics list, and a topicId of -1 skips the single topic, in which case topicChangeNumber
		// is ignored. For example update(3, 7, 2, -1, 12, 5, null, null) sends topicChangeNumber=5
		// and topicId=12 but no topics list or location.
		if (topicsChangeNumber != -1) {
			this.url += "&wantTopics=1&topicsChangeNumber=" + topicsChangeNumber;		
		}
		if (topicId != -1) {
			this.url += "&wantTopic=1&topicChangeNumber=" + topicChangeNumber + "&topicId=" + topicId;
		}
		// The location pair is added only when longitude is non-null; latitude is written next to
		// it from its own argument.
		if (longitude != null) {
			this.url += "&longitude=" + longitude + "&latitude=" + latitude;
		}
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	public boolean getTopics() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getTopics: appId or userId not set");
			return false;
		}
		
		this.type = ResponseType.GET_TOPICS;
		
		// The reply must contain both changeNumber and a topics array, since the GET_TOPICS branch
		// reads them with required getters.
		this.url = ValvobexConstants.getServerAddress() + "getTopics&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;
	}	

	public boolean getTopic(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getTopic: appId or userId not set");
			return false;
		}
		
		this.type = ResponseType.GET_TOPIC;
		
		this.url = ValvobexConstants.getServerAddress() + "getTopic&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
		return true;		
	}	
	
	public void setUserRelation(ValvobexUser user, ValvobexUserRelation relation, boolean value) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null || ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("blockUser: appId or userId not set");
			return;
		}
		
		// An unmatched relation, which for this two-value enum can only be null, falls back to b
		// just as BLOCK does.
		String typeStr;
		if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK) {
			typeStr = "b";
		} else if (relation == ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT) {
			typeStr = "r";
		} else {
			typeStr = "b";
		}
		
		this.type = ResponseType.NONE;
		
		this.url = ValvobexConstants.getServerAddress() + "setUserRelation&clientType=2&build=" + ValvobexConstants.VALVOBEX_BUILD + "&appId=" + ValvobexPreferences.appId + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&type=" + typeStr + "&value=" + (value ? "1" : "0");
		
		this.jsonFetcher = new ValvobexJsonFetcher(this.url, this);
		this.jsonFetcher.start();
	}
	
	/*
	 * Response handler implementation
	 */
	
	@Override
	public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json) {
		// A null reply is dropped without any listener callback.
		if (json == null) {
			return;
		}
		
		if (listener == null) {
			return;
		}
		
		// optString returns an empty string when error is absent, so only a non-empty error field
		// counts; the reply then produces onError and no data callback.
		String error = json.optString("error");
		if (error != null && error.length() > 0) {
			ValvobexLogger.e("Got error from server: " + error);
			listener.onError();
			return;
		}
		
		try {
			// Each branch reads its required keys with getter methods, which throw JSONException
			// when a key is missing or of the wrong kind. That aborts the whole reply and reaches
			// handleError, so the listener sees onError and none of the partly decoded data.
			if (type == ResponseType.GET_FEED) {
				// get feed
				JSONArray messagesArr = json.getJSONArray("messages");
				
				List<ValvobexFeedMessage> messages = new ArrayList<ValvobexFeedMessage>();
				
				for (int i = 0; i < messagesArr.length(); ++i) {
					// Entries are cast to JSONObject, so the array must hold objects.
					JSONObject messageObj = (JSONObject)messagesArr.get(i);
					
					ValvobexFeedMessage message = parseOneFeed(messageObj);
					
					// parseOneFeed returns null for unsupported content types, so the list ends up
					// holding only text/plain and text/image posts.
					if (message != null) {
						messages.add(message);
					}
				}
				
				// likes is optional in this reply; when it is absent the listener gets an empty
				// list, not null, unlike the UPDATE branch.
				JSONArray likesArr = json.optJSONArray("likes");
				List<ValvobexLikeObject> likes = new ArrayList<ValvobexLikeObject>();

				if (likesArr != null) {
					for (int i = 0; i < likesArr.length(); ++i) {
						JSONObject likeObj = (JSONObject)likesArr.get(i);
						
						ValvobexLikeObject like = parseOneLike(likeObj);
						
						if (like != null) {
							likes.add(like);
						}
					}
				}
				
				listener.gotFeedMessages(messages, likes);
			} else if (type == ResponseType.CREATE_USER) {
				// get user id and notify listener
				listener.onUserCreated(json.getString("userId"));
			} else if (type == ResponseType.GET_APPLICATION_DATA) {
				// A JSON null appData or a missing one reaches the listener as null instead of as
				// an error, since isNull is true in both cases.
				JSONObject appDataObj;
				
				if (json.isNull("appData")) {
					listener.gotApplicationData(null);
				} else {
					appDataObj = json.getJSONObject("appData");

					// The keys from facebookInviteCaption through pushSenderId are required, so a
					// single missing key fails the whole reply with onError. Keys and fields
					// differ in places: showTab fills showPulley, autoHideTab fills autoHidePulley
					// and autoHideTabDuration fills autoHidePulleyDuration.
					ValvobexApplicationData applicationData = new ValvobexApplicationData();
					applicationData.facebookInviteCaption = appDataObj.getString("facebookInviteCaption");
					applicationData.theme = appDataObj.getString("theme");
					applicationData.twitterInviteDescription = appDataObj.getString("twitterInviteDescription");
					applicationData.facebookInviteDescription = appDataObj.getString("facebookInviteDescription");
					applicationData.facebookInvitePicture = appDataObj.getString("facebookInvitePicture");
					applicationData.mailInviteSubject = appDataObj.getString("mailInviteSubject");
					applicationData.mailInviteText = appDataObj.getString("mailInviteText");
					applicationData.facebookInviteTitleLink = appDataObj.getString("facebookInviteTitleLink");
					applicationData.facebookInviteTitle = appDataObj.getString("facebookInviteTitle");
					applicationData.facebookAppId = appDataObj.getString("facebookAppId");
					applicationData.twitterInviteLink = appDataObj.getString("twitterInviteLink");
					applicationData.appName = appDataObj.getString("appName");
					applicationData.smsText = appDataObj.getString("smsText");
					applicationData.rateUrl = appDataObj.getString("rateUrl");
					applicationData.twitterAppAccount = appDataObj.getString("twitterAppAccount");
					applicationData.actionOnIncomingMessage = appDataObj.getInt("actionOnIncomingMessage");
					applicationData.showPulley = appDataObj.getBoolean("showTab");
					applicationData.autoHidePulley = appDataObj.getBoolean("autoHideTab");
					applicationData.autoHidePulleyDuration = appDataObj.getDouble("autoHideTabDuration");
					applicationData.welcomePopupMode = appDataObj.getInt("welcomePopupMode");
					// welcomePopupType is the only optional key in this block and defaults to 0.
					applicationData.welcomePopupType = appDataObj.optInt("welcomePopupType", 0);
					applicationData.welcomePopupDuration = appDataObj.getDouble("welcomePopupDuration");
					applicationData.welcomePopupDelay = appDataObj.getDouble("welcomePopupDelay");
					applicationData.panelColorType = appDataObj.getInt("panelColorType");
					applicationData.changeNumber = appDataObj.getInt("changeNumber");
					applicationData.displayTestUsers = appDataObj.getBoolean("displayTestUsers");
					applicationData.displayAge = appDataObj.getBoolean("displayAge");
					applicationData.disableValvobex = appDataObj.getBoolean("disableValvobex");
					applicationData.showPanel = appDataObj.getBoolean("showPanel");
					applicationData.pushSenderId = appDataObj.getString("pushSenderId");
					
					// features is required. Non-custom features are kept only when their id is
					// feed, inbox, apps, feedback, invite, blog or radar, while every custom
					// feature is kept; a non-custom feature with id chat, for example, is dropped.
					JSONArray featuresArr = appDataObj.getJSONArray("features");
					
					for (int i = 0; i < featuresArr.length(); ++i) {
						JSONObject featureObj = (JSONObject)featuresArr.get(i);

						// For a non-custom feature the id must be non-null, because equals is
						// called on it directly.
						ValvobexApplicationData.ValvobexFeature feature = ValvobexApplicationData.ValvobexFeature.parseOneFeature(featureObj);
						if (!feature.custom) {
							if (feature.id.equals("feed") ||
								feature.id.equals("inbox") ||
								feature.id.equals("apps") || 
								feature.id.equals("feedback") ||
								feature.id.equals("invite") ||
								feature.id.equals("blog") ||
								feature.id.equals("radar")) {
								applicationData.enabledFeatures.add(feature);
							}
						} else {
							applicationData.enabledFeatures.add(feature);
						}
					}
					
					// The six enable flags are required, while every key read after them is
					// optional, with the default given in each call.
					applicationData.enableFacebook = appDataObj.getBoolean("enableFacebook");
					applicationData.enableTwitter = appDataObj.getBoolean("enableTwitter");
					applicationData.enableInviteFacebook = appDataObj.getBoolean("enableInviteFacebook");
					applicationData.enableInviteTwitter = appDataObj.getBoolean("enableInviteTwitter");
					applicationData.enableInviteEmail = appDataObj.getBoolean("enableInviteEmail");
					applicationData.enableInviteSms = appDataObj.getBoolean("enableInviteSms");
					applicationData.opensRight = appDataObj.optBoolean("opensRight", true);
					
					applicationData.showPoweredBy = appDataObj.optBoolean("showPoweredBy", true);
					
					// Only K selects kilometres; M, which is also used for a missing key, and any
					// other value select miles.
					String distanceUnitsStr = appDataObj.optString("distanceUnits", "M");
					if (distanceUnitsStr.equals("K")) {
						applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.KM;
					} else {
						applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.MILES;
					}
					
					applicationData.opensRight = appDataObj.optBoolean("opensRight", true);
					
					// A null or missing leadingColor becomes -1. Any other value goes through
					// optLong, which also yields 0 for a value it cannot read as a number.
					Long leadingColor = appDataObj.isNull("leadingColor") ? null : appDataObj.optLong("leadingColor");		
					if (leadingColor == null) {
						applicationData.leadingColor = -1L;
					} else {
						applicationData.leadingColor = leadingColor;
					}
									
					applicationData.appImage = appDataObj.optString("appImage");
					
					// maxMessagesPerUpdate defaults to 10, and the autoPost, rate-us and share
					// flags below default to true when absent.
					applicationData.maxMessagesPerUpdate = appDataObj.optInt("maxMessagesPerUpdate", 10);

					applicationData.autoPostJoined = appDataObj.optBoolean("autoPostJoined", true);
					applicationData.autoPostFollow = appDataObj.optBoolean("autoPostFollow", true);
										
					applicationData.enableRateUs = appDataObj.optBoolean("enableRateUs", true);
					applicationData.enableShareFacebook = appDataObj.optBoolean("enableShareFacebook", true);					
					applicationData.enableShareTwitter = appDataObj.optBoolean("enableShareTwitter", true);
					

					// Both vendor codes default to 0 when absent; getApps later sends appVendor as
					// its vendor parameter.
					applicationData.appVendor = appDataObj.optInt("androidAppVendor");
					applicationData.bannerVendor = appDataObj.optInt("androidBannerVendor");

					// Kiip
					applicationData.kiipEnabled = appDataObj.optBoolean("kiipEnabled", false);			
					// kiipData is required whenever kiipEnabled is true, so a reply with the flag
					// but no object fails entirely; its five flags default to false.
					if (applicationData.kiipEnabled) {
						applicationData.kiipData = new ValvobexApplicationData.ValvobexKiipData();
						JSONObject kiipObj = appDataObj.getJSONObject("kiipData");
						applicationData.kiipData.feedback = kiipObj.optBoolean("feedback", false);
						applicationData.kiipData.like = kiipObj.optBoolean("like", false);
						applicationData.kiipData.connect = kiipObj.optBoolean("connect", false);
						applicationData.kiipData.follow = kiipObj.optBoolean("follow", false);
						applicationData.kiipData.rate = kiipObj.optBoolean("rate", false);
					}
                    
					// bannerEnabled is set only when bannerData is present; otherwise the field
					// keeps the value the new ValvobexApplicationData starts with. Missing banner
					// fields take the defaults 1000, 8, 7, false, 3 and 1 in the order they are
					// read.
					JSONObject bannerObj = appDataObj.optJSONObject("bannerData");
                    if (bannerObj != null) {
                    	applicationData.bannerEnabled = true;
                    	applicationData.bannerData = new ValvobexApplicationData.ValvobexBannerData();
                    	applicationData.bannerData.showInterval = (float) bannerObj.optDouble("showInterval", 1000);
                    	applicationData.bannerData.changeInterval = (float) bannerObj.optDouble("changeInterval", 8);
                    	applicationData.bannerData.closeInterval = (float) bannerObj.optDouble("closeInterval", 7);
                    	applicationData.bannerData.entry = bannerObj.optBoolean("entry", false);
                    	applicationData.bannerData.entryInterval = (float) bannerObj.optDouble("entryInterval", 3);
                    	applicationData.bannerData.position = bannerObj.optInt("position", 1);
                    }

                    applicationData.overrideStrings = appDataObj.optBoolean("overrideStrings", false);

					listener.gotApplicationData(applicationData);
				}
			} else if (type == ResponseType.GET_ONE_FEED) {
				// feed is required. The decoded message may be null when its content type is not
				// supported, and that null is passed on to the listener.
				JSONObject messageObj = json.getJSONObject("feed");
				
				listener.gotOneFeed(parseOneFeed(messageObj));
			} else if (type == ResponseType.GET_LIKES) {
				// The whole reply object is decoded as one like record, so its users, object and
				// counts sit at the top level of the reply.
				listener.gotLikes(parseOneLike(json));
			} else if (type == ResponseType.GET_USERS) {
				// users is required. parseUser returns null only when appId or userId come back
				// null, and those entries are skipped.
				JSONArray usersArr = json.getJSONArray("users");
				
				List<ValvobexUser> users = new ArrayList<ValvobexUser>();
				
				for (int i = 0; i < usersArr.length(); ++i) {
					JSONObject userObj = (JSONObject)usersArr.get(i);
					
					ValvobexUser user = parseUser(userObj);
					if (user != null) {
						users.add(user);
					}
				}
				
				listener.gotUsers(users);
			} else if (type == ResponseType.GET_APPS) {
				// apps is required, and every entry needs the keys parseAppAd reads with getters.
				JSONArray appsArr = json.getJSONArray("apps");
				
				List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
				
				for (int i = 0; i < appsArr.length(); ++i) {
					JSONObject appAdObj = (JSONObject)appsArr.get(i);
					
					ValvobexAppAd appAd = parseAppAd(appAdObj);
					if (appAd != null) {
						appAds.add(appAd);
					}
				}
				
				listener.gotAppAds(appAds);
			} else if (type == ResponseType.GET_APPS_1) {
				// When validResponse is false or missing, no listener method is called at all,
				// neither gotAppAds nor onError.
				boolean valid = json.optBoolean("validResponse", false);
				if (valid) {
					JSONArray appsArr = json.getJSONArray("adsDetails");
					
					List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
					
					for (int i = 0; i < appsArr.length(); ++i) {
						JSONObject appAdObj = (JSONObject)appsArr.get(i);
						
						ValvobexAppAd appAd = parseAppAd1(appAdObj);
						if (appAd != null) {
							appAds.add(appAd);
						}
					}
					
					listener.gotAppAds(appAds);
				}
			} else if (type == ResponseType.GET_USER) {
				// serverTime is optional; when present it must match the shared date pattern or
				// the reply ends in onError.
				String serverTimeStr = json.optString("serverTime");
				Date serverTime = null;
				
				if (serverTimeStr != null && !serverTimeStr.equals("")) {
					serverTime = simpleDateFormat.parse(serverTimeStr);
				}
				JSONObject userObj = json.getJSONObject("user");
				ValvobexUser user = parseUser(userObj);
				// Which overload runs depends on whether a time was found, so a listener must
				// handle both gotUser forms.
				if (serverTime == null) {
					listener.gotUser(user);
				} else {
					listener.gotUser(user, serverTime);
				}
			} else if (type == ResponseType.NONE) {
				// NONE replies carry no data, so any reply without an error field counts as
				// success here.
				if (listener != null) {
					listener.onDone();
				}
			} else if (type == ResponseType.GET_CHATS) {
				JSONArray chatsArr = json.getJSONArray("chats");
				
				List<ValvobexChat> chats = new ArrayList<ValvobexChat>();
				
				for (int i = 0; i < chatsArr.length(); ++i) {
					JSONObject chatObj = (JSONObject)chatsArr.get(i);
					
					ValvobexChat chat = parseOneChat(chatObj);
					if (chat != null) {
						// A chat whose messages were all rejected by parseOneMessage, or that had
						// none to begin with, is left out of the inbox list.
						if (chat.messages.size() == 0) {
							continue;
						}
						
						chats.add(chat);
					}
				}
				
				listener.gotChats(chats);
			} else if (type == ResponseType.GET_TOPICS) {
				// parseOneTopic never returns null, so every entry of the topics array is added.
				int changeNumber = json.getInt("changeNumber");
				
				JSONArray topicsArr = json.getJSONArray("topics");
				
				List<ValvobexTopic> topics = new ArrayList<ValvobexTopic>();
				
				for (int i = 0; i < topicsArr.length(); ++i) {
					JSONObject topicObj = (JSONObject)topicsArr.get(i);
					
					ValvobexTopic topic = parseOneTopic(topicObj);
					topics.add(topic);
				}
				
				listener.gotTopics(changeNumber, topics);
			} else if (type == ResponseType.GET_CHAT) {
				// chat is required. A chat with no accepted messages is still passed on here,
				// unlike in the inbox list.
				JSONObject chatObj = json.getJSONObject("chat");
				
				listener.gotChat(parseOneChat(chatObj));
			} else if (type == ResponseType.GET_TOPIC) {
				JSONObject topicObj = json.getJSONObject("topic");
				
				listener.gotTopic(parseOneTopic(topicObj));
			} else if (type == ResponseType.UPDATE) {
				// optInt yields 0 when numFollowers is absent, so the boxed value passed on is
				// never null.
				Integer nFollowers = json.optInt("numFollowers");
				
				// messages
				JSONArray messagesArr = json.optJSONArray("messages");
				
				// Each section follows one rule: a missing array leaves its list null and its
				// maximum change number at -1, while a present but empty array gives an empty list
				// and still -1. The null lets the listener tell whether the server sent a section
				// at all.
				List<ValvobexMessage> messages = null;
				
				// update change numbers
				int maxMessagesChangeNumber = -1;
				
				if (messagesArr != null) {
					messages = new ArrayList<ValvobexMessage>();
					for (int i = 0; i < messagesArr.length(); ++i) {
						JSONObject messageObj = (JSONObject)messagesArr.get(i);
							
						ValvobexMessage message = parseOneMessage(messageObj);
						if (message != null) {
							// The chat change number is the highest messageId, which
							// parseOneMessage fills from each message's changeNumber key; messages
							// with 5, 9 and 7 report 9, whatever their order.
							if (maxMessagesChangeNumber < message.messageId) {
								maxMessagesChangeNumber = message.messageId;
							}
							
							messages.add(message);
						}
					}
				}
				
				// feed
				
				JSONArray feedArr = json.optJSONArray("feed2");
				
				List<ValvobexFeedMessage> feedMessages = null;
				
				// update change numbers
				int maxFeedChangeNumber = -1;
				
				if (feedArr != null) {
					feedMessages = new ArrayList<ValvobexFeedMessage>();
					for (int i = 0; i < feedArr.length(); ++i) {
						JSONObject messageObj = (JSONObject)feedArr.get(i);
							
						ValvobexFeedMessage message = parseOneFeed(messageObj);
						if (message != null) {
							// The feed change number is the highest resendId, which parseOneFeed
							// takes from each entry's id key.
							if (maxFeedChangeNumber < message.resendId) {
								maxFeedChangeNumber = message.resendId;
							}
							
							feedMessages.add(message);
						}
					}
				}
				
				// likes
				
				JSONArray likesArr = json.optJSONArray("likes");
				
				List<ValvobexLikeObject> likes = null;
				
				// update change numbers
				int maxLikesChangeNumber = -1;
				
				if (likesArr != null) {
					likes = new ArrayList<ValvobexLikeObject>();
					for (int i = 0; i < likesArr.length(); ++i) {
						JSONObject likeObj = (JSONObject)likesArr.get(i);
							
						ValvobexLikeObject like = parseOneLike(likeObj);
						if (like != null) {
							// Likes report the highest of their own changeNumber fields.
							if (maxLikesChangeNumber < like.changeNumber) {
								maxLikesChangeNumber = like.changeNumber;
							}
							
							likes.add(like);
						}
					}
				}
				
				// topics is an object wrapping changeNumber and a topics array. A missing
				// changeNumber inside it gives 0, while a missing wrapper gives -1.
				JSONObject topicsObj = json.optJSONObject("topics");
				List<ValvobexTopic> topics = null;
				
				int topicsChangeNumber = -1;
				if (topicsObj != null) {
					topicsChangeNumber = topicsObj.optInt("changeNumber");
					
					JSONArray topicsArr = topicsObj.optJSONArray("topics");				
					if (topicsArr != null) {
						topics = new ArrayList<ValvobexTopic>();
						
						for (int i = 0; i < topicsArr.length(); ++i) {
							JSONObject topicObj = (JSONObject)topicsArr.get(i);
							ValvobexTopic topic = parseOneTopic(topicObj);
							if (topic != null) {
								topics.add(topic);
							}
						}
					}					
				}
				
				// The single topic is nested twice, as topic inside topic. Its change number comes
				// from the decoded topic, which is -1 when the inner object has none.
				JSONObject topicUpdateObj = json.optJSONObject("topic");
				
				ValvobexTopic topic = null;
				int topicChangeNumber = -1;
				if (topicUpdateObj != null) {
					JSONObject topicObj = topicUpdateObj.optJSONObject("topic");
					if (topicObj != null) {
						topic = parseOneTopic(topicObj);
						topicChangeNumber = topic.changeNumber;
					}
				}
				
				// All eleven values go out in one call even when every section is absent; the
				// lists and topic are then null, each change number is -1 and nFollowers is 0.
				listener.gotUpdate(messages, maxMessagesChangeNumber, feedMessages, maxFeedChangeNumber, likes, maxLikesChangeNumber, topics, topicsChangeNumber, topic, topicChangeNumber, nFollowers);
			}
		} catch (JSONException e) {
			// Both kinds of parse failure go through handleError, so the listener gets the same
			// onError it would for any other failed request.
			ValvobexLogger.e("Cannot parse response");
			handleError(jsonFetcher, e);
		} catch (ParseException e) {
			ValvobexLogger.e("Cannot parse response (time)");
			handleError(jsonFetcher, e);
		}
	}

	/**
	 * Reads only optional keys, so an empty object still yields a like with default values. appId
	 * is set to the current app's id and is never read from the reply.
	 */
	private ValvobexLikeObject parseOneLike(JSONObject likeObj) throws ParseException, JSONException {
		ValvobexLikeObject like = new ValvobexLikeObject();
		
		like.appId = ValvobexPreferences.appId;
				
		JSONArray usersArr = likeObj.optJSONArray("users");
		if (usersArr != null) {
			// The users list is created only when the array has entries; with an empty array the
			// field keeps the value the new like starts with.
			if (usersArr.length() > 0) {
				like.users = new ArrayList<ValvobexUser>();
			}

			for (int j = 0; j < usersArr.length(); ++j) {
				JSONObject userObj = (JSONObject)usersArr.get(j);
				
				ValvobexUser user = parseUser(userObj);
				
				like.users.add(user);
			}
		}
		
		JSONObject feedMessageObj = likeObj.optJSONObject("feedMessage");		
		if (feedMessageObj != null) {
			// The embedded post may decode to null when its content type is not accepted.
			like.feedMessage = parseOneFeed(feedMessageObj);
		}
		
		JSONObject topicObj = likeObj.optJSONObject("topic");
		if (topicObj != null) {
			like.topic = parseOneTopic(topicObj);
		}
				
		like.data = likeObj.optString("object");
		like.description = likeObj.optString("desc");

		// An unrecognised or missing type string leaves like.type at the value the new like starts
		// with.
		String typeStr = likeObj.optString("type");
		if (typeStr != null) {
			if (typeStr.equals("VIDEO")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.VIDEO;
			} else if (typeStr.equals("IMAGE")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.IMAGE;
			} else if (typeStr.equals("OTHER")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.OTHER;
			} else if (typeStr.equals("POST")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.POST;
			} else if (typeStr.equals("TOPIC")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.TOPIC;
			} else if (typeStr.equals("COMMENT")) {
				like.type = ValvobexLikeButton.ValvobexLikeObjectType.COMMENT;
			}
		}
				
		// An empty time is skipped, but any other text must match the date pattern or the whole
		// reply fails.
		String timeStr = likeObj.optString("time");
		if (timeStr != null && !timeStr.equals("")) {
			like.time = simpleDateFormat.parse(timeStr);
		}
		
		// The counts default to 0 and isLike to false when absent.
		like.changeNumber = likeObj.optInt("changeNumber");
		like.objectId = likeObj.optInt("objectId");
		like.numLikes = likeObj.optInt("numLikes");
		like.isLike = likeObj.optBoolean("isLike");
		
		return like;
	}

	/**
	 * Decodes an app entry from the Valvobex server, marked as vendor 0. id, name, icon, price,
	 * isFree and rating are required.
	 */
	private ValvobexAppAd parseAppAd(JSONObject appAdObj) throws ParseException, JSONException {
		ValvobexAppAd appAd = new ValvobexAppAd();
		
		appAd.vendor = 0;
		
		appAd.id = appAdObj.getInt("id");
		appAd.name = appAdObj.getString("name");
		appAd.icon = appAdObj.getString("icon");
		appAd.price = appAdObj.getString("price");
		appAd.isFree = appAdObj.getBoolean("isFree");
		// category, developer and url are optional and come back as empty strings when absent.
		appAd.category = appAdObj.optString("category");
		appAd.developer = appAdObj.optString("developer");
		appAd.rating = (float) appAdObj.getDouble("rating");
		appAd.url = appAdObj.optString("url");
		
		return appAd;
	}
	
	/**
	 * Decodes one ad-exchange entry as vendor 1, mapping imageUrl to icon, title to name, clickUrl
	 * to url and trackingUrl to impressUrl. Every key is optional, and the text null sent for a
	 * value is turned back into a Java null for name, developer, category, price and description.
	 */
	private ValvobexAppAd parseAppAd1(JSONObject appAdObj) throws ParseException, JSONException {
		ValvobexAppAd appAd = new ValvobexAppAd();
		
		appAd.vendor = 1;
		
		appAd.icon = appAdObj.optString("imageUrl");
		appAd.name = appAdObj.optString("title");
		if (appAd.name != null && appAd.name.equals("null")) {
			appAd.name = null;
		}
		
		appAd.rating = (float) appAdObj.optDouble("rating", 0);
		// installs is read from its first space-separated word with commas removed, so 10,000 -
		// 50,000 gives 10000. Text such as 500+ or an empty value fails parseInt and leaves
		// installs unchanged.
		String installs = appAdObj.optString("installs");
		if (installs != null) {
			String[] parts = installs.split(" ");
			if (parts.length > 0) {
				String numberStr = parts[0].replace(",", "");
				
				try {
					appAd.installs = Integer.parseInt(numberStr);
				} catch (Throwable th) {
					// Unparsable install count is ignored
				}
			}
		}
		
		appAd.developer = appAdObj.optString("developer");
		if (appAd.developer != null && appAd.developer.equals("null")) {
			appAd.developer = null;
		}
		
		appAd.category = appAdObj.optString("category");
		if (appAd.category != null && appAd.category.equals("null")) {
			appAd.category = null;
		}
		
		appAd.price = appAdObj.optString("price", null);
		if (appAd.price != null && appAd.price.equals("null")) {
			appAd.price = null;
		}
		
		// A missing or null price marks the ad free, and so does a price that parses to zero such
		// as 0.00. A price of 1.99, or one that does not parse as a number such as an amount with
		// a currency sign, leaves isFree as the new object had it.
		if (appAd.price == null) {
			appAd.isFree = true;
		}
		
		try {
			if (appAd.price != null && !appAd.price.equals("")) {
				Double priceNumber = Double.parseDouble(appAd.price);
				if (priceNumber.doubleValue() == 0) {
					appAd.isFree = true;
				}
			}
		} catch (Throwable th) {
			// Unparsable price is ignored
		}
		
		appAd.description = appAdObj.optString("description");
		if (appAd.description != null && appAd.description.equals("null")) {
			appAd.description = null;
		}
		
		// url and impressUrl become empty strings, not null, when absent.
		appAd.url = appAdObj.optString("clickUrl");
		appAd.impressUrl = appAdObj.optString("trackingUrl");
		
		return appAd;
	}	
		
	/**
	 * Returns null for content types other than text/plain and text/image; the callers that build
	 * lists skip those entries.
	 */
	private ValvobexFeedMessage parseOneFeed(JSONObject messageObj) throws ParseException, JSONException {
		ValvobexFeedMessage message = new ValvobexFeedMessage();
    	
		// sender and message are required. All users, including resenders and the reply target,
		// are parsed before the content type check, so they pass through ValvobexUserRepository
		// even when the message itself is then dropped.
		JSONObject senderObj = messageObj.getJSONObject("sender");
		message.sender = parseUser(senderObj);

		JSONObject otherUserObj = messageObj.optJSONObject("otherUser");
		if (otherUserObj != null) {
			message.otherUser = parseUser(otherUserObj);
		}
		
		JSONArray resendersArr = messageObj.optJSONArray("resenders");
		if (resendersArr != null) {
			// The resenders list is created only for a non-empty array.
			if (resendersArr.length() > 0) {
				message.resenders = new ArrayList<ValvobexUser>();
			}
						
			for (int j = 0; j < resendersArr.length(); ++j) {
				JSONObject resenderObj = (JSONObject)resendersArr.get(j);
				
				ValvobexUser resender = parseUser(resenderObj);
				
				message.resenders.add(resender);
			}
		}

		JSONObject replyToUserObj = messageObj.optJSONObject("replyToUser");
		if (replyToUserObj != null) {
			message.replyToUser = parseUser(replyToUserObj);
		}
		
		message.externalLink = messageObj.optString("url");
		
		message.message = messageObj.getString("message");
		
		// A missing contentType and the text null both mean text/plain.
		message.contentType = messageObj.optString("contentType", null);
		if (message.contentType == null || message.contentType.equals("null")) {
			message.contentType = "text/plain";
		}
		
		if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image")) {
			message = null;
		} else {
			message.messageType = messageObj.optInt("messageType");
			message.descImageUrl = messageObj.optString("descImageUrl");
			message.descText = messageObj.optString("descText");
			message.descSubText = messageObj.optString("descSubText");
			message.actionVerb = messageObj.optString("actionVerb");
			message.actionId = messageObj.optString("actionId");

			message.topicId = messageObj.optInt("topicId");
			message.topicTitle = messageObj.optString("topicTitle");
			
			message.numLikes = messageObj.optInt("numLikes");
			message.replyTo = messageObj.optInt("replyTo");

			// The id key becomes resendId, which the UPDATE branch uses as the feed change number;
			// originalId is read from its own key.
			message.resendId = messageObj.optInt("id");
			message.resends = messageObj.optInt("resends");
			message.originalId = messageObj.optInt("originalId");

			String time = messageObj.optString("time");
			
			// Empty time strings are skipped, while any other value must match the shared date
			// pattern or the whole reply fails.
			if (time != null && !time.equals("")) {
				message.time = simpleDateFormat.parse(time);
			}
			
			String resendTime = messageObj.optString("resendTime");
			if (resendTime != null && !resendTime.equals("")) {
				message.resendTime = simpleDateFormat.parse(resendTime);
			}
		}
		
		return message;
	}

	/**
	 * user and messages are required. Messages rejected by parseOneMessage are left out, so a chat
	 * may end up with none.
	 */
	private ValvobexChat parseOneChat(JSONObject chatObj) throws ParseException, JSONException {
		JSONObject userObj = chatObj.getJSONObject("user");
		
		ValvobexChat chat = new ValvobexChat();
		chat.user = parseUser(userObj);
		chat.isSystem = chatObj.optBoolean("isSystem");
		
		JSONArray messagesArr = chatObj.getJSONArray("messages");
		
		for (int i = 0; i < messagesArr.length(); ++i) {
			JSONObject messageObj = (JSONObject)messagesArr.get(i);
			
			ValvobexMessage message = parseOneMessage(messageObj);
			if (message != null) {
				chat.messages.add(message);
			}
		}
		
		return chat;
	}
	
	/**
	 * Returns null when the comment has no user object, and parseOneTopic skips such comments.
	 */
	private ValvobexTopic.Comment parseOneComment(JSONObject commentObj) throws JSONException, ParseException {
		ValvobexTopic.Comment comment = new ValvobexTopic.Comment();
		
		JSONObject userObj = commentObj.optJSONObject("user");
		
		if (userObj == null) {
			comment = null;
		} else {
			comment.user = parseUser(userObj);
			comment.text = commentObj.optString("text", null);
			if (comment.text == null || comment.text.equals("null")) {
				comment.text = null;
			}
			
			String time = commentObj.optString("time");
			if (time != null && !time.equals("")) {
				comment.time = simpleDateFormat.parse(time);
			}
			
			// id and nLikes default to 0 when absent.
			comment.id = commentObj.optInt("id", 0);
			comment.nLikes = commentObj.optInt("nLikes", 0);
		}
		
		return comment;
	}
	
	/**
	 * Never returns null and accepts an object with no keys. changeNumber defaults to -1, so the
	 * UPDATE branch reports -1 when a topic carries none; unlike feed messages, any contentType is
	 * accepted, with text/plain as the default.
	 */
	private ValvobexTopic parseOneTopic(JSONObject topicObj) throws ParseException, JSONException {
		ValvobexTopic topic = new ValvobexTopic();
		
		topic.id = topicObj.optInt("id");
		topic.nComments = topicObj.optInt("nComments", 0);
		topic.nLikes = topicObj.optInt("nLikes", 0);
		topic.removed = topicObj.optBoolean("removed", false);
		topic.changeNumber = topicObj.optInt("changeNumber", -1);
		
		JSONObject userObj = topicObj.optJSONObject("user");
		if (userObj != null) {
			topic.user = parseUser(userObj);
		}

		topic.text = topicObj.optString("text", null);
		if (topic.text == null || topic.text.equals("null")) {
			topic.text = null;
		}

		String time = topicObj.optString("time");
		if (time != null && !time.equals("")) {
			topic.time = simpleDateFormat.parse(time);
		}
		
		topic.title = topicObj.optString("title", null);
		if (topic.title == null || topic.title.equals("null")) {
			topic.title = null;
		}
		
		topic.photoUrl = topicObj.optString("photoUrl", null);
		if (topic.photoUrl == null || topic.photoUrl.equals("null")) {
			topic.photoUrl = null;
		}
		
		topic.contentType = topicObj.optString("contentType", null);
		if (topic.contentType == null || topic.contentType.equals("null")) {
			topic.contentType = "text/plain";
		}
				
        // comments is optional, and comments without a user object are dropped.
        JSONArray commentsArr = topicObj.optJSONArray("comments");
        if (commentsArr != null) {
        	for (int i = 0; i < commentsArr.length(); ++i) {
        		JSONObject commentObj = (JSONObject)commentsArr.get(i);
        		
        		ValvobexTopic.Comment comment = parseOneComment(commentObj);
        		if (comment != null) {
        			topic.comments.add(comment);
        		}
        	}
        }
		
		return topic;
	}
	
	/**
	 * Accepts four content types, text/plain, text/image, text/html and text/link, and returns
	 * null for any other; sender and message are required.
	 */
	private ValvobexMessage parseOneMessage(JSONObject messageObj) throws JSONException, ParseException {
		ValvobexMessage message = new ValvobexMessage();
		
		message.sender = parseUser(messageObj.getJSONObject("sender"));
		message.message = messageObj.getString("message");
		
		message.contentType = messageObj.optString("contentType", null);
		if (message.contentType == null || message.contentType.equals("null")) {
			message.contentType = "text/plain";
		}
		
		if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image") && !message.contentType.equals("text/html") && !message.contentType.equals("text/link")) {
			message = null;
		} else {
			// The changeNumber key becomes messageId, and the UPDATE branch takes the maximum of
			// these values.
			message.messageId = messageObj.optInt("changeNumber");
			message.messageType = messageObj.optInt("messageType");
			message.isSystem = messageObj.optBoolean("isSystem");
			message.messageName = messageObj.optString("messageName", null);
			message.extraData = messageObj.optString("extraData", null);
			// A system message is dropped when it has neither extraData nor a real message text,
			// where the text null counts as missing; a system message with extraData is kept even
			// without text.
			if (message.isSystem && message.extraData == null && (message.message == null || message.message.equals("null"))) {
				message = null;
			} else {
				String time = messageObj.optString("time");
				if (time != null && !time.equals("")) {
					message.time = simpleDateFormat.parse(time);
				}
			}
		}
		
		return message;
	}

	/**
	 * appId and userId are required keys, and a missing one throws JSONException out of whichever
	 * parser called this method.
	 */
	private ValvobexUser parseUser(JSONObject userObj) throws JSONException {
		ValvobexUser user = null;
		
		String appId = userObj.getString("appId");
		String userId = userObj.getString("userId");
		
		if (appId == null || userId == null) {
			ValvobexLogger.e("Valvobex - parse user failed. appId or userId is null");
		} else {
			boolean isIdentifier = userObj.optBoolean("isIdentifier", false);
			
			// User objects with "isIdentifier" set carry IDs only (no data).
			// An already known user is returned as is.
			if ( isIdentifier ) {
				user = ValvobexUserRepository.instance.getUser(appId, userId);
				if (user != null) {
					return user;
				}
				// For an identifier not yet in the repository, execution falls through and fills
				// the new entry from this object like a full user.
				ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
			}
			
			// getOrCreate - if not there will create an empty object (allows for future parsing)
			user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
			
			// Every field below is overwritten on each parse. A key missing from this object
			// writes an empty string, 0, or NaN for the float fields, replacing whatever an
			// earlier parse stored.
			user.appId = appId;
			user.userId = userId;
			user.firstName = userObj.optString("firstName");
			user.lastName = userObj.optString("lastName");
			user.photoUrl = userObj.optString("photoUrl");
			user.email = userObj.optString("email");
			
			user.city= userObj.optString("city");
			user.state = userObj.optString("state");
			user.country = userObj.optString("country");
			user.zipcode = userObj.optString("zipcode");
			
			user.numFollowers = userObj.optInt("followers");
			user.numFollowing = userObj.optInt("following");
			user.numFeeds = userObj.optInt("feeds");
			
			user.customString1 = userObj.optString("customString1");
			user.customString2 = userObj.optString("customString2");
			user.customString3 = userObj.optString("customString3");
			
			user.facebookId = userObj.optLong("facebookId");
			user.twitterId = userObj.optLong("twitterId");
			
			user.customFloat1 = userObj.optDouble("customFloat1");
			user.customFloat2 = userObj.optDouble("customFloat2");
			user.customFloat3 = userObj.optDouble("customFloat3");
			
			user.age = userObj.optInt("age");
			user.gender = userObj.optString("gender");
			
			user.data = userObj.optString("data");
			
			// location is optional, but when present its longitude and latitude are required and a
			// missing distance gives NaN. When location is absent, user.location is left as it
			// was.
			JSONObject locationObj = userObj.optJSONObject("location");
			if (locationObj != null) {
				user.location = new ValvobexLocation();
				user.location.longitude = locationObj.getDouble("longitude");
				user.location.latitude = locationObj.getDouble("latitude");
				user.location.distance = locationObj.optDouble("distance");
			}

			user.isReported = userObj.optBoolean("isReported");
			user.isBlocked = userObj.optBoolean("isBlocked");
			user.isFavorite = userObj.optBoolean("isFavorite");
		}
		
		return user;
	}
	
	/*
	 * Error handling
	 */

	@Override
	public void handleNetworkWarning(ValvobexJsonFetcher jsonFetcher) {
		// Forwarded straight to the listener without changing any state on this instance.
		if (listener != null) {
			listener.onNetworkWarning();
		}
	}	
	
	/**
	 * Also reached from handleResponse for replies that cannot be parsed. The exception is neither
	 * passed on nor logged, so the listener only learns that the request failed.
	 */
	@Override
	public void handleError(ValvobexJsonFetcher jsonFetcher, Exception e) {
		ValvobexLogger.e("Error fetching");
		if (listener != null) {
			listener.onError();
		}
	}
}
