package com.valvobex.general;

public class ValvobexConstants {
	public static final String LOG_TAG = "Valvobex";
	public static final String VALVOBEX_BUILD = "2.1.10";
	
	public static final String VALVOBEX_OWNER_USER_ID = "_OWNER";
	
	// URLs
	public static final String API_PREFIX = "https://srv1.valvobex.com/ValvobexServer2/api?command=";
	/**
	 * Starts at the built-in API prefix; callers append a command name to whatever address is
	 * current.
	 */
	private static String serverAddress = API_PREFIX;

	
	public static String getServerAddress() {
		return serverAddress;
	}
	
	public static void setServerAddress(String _serverAddress) {
		serverAddress = _serverAddress;
	}

	

}
