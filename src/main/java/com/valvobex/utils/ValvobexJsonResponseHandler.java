package com.valvobex.utils;

import org.json.JSONObject;

/**
 * Callbacks for a ValvobexJsonFetcher; each call passes the fetcher so one handler can serve
 * several requests.
 */
public interface ValvobexJsonResponseHandler {

	public void handleError(ValvobexJsonFetcher valvobexJsonFetcher, Exception exception);

	public void handleResponse(ValvobexJsonFetcher valvobexJsonFetcher, JSONObject jsonObject);

	/**
	 * A method invoked when the network is not working
	 * @param valvobexJsonFetcher
	 */
	public void handleNetworkWarning(ValvobexJsonFetcher valvobexJsonFetcher);
}
