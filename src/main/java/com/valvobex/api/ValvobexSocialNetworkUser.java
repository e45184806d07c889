/*
 * Describes a Facebook or Twitter contact and picks a display photo URL for it. Equality and the
 * hash use only network and userId. Two entries for the same account that differ in name or photo
 * therefore count as one in sets and maps.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexConstants;

public class ValvobexSocialNetworkUser {

    public enum Network {
        NONE,
        FACEBOOK,
        TWITTER
    }

    public Long userId;
    public Network network;
    public String firstName;
    public String lastName;
    public String screenName;
    public String photoUrl;
    
    /**
     * Returns null when no photo is stored. For a Facebook user, the URL is built from userId:
     * userId 42 gives the Graph address followed by "42/picture?width=180&height=180". Any other
     * non-Twitter case returns the stored URL as is.
     */
    public String getPhotoUrl () {
        String url = null;
    	if (photoUrl!=null) {
    		if (network == Network.TWITTER && photoUrl.contains("twimg"))	// use the larger Twitter avatar
    			url = photoUrl.replace("_normal", "_bigger");
    		else if (network == Network.FACEBOOK)
    			url= String.format(ValvobexConstants.getFacebookGraphAddress() + "%d/picture?width=180&height=180", userId);
    		else
    			url = photoUrl;
    	}
        return url;
    }
    

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((network == null) ? 0 : network.hashCode());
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
		ValvobexSocialNetworkUser other = (ValvobexSocialNetworkUser) obj;
		if (network != other.network)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}
}
