/*
 * Callbacks for Facebook connect, error, user details and friends. Each does nothing, so
 * subclasses override only what they need.
 */
package com.valvobex.facebook;

import com.valvobex.api.ValvobexSocialNetworkUser;

import java.util.List;

public abstract class ValvobexFacebookListener {
	public void onConnected() 
	{;}

	public void onError() 
	{;}

	public void onDetails(long id, String firstName, String lastName, String gender, String location, String photoUrl) 
	{;}

	public void gotFriends(List<ValvobexSocialNetworkUser> friends) 
	{;}
}
