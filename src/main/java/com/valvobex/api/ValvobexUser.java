/*
 * Serializable user profile with identity, location and custom fields, plus helpers that classify
 * the user and choose a photo URL. Identity is the pair appId and userId: equals, hashCode and
 * isEqualsTo compare only those two, and a null matches only a null. isMe compares userId with the
 * signed-in user's id held in ValvobexPreferences. isSystem and isOwner both test for the owner id
 * prefix.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

import java.io.Serializable;

public class ValvobexUser implements Serializable {
	private static final long serialVersionUID = 3949401146132768790L;

    public String userId;
    public String appId;
    public String firstName;
    public String lastName;
    public String email;
    public String photoUrl;
    public String gender;	
    public Long   facebookId;
    public Long   twitterId;
    public String city;
    public String state;
    public String country;
    public String zipcode;
    
    public String customString1;
    public String customString2;
    public String customString3;
    public Double customFloat1;
    public Double customFloat2;
    public Double customFloat3;
    
    public String data;	
    public int age;
    public int numFeeds;
    public int numFollowers;
    public int numFollowing;
    
    public ValvobexLocation location = null;
    
    public boolean isReported = false;
    public boolean isBlocked = false;
    public boolean isFavorite = false;


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ValvobexUser other = (ValvobexUser) obj;
		if (appId == null) {
			if (other.appId != null)
				return false;
		} else if (!appId.equals(other.appId))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * True only when the first name, last name and photo URL are all null or empty; any one of
	 * them being present makes the user non-anonymous.
	 */
	public boolean isAnonymous() {
        return ((firstName==null || firstName.equals("")) && 
				(lastName==null || lastName.equals("")) &&
				(photoUrl==null || photoUrl.equals("")));
	}

	public boolean isMe () {
		if (userId!=null && userId.equals(ValvobexPreferences.instance.userInfo.userId))
			return true;
		return false;
	}

	/**
	 * A null userId counts as not a system user instead of being tested for the prefix.
	 */
	public boolean isSystem() {
		if (userId==null)
			return false;
		else
			return userId.startsWith(ValvobexConstants.VALVOBEX_OWNER_USER_ID);
	}
	
	/**
	 * Twitter-hosted photos get the larger variant. Otherwise the stored URL is kept when
	 * facebookId is null, 0 or Integer.MAX_VALUE. Any other facebookId becomes a 180x180 Graph
	 * picture URL: facebookId 42 gives the Graph address plus "42/picture?width=180&height=180".
	 * With no stored photoUrl, the result is null even when facebookId is set.
	 */
	public String getPhotoUrl () 
	{
		String url = null;
    	if (photoUrl!=null) {
    		if (photoUrl.contains("twimg"))	// use the larger Twitter avatar
    			url = photoUrl.replace("_normal", "_bigger");
    		else if (facebookId==null || facebookId==0 || facebookId == Integer.MAX_VALUE)
    			url = photoUrl;
    		else
    			url= String.format(ValvobexConstants.getFacebookGraphAddress() + "%d/picture?width=180&height=180", facebookId);
    	}
        return url;
	}
	
	public boolean isOwner() {
		return userId.startsWith(ValvobexConstants.VALVOBEX_OWNER_USER_ID);
	}

	/**
	 * Checks identity from raw ids without building another user; for example, null for both
	 * arguments matches a user whose appId and userId are both null.
	 */
	public boolean isEqualsTo (String appId, String userId)
	{
		return (this.appId==null ? appId==null : this.appId.equals(appId)) &&
				(this.userId==null ? userId==null : this.userId.equals(userId));
	}
}
