/*
 * Loads the user's identity, account tokens, counters and server-supplied application settings
 * from Android SharedPreferences into one shared instance, and saves them back. read must run
 * first: it keeps the SharedPreferences handle and builds fresh user, userInfo and applicationData
 * objects, which write, isConnectedToFacebook and isConnectedToTwitter then use. read also
 * converts older stored forms, an int facebookId and an "enabledFeatures" string, into the current
 * ones. write saves the loaded values under the same keys in one commit, and in-memory changes
 * reach storage only through it.
 */
package com.valvobex.general;

import android.content.SharedPreferences;

import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexUser;
import com.valvobex.utils.ValvobexLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexPreferences {
	/**
	 * Set by read and reused by write, so write throws NullPointerException if read has never run.
	 */
	public SharedPreferences sharedPreferences;
		
	/**
	 * Created eagerly with empty fields; user, userInfo and applicationData stay null until read
	 * is called, so the static connection checks return false before then.
	 */
	public static ValvobexPreferences instance = new ValvobexPreferences();
	
	public ValvobexUser user;
	public ValvobexUserInfo userInfo;
	public ValvobexApplicationData applicationData;
	public boolean welcomeDisplayed;
	public long timeDiff = 0;
	public boolean hasLocationPermissions = false;
	/**
	 * appId and packageName are static and are neither loaded nor saved by read or write; they
	 * hold only what other code assigns.
	 */
	public static String appId = null;
	public static String packageName;
	public boolean shareActivities = false;
	public boolean everLoggedIn = false;
	public boolean everDisplayedValvobex = false;
	public boolean dontShowRadarOverlay = false;

	private ValvobexPreferences() {
		
	}
	
	/**
	 * Replaces user, userInfo and applicationData with new objects on every call, so references
	 * taken earlier keep the old values. Missing keys fall back to the literal defaults given
	 * here; on a fresh install, for example, shareActivities comes out true while everLoggedIn
	 * comes out false.
	 */
	public void read(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		
		welcomeDisplayed = sharedPreferences.getBoolean("welcomeDisplayed", false);
		shareActivities = sharedPreferences.getBoolean("shareActivities", true);
		everLoggedIn = sharedPreferences.getBoolean("everLoggedIn", false);
		everDisplayedValvobex = sharedPreferences.getBoolean("everDisplayedValvobex", false);
		dontShowRadarOverlay = sharedPreferences.getBoolean("dontShowRadarOverlay", false);
		
		user = new ValvobexUser();
		userInfo = new ValvobexUserInfo();
		
		// A missing userId stays null, and write stores that null back, which removes the key.
		userInfo.userId = sharedPreferences.getString("userId", null);
		userInfo.messagesChangeNumber = sharedPreferences.getInt("messagesChangeNumber", 0);
		
		// getLong fails when the stored value is an int, and the catch then reads it with getInt.
		// The widened value is stored as a long only when write later runs, so until then the int
		// stays in storage and every read takes the catch path.
		try {
			user.facebookId = sharedPreferences.getLong("facebookId", 0);
		} catch (Throwable e) {
			// problem reading the preference...potentially this worked before, and now the preference is stored as long
			// so let's try to read as int and put back as long, if it was int
			int oldFacebookId = sharedPreferences.getInt("facebookId", 0);
			user.facebookId = (long) oldFacebookId;
		}
		
		user.twitterId = sharedPreferences.getLong("twitterId", 0);
		user.firstName = sharedPreferences.getString("firstName", "");
		user.lastName = sharedPreferences.getString("lastName", "");
		user.photoUrl = sharedPreferences.getString("photoUrl", null);
		user.city = sharedPreferences.getString("city", null);
		user.state = sharedPreferences.getString("state", null);
		user.country = sharedPreferences.getString("country", null);
		user.gender = sharedPreferences.getString("gender", null);
		user.numFollowers = sharedPreferences.getInt("numFollowers", 0);
		user.numFollowing = sharedPreferences.getInt("numFollowing", 0);
		user.numFeeds = sharedPreferences.getInt("numFeeds", 0);
		userInfo.facebookFirstName = sharedPreferences.getString("facebookFirstName", null);
		userInfo.facebookLastName = sharedPreferences.getString("facebookLastName", null);
		userInfo.facebookPhotoUrl = sharedPreferences.getString("facebookPhotoUrl", null);
		userInfo.facebookLocation = sharedPreferences.getString("facebookLocation", null);
		
		userInfo.twitterDisplayName = sharedPreferences.getString("twitterDisplayName", null);
		userInfo.twitterPhotoUrl = sharedPreferences.getString("twitterPhotoUrl", null);
		userInfo.twitterLocation = sharedPreferences.getString("twitterLocation", null);
		userInfo.facebookAuthToken = sharedPreferences.getString("facebookAuthToken", null);
		userInfo.facebookAuthExpires = sharedPreferences.getLong("facebookAuthExpires", 0);
		userInfo.twitterAuthToken = sharedPreferences.getString("twitterAuthToken", null);
		userInfo.twitterAuthSecret = sharedPreferences.getString("twitterAuthSecret", null);
		userInfo.displayNewMessage = sharedPreferences.getBoolean("displayNewMessage", false);

		userInfo.lastSeenFeedChangeNumber = sharedPreferences.getInt("lastSeenFeedChangeNumber", 0);
		userInfo.lastSeenLikesChangeNumber = sharedPreferences.getInt("lastSeenLikesChangeNumber", 0);
		userInfo.useNetwork = sharedPreferences.getInt("useNetwork", 0);

		applicationData = new ValvobexApplicationData();
		applicationData.facebookInviteCaption = sharedPreferences.getString("facebookInviteCaption", null);
		applicationData.theme = sharedPreferences.getString("theme", null);
		applicationData.twitterInviteDescription = sharedPreferences.getString("twitterInviteDescription", null);
		applicationData.facebookInviteDescription = sharedPreferences.getString("facebookInviteDescription", null);
		applicationData.mailInviteSubject = sharedPreferences.getString("mailInviteSubject", null);
		applicationData.mailInviteText = sharedPreferences.getString("mailInviteText", null);
		applicationData.facebookInviteTitleLink = sharedPreferences.getString("facebookInviteTitleLink", null);
		applicationData.facebookInviteTitle = sharedPreferences.getString("facebookInviteTitle", null);
		applicationData.facebookAppId = sharedPreferences.getString("facebookAppId", null);
		applicationData.appName = sharedPreferences.getString("appName", null);
		applicationData.facebookInvitePicture = sharedPreferences.getString("facebookInvitePicture", null);
		applicationData.twitterInviteLink = sharedPreferences.getString("twitterInviteLink", null);
		applicationData.smsText = sharedPreferences.getString("smsText", null);
		applicationData.rateUrl = sharedPreferences.getString("rateUrl", null);
		applicationData.twitterAppAccount = sharedPreferences.getString("twitterAppAccount", null);
		applicationData.pushSenderId = sharedPreferences.getString("pushSenderId", null);
		// Defaults differ per key: -1 here and on the next line, 0 for welcomePopupType, 2 for
		// panelColorType. They apply only to keys never written, since write stores whatever value
		// is in memory.
		applicationData.actionOnIncomingMessage = sharedPreferences.getInt("actionOnIncomingMessage", -1);
		applicationData.welcomePopupMode = sharedPreferences.getInt("welcomePopupMode", -1);
		applicationData.welcomePopupType = sharedPreferences.getInt("welcomePopupType", 0);
		applicationData.panelColorType = sharedPreferences.getInt("panelColorType", 2);
		applicationData.showPanel = sharedPreferences.getBoolean("showPanel", true);
		applicationData.showPulley = sharedPreferences.getBoolean("showPulley", true);
        applicationData.autoHidePulley = sharedPreferences.getBoolean("autoHidePulley", true);
        applicationData.autoHidePulleyDuration = sharedPreferences.getFloat("autoHidePulleyDuration", 7.0f);
        applicationData.welcomePopupDuration = sharedPreferences.getFloat("welcomePopupDuration", 3.0f);
        applicationData.welcomePopupDelay = sharedPreferences.getFloat("welcomePopupDelay", 3.0f);
		applicationData.changeNumber = sharedPreferences.getInt("changeNumber", 0);
		applicationData.displayTestUsers = sharedPreferences.getBoolean("displayTestUsers", false);
		applicationData.displayAge = sharedPreferences.getBoolean("displayAge", false);
		applicationData.disableValvobex = sharedPreferences.getBoolean("disableValvobex", false);
		
        // read the enabledFeatures, in case it still comes from old format
        String enabledFeaturesStr = sharedPreferences.getString("enabledFeatures", null);
        
        // Moves the older single-string form over: the string goes to
        // setBackCompEnabledFeaturesFromString, changeNumber is zeroed in memory, and the key is
        // deleted, because putString with a null value removes it. The zeroed changeNumber reaches
        // storage only when write next runs.
        if (enabledFeaturesStr != null) {
        	applicationData.setBackCompEnabledFeaturesFromString(enabledFeaturesStr);
        	// change number should be 0, so new reading will be performed
        	applicationData.changeNumber = 0;
        	
        	// now remove this object, remove it from prefs
        	SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        	prefEditor.putString("enabledFeatures", null);
        	// Commits at once, so the old key is gone even if write is never called, and later
        	// reads skip this block.
        	prefEditor.commit();
        }

        // and now try to get the string that has features on it
        String featuresStr = sharedPreferences.getString("features", null);
        // The newer form is a JSON array of feature objects. The list is cleared first, so when
        // both forms exist the features parsed here replace those set from the old string; an
        // array of two objects leaves exactly two features.
        if (featuresStr != null) {
	        try {
        		applicationData.enabledFeatures.clear();

        		JSONArray featuresArr = new JSONArray(featuresStr);

            	for (int i = 0; i < featuresArr.length(); i++) {
            		JSONObject featureObj = (JSONObject) featuresArr.get(i);
	        		ValvobexApplicationData.ValvobexFeature feature = ValvobexApplicationData.ValvobexFeature.parseOneFeature(featureObj);
            		applicationData.enabledFeatures.add(feature);
	        	}
	        } catch (JSONException e) {
               ValvobexLogger.d("Error in JSON: " + featuresStr);
	        }	        
        }

        applicationData.enableFacebook = sharedPreferences.getBoolean("enableFacebook", true);
        applicationData.enableTwitter = sharedPreferences.getBoolean("enableTwitter", true);
        applicationData.enableInviteFacebook = sharedPreferences.getBoolean("enableInviteFacebook", true);
        applicationData.enableInviteTwitter = sharedPreferences.getBoolean("enableInviteTwitter", true);
        applicationData.enableInviteEmail = sharedPreferences.getBoolean("enableInviteEmail", true);
        applicationData.enableInviteSms = sharedPreferences.getBoolean("enableInviteSms", true);
        applicationData.opensRight = sharedPreferences.getBoolean("opensRight", true);
        applicationData.showPoweredBy = sharedPreferences.getBoolean("showPoweredBy", true);
        
        // Only the exact string "KM" selects kilometres; a missing key or any other stored value
        // gives MILES. write stores the unit by string concatenation, and read compares that
        // string against "KM".
        String distanceUnitsStr = sharedPreferences.getString("distanceUnits", "MILES");
        if (distanceUnitsStr.equals("KM")) {
        	applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.KM;
        } else {
        	applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.MILES;
        }
        
        // The int literal 0xffffffff equals -1, so when the key is absent leadingColor becomes
        // -1L, not 4294967295.
        applicationData.leadingColor = sharedPreferences.getLong("leadingColor", 0xffffffff);
        applicationData.maxMessagesPerUpdate = sharedPreferences.getInt("maxMessagesPerUpdate", 10);
        applicationData.appImage = sharedPreferences.getString("appImage", null);
        // A missing key gives 0, so lastUpdateTime becomes the epoch instant rather than null.
        long lastUpdateTime = sharedPreferences.getLong("lastAppDataUpdateTime", 0L);
        applicationData.lastUpdateTime = new Date(lastUpdateTime);
        applicationData.autoPostJoined = sharedPreferences.getBoolean("autoPostJoined", true);
        applicationData.autoPostFollow = sharedPreferences.getBoolean("autoPostFollow", true);
        applicationData.enableRateUs = sharedPreferences.getBoolean("enableRateUs", true);
        applicationData.enableShareFacebook = sharedPreferences.getBoolean("enableShareFacebook", true);
        applicationData.enableShareTwitter = sharedPreferences.getBoolean("enableShareTwitter", true);
        applicationData.appVendor = sharedPreferences.getInt("appVendor", 0);
        applicationData.bannerVendor = sharedPreferences.getInt("bannerVendor", 0);
        applicationData.kiipEnabled = sharedPreferences.getBoolean("kiipEnabled", false);
        // kiipData and bannerData are created only when their flag is set. Otherwise they keep the
        // null from the fresh ValvobexApplicationData, and callers must check for null.
        if (applicationData.kiipEnabled) {
        	applicationData.kiipData = new ValvobexApplicationData.ValvobexKiipData();
        	applicationData.kiipData.connect = sharedPreferences.getBoolean("kiipConnect", false);
        	applicationData.kiipData.follow = sharedPreferences.getBoolean("kiipFollow", false);
        	applicationData.kiipData.feedback = sharedPreferences.getBoolean("kiipFeedback", false);
        	applicationData.kiipData.like = sharedPreferences.getBoolean("kiipLike", false);
        	applicationData.kiipData.rate = sharedPreferences.getBoolean("kiipRate", false);
        }
        applicationData.bannerEnabled = sharedPreferences.getBoolean("bannerEnabled", false);
        if (applicationData.bannerEnabled) {
        	applicationData.bannerData = new ValvobexApplicationData.ValvobexBannerData();
        	applicationData.bannerData.showInterval = sharedPreferences.getFloat("bannerShowInterval", 1000);
        	applicationData.bannerData.changeInterval = sharedPreferences.getFloat("bannerChangeInterval", 8);
        	applicationData.bannerData.closeInterval = sharedPreferences.getFloat("bannerCloseInterval", 7);
        	applicationData.bannerData.entry = sharedPreferences.getBoolean("bannerEntry", false);
        	applicationData.bannerData.entryInterval = sharedPreferences.getFloat("bannerEntryInterval", 3);
        	applicationData.bannerData.position = sharedPreferences.getInt("bannerPosition", 1);
        }
        applicationData.overrideStrings = sharedPreferences.getBoolean("overrideStrings", false);
	}
	
	/**
	 * Synchronized on the instance, so concurrent calls run one after another; read is not
	 * synchronized. It needs read to have run, because sharedPreferences, userInfo, user and
	 * applicationData are dereferenced without null checks. Every put lands in a single commit at
	 * the end.
	 */
	public synchronized void write() {
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();
		
		prefEditor.putBoolean("welcomeDisplayed", welcomeDisplayed);		
		prefEditor.putBoolean("shareActivities", shareActivities);
		prefEditor.putBoolean("everLoggedIn", everLoggedIn);
		prefEditor.putBoolean("everDisplayedValvobex", everDisplayedValvobex);
		prefEditor.putBoolean("dontShowRadarOverlay", dontShowRadarOverlay);
		
		prefEditor.putString("userId", userInfo.userId);
		prefEditor.putInt("messagesChangeNumber", userInfo.messagesChangeNumber);
		// A null id is stored as 0. read loads it back as 0, and isConnectedToFacebook treats 0 as
		// not connected; twitterId on the next line works the same way.
		prefEditor.putLong("facebookId", user.facebookId != null ? user.facebookId : 0);
		prefEditor.putLong("twitterId", user.twitterId != null ? user.twitterId : 0);
		prefEditor.putString("firstName", user.firstName);
		prefEditor.putString("lastName", user.lastName);
		prefEditor.putString("photoUrl", user.photoUrl);
		prefEditor.putString("city", user.city);
		prefEditor.putString("state", user.state);
		prefEditor.putString("country", user.country);
		prefEditor.putString("gender", user.gender);
		prefEditor.putInt("numFollowing", user.numFollowing);
		prefEditor.putInt("numFollowers", user.numFollowers);
		prefEditor.putInt("numFeeds", user.numFeeds);
		prefEditor.putString("facebookFirstName", userInfo.facebookFirstName);
		prefEditor.putString("facebookLastName", userInfo.facebookLastName);
		prefEditor.putString("facebookPhotoUrl", userInfo.facebookPhotoUrl);
		prefEditor.putString("facebookLocation", userInfo.facebookLocation);
		
		prefEditor.putString("twitterDisplayName", userInfo.twitterDisplayName);
		prefEditor.putString("twitterPhotoUrl", userInfo.twitterPhotoUrl);
		prefEditor.putString("twitterLocation", userInfo.twitterLocation);
		prefEditor.putString("facebookAuthToken", userInfo.facebookAuthToken);
		prefEditor.putLong("facebookAuthExpires", userInfo.facebookAuthExpires);
		prefEditor.putString("twitterAuthToken", userInfo.twitterAuthToken);
		prefEditor.putString("twitterAuthSecret", userInfo.twitterAuthSecret);
		prefEditor.putBoolean("displayNewMessage", userInfo.displayNewMessage);
		prefEditor.putInt("lastSeenFeedChangeNumber", userInfo.lastSeenFeedChangeNumber);
		prefEditor.putInt("lastSeenLikesChangeNumber", userInfo.lastSeenLikesChangeNumber);
		prefEditor.putInt("useNetwork", userInfo.useNetwork);
		
		prefEditor.putString("facebookInviteCaption", applicationData.facebookInviteCaption);
		prefEditor.putString("theme", applicationData.theme);
		prefEditor.putString("twitterInviteDescription", applicationData.twitterInviteDescription);
		prefEditor.putString("facebookInviteDescription", applicationData.facebookInviteDescription);
		prefEditor.putString("mailInviteSubject", applicationData.mailInviteSubject);
		prefEditor.putString("mailInviteText", applicationData.mailInviteText);
		prefEditor.putString("facebookInviteTitleLink", applicationData.facebookInviteTitleLink);
		prefEditor.putString("facebookInviteTitle", applicationData.facebookInviteTitle);
		prefEditor.putString("facebookAppId", applicationData.facebookAppId);
		prefEditor.putString("appName", applicationData.appName);
		prefEditor.putString("facebookInvitePicture", applicationData.facebookInvitePicture);
		prefEditor.putString("twitterInviteLink", applicationData.twitterInviteLink);
		prefEditor.putString("smsText", applicationData.smsText);
		prefEditor.putString("rateUrl", applicationData.rateUrl);
		prefEditor.putString("twitterAppAccount", applicationData.twitterAppAccount);
		prefEditor.putString("pushSenderId", applicationData.pushSenderId);
		prefEditor.putInt("actionOnIncomingMessage", applicationData.actionOnIncomingMessage);
		prefEditor.putInt("welcomePopupMode", applicationData.welcomePopupMode);
		prefEditor.putInt("welcomePopupType", applicationData.welcomePopupType);
		prefEditor.putInt("panelColorType", applicationData.panelColorType);
		prefEditor.putBoolean("showPanel", applicationData.showPanel);
		prefEditor.putBoolean("showPulley", applicationData.showPulley);
		prefEditor.putBoolean("autoHidePulley", applicationData.autoHidePulley);
		// The casts feed putFloat, the only floating type SharedPreferences stores, which matches
		// the getFloat calls in read.
		prefEditor.putFloat("autoHidePulleyDuration", (float)applicationData.autoHidePulleyDuration);
		prefEditor.putFloat("welcomePopupDuration", (float)applicationData.welcomePopupDuration);
		prefEditor.putFloat("welcomePopupDelay", (float)applicationData.welcomePopupDelay);
		prefEditor.putInt("changeNumber", applicationData.changeNumber);
		prefEditor.putBoolean("displayTestUsers", applicationData.displayTestUsers);
		prefEditor.putBoolean("displayAge", applicationData.displayAge);
		prefEditor.putBoolean("disableValvobex", applicationData.disableValvobex);
		
		// Rebuilds the features JSON array from enabledFeatures with six keys per object, the
		// objects read later hands to parseOneFeature. i always equals the array's current length,
		// so put(i, ...) appends; three features land at indices 0, 1 and 2.
		try {
			JSONArray featuresJson = new JSONArray();

			int i = 0;
			for (ValvobexApplicationData.ValvobexFeature feature : applicationData.enabledFeatures) {
				JSONObject featureObj = new JSONObject();
				featureObj.put("id", feature.id);
				featureObj.put("name", feature.name);
				featureObj.put("icon", feature.icon);
				featureObj.put("badgeColor", feature.badgeColor);
				featureObj.put("custom", feature.custom);
				featureObj.put("eventId", feature.eventId);

				featuresJson.put(i, featureObj);
				i++;
			}
			
			prefEditor.putString("features", featuresJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		prefEditor.putBoolean("enableFacebook", applicationData.enableFacebook);
		prefEditor.putBoolean("enableTwitter", applicationData.enableTwitter);
		prefEditor.putBoolean("enableInviteFacebook", applicationData.enableInviteFacebook);
		prefEditor.putBoolean("enableInviteTwitter", applicationData.enableInviteTwitter);
		prefEditor.putBoolean("enableInviteEmail", applicationData.enableInviteEmail);
		prefEditor.putBoolean("enableInviteSms", applicationData.enableInviteSms);
		prefEditor.putBoolean("opensRight", applicationData.opensRight);
		prefEditor.putBoolean("showPoweredBy", applicationData.showPoweredBy);
		prefEditor.putString("distanceUnits", "" + applicationData.distanceUnits);
		prefEditor.putLong("leadingColor", applicationData.leadingColor);
		prefEditor.putInt("maxMessagesPerUpdate", applicationData.maxMessagesPerUpdate);
		prefEditor.putString("appImage", applicationData.appImage);
		// A null lastUpdateTime leaves the stored time untouched rather than clearing it.
		if (applicationData.lastUpdateTime != null) {
			prefEditor.putLong("lastAppDataUpdateTime", applicationData.lastUpdateTime.getTime());
		}
		prefEditor.putBoolean("autoPostJoined", applicationData.autoPostJoined);
		prefEditor.putBoolean("autoPostFollow", applicationData.autoPostFollow);
		prefEditor.putBoolean("enableRateUs", applicationData.enableRateUs);
		prefEditor.putBoolean("enableShareFacebook", applicationData.enableShareFacebook);
		prefEditor.putBoolean("enableShareTwitter", applicationData.enableShareTwitter);
		prefEditor.putInt("appVendor", applicationData.appVendor);
		prefEditor.putInt("bannerVendor", applicationData.bannerVendor);
		prefEditor.putBoolean("kiipEnabled", applicationData.kiipEnabled);
		// When kiipData or bannerData is null, their keys keep their earlier stored values while
		// the enabled flag is still written; read loads those keys only when the flag is true.
		if (applicationData.kiipData != null) {
			prefEditor.putBoolean("kiipConnect", applicationData.kiipData.connect);
			prefEditor.putBoolean("kiipFollow", applicationData.kiipData.follow);
			prefEditor.putBoolean("kiipRate", applicationData.kiipData.rate);
			prefEditor.putBoolean("kiipLike", applicationData.kiipData.like);
			prefEditor.putBoolean("kiipFeedback", applicationData.kiipData.feedback);
		}
		prefEditor.putBoolean("bannerEnabled", applicationData.bannerEnabled);
		if (applicationData.bannerData != null) {
			prefEditor.putFloat("bannerShowInterval", applicationData.bannerData.showInterval);
			prefEditor.putFloat("bannerChangeInterval", applicationData.bannerData.changeInterval);
			prefEditor.putFloat("bannerCloseInterval", applicationData.bannerData.closeInterval);
			prefEditor.putBoolean("bannerEntry", applicationData.bannerData.entry);
			prefEditor.putFloat("bannerEntryInterval", applicationData.bannerData.entryInterval);
			prefEditor.putInt("bannerPosition", applicationData.bannerData.position);
		}
		prefEditor.putBoolean("overrideStrings", applicationData.overrideStrings);
		
		// commit writes to storage synchronously on the calling thread before returning.
		prefEditor.commit();
	}

	/**
	 * Matches only the exact lowercase names "facebook" and "twitter", and any other name returns
	 * false. A null network throws NullPointerException from equals.
	 */
	public static boolean isConnectedTo(String network) {
		if (network.equals("facebook")) {
			return isConnectedToFacebook();
		} else if (network.equals("twitter")) {
			return isConnectedToTwitter();
		} else {
			return false;
		}
	}
	
	/**
	 * Connected means the singleton's user exists and holds a non-null, non-zero id. Before read
	 * runs, user is null; after a fresh read, a missing key gives 0; so both checks return false
	 * in those cases. The comparison with 0 unboxes the Long.
	 */
	public static boolean isConnectedToFacebook() {
		return instance.user != null && instance.user.facebookId != null && instance.user.facebookId != 0;
	}

	public static boolean isConnectedToTwitter() {
		return instance.user != null && instance.user.twitterId != null && instance.user.twitterId != 0;
	}
}
