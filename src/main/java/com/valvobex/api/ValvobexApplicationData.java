/*
 * Holds the per-application configuration: sharing and invite switches, display options, banner
 * timing, reward flags and the list of enabled features. The constructor starts the feature list
 * empty. Features are then filled either one JSON object at a time through
 * ValvobexFeature.parseOneFeature, or from a comma-separated id string through
 * setBackCompEnabledFeaturesFromString. Nested types group the feature entries, the reward flags
 * and the banner timing and position values.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexApplicationData {

    public enum DistanceUnits {
        MILES, KM
    }

    public int changeNumber;

	public String appName;
	public String appImage;
	public boolean autoPostJoined;
	public boolean autoPostFollow;
	public boolean enableFacebook;
	public boolean enableTwitter;
	public boolean enableInviteTwitter;
	public boolean enableInviteFacebook;
	public boolean enableInviteEmail;
	public boolean enableInviteSms;
	public boolean enableShareFacebook;
    public boolean enableShareTwitter;
	public boolean enableRateUs;
	public boolean displayAge;
	public boolean opensRight;
	public boolean overrideStrings;
	public boolean showPoweredBy;
	public boolean displayTestUsers;
	public boolean disableValvobex;
	public DistanceUnits distanceUnits;

	public int panelColorType;
	public long leadingColor;
	public boolean showPanel;
	public boolean autoHidePulley;
	public double autoHidePulleyDuration;
	public boolean showPulley;

	public int actionOnIncomingMessage; 
    public int maxMessagesPerUpdate;

	public int appVendor;
	public int bannerVendor;

	public Date lastUpdateTime;
	public String pushSenderId;
	public String twitterAppAccount;
	public String facebookAppId;
	public String rateUrl;

	public String mailInviteSubject;
	public String mailInviteText;
	public String smsText;

	public String facebookInvitePicture;	
	public String facebookInviteTitle;	
	public String facebookInviteTitleLink;	
	public String facebookInviteCaption;	
	public String facebookInviteDescription;

	public String twitterInviteDescription;	
	public String twitterInviteLink;	
	
	public int welcomePopupMode;
	public	int welcomePopupType;
	public	double welcomePopupDuration;
	public	double welcomePopupDelay;

    public ValvobexBannerData bannerData;
    

	public List<ValvobexFeature> enabledFeatures;

	public ValvobexKiipData kiipData;
	
	public String theme;
	
	public boolean bannerEnabled;
	public boolean kiipEnabled;
	
	public ValvobexApplicationData()
	{
		// Created here so setBackCompEnabledFeaturesFromString can read its size without a null
		// check.
		enabledFeatures = new ArrayList<ValvobexFeature>();
	}
	
	/**
	 * Builds features from a comma-separated id list only when no features exist yet, so a
	 * populated list is never overwritten or duplicated; a null string leaves it unchanged. For
	 * example, "inbox,radar" adds two entries named Messages and Radar. An unknown id still gets
	 * an entry, but its name stays null. Ids are not trimmed, so "inbox, radar" yields an id of "
	 * radar" with no name.
	 */
	public void setBackCompEnabledFeaturesFromString (String enabled)
	{
		if (enabledFeatures.size() <= 0 && enabled != null)
		{
			String[] features = enabled.split(",");
			for (String feature : features)
			{
				ValvobexApplicationData.ValvobexFeature f = new ValvobexApplicationData.ValvobexFeature();
				f.id = feature;
				if (f.id.equals("inbox"))
					f.name = "Messages";
				else if (f.id.equals("feed"))
					f.name = "Activity";
				else if (f.id.equals("feedback"))
					f.name = "Feedback";
				else if (f.id.equals("radar"))
					f.name = "Radar";
				else if (f.id.equals("invite"))
					f.name = "Find & Invite Friends";
				enabledFeatures.add (f);
			}
		}
	}

	// Features 
	public static class ValvobexFeature
	{
		public String id;
		public String name;
		
		public String icon = null;
		public boolean custom = false;
		public int badgeColor = -1;
		public String eventId = null;
		
		/**
		 * The id and name values are required, and getString throws JSONException if either is
		 * missing. The icon and eventId values default to null, custom to false and badgeColor to
		 * -1, matching the field initialisers.
		 */
		static public ValvobexFeature parseOneFeature (JSONObject obj) throws JSONException
		{
			ValvobexFeature feature = new ValvobexFeature();
			feature.id = obj.getString("id");
			feature.name = obj.getString("name");
			feature.icon = obj.optString("icon",null);
			feature.custom = obj.optBoolean("custom",false);
			feature.badgeColor = obj.optInt("badgeColor",-1);
			feature.eventId = obj.optString("eventId",null);
			
			return feature;
		}
	}
	
	public static class ValvobexKiipData
	{
		public boolean rate;
		public boolean feedback;
		public boolean like;
		public boolean follow;
		public boolean connect;
	}
	
	/**
	 * ValvobexAppBannerView multiplies closeInterval and changeInterval by 1000 to get
	 * milliseconds. In that view, position 1, 2 or 3 places the banner at the top, bottom or
	 * centre.
	 */
	public static class ValvobexBannerData
	{
		public float showInterval;
		public float entryInterval;
		public float changeInterval;
		public float closeInterval;
		
		public int position;
		
		public boolean entry;
	}
	
	
	
}
