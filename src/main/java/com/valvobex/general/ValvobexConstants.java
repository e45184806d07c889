/*
 * Holds fixed identifiers and two replaceable static addresses, the API server and the Facebook
 * graph base, each starting from its prefix constant and read or replaced through a static getter
 * and setter.
 */
package com.valvobex.general;

public class ValvobexConstants {
	public static final String LOG_TAG = "Valvobex";
	public static final String VALVOBEX_BUILD = "2.1.10";
	
	public static final String VALVOBEX_OWNER_USER_ID = "_OWNER";
	
	// URLs
	public static final String API_PREFIX = "https://srv1.valvobex.com/ValvobexServer2/api?command=";
	public static final String FACEBOOK_GRAPH_PREFIX = "http://graph.facebook.com/";
	/**
	 * Being static, one setServerAddress call changes what every later getServerAddress caller in
	 * the process receives.
	 */
	private static String serverAddress = API_PREFIX;

	
	public static String getServerAddress() {
		return serverAddress;
	}
	
	public static void setServerAddress(String _serverAddress) {
		serverAddress = _serverAddress;
	}

	/**
	 * Where Facebook profile pictures come from; callers append "<id>/picture".
	 */
	private static String facebookGraphAddress = FACEBOOK_GRAPH_PREFIX;

	public static String getFacebookGraphAddress() {
		return facebookGraphAddress;
	}

	public static void setFacebookGraphAddress(String _facebookGraphAddress) {
		facebookGraphAddress = _facebookGraphAddress;
	}

	

}
