/*
 * Host callbacks for menu item actions and clicked post ids.
 */
package com.valvobex;

public interface ValvobexEventHandler 
{
	public void onMenuItemClicked(String action);
	public void onPostItemClicked(String postId);	
}
