/*
 * Sends postData as the body of a POST request over the connection from the parent's
 * createConnection. The parent's handleResponse then reads the reply. IO and JSON failures are
 * reported to the handler's handleError instead of being thrown.
 */
package com.valvobex.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class ValvobexPostJsonFetcher extends ValvobexJsonFetcher {

	
	private byte[] postData;

	public ValvobexPostJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler, byte[] postData) {
		super(url, jsonResponseHandler);
		this.postData = postData;
	}

	@Override
	public void run() {
		
		try {
			HttpURLConnection connection = createConnection();
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			
			// Opening the output stream starts the request; a null postData sends an empty body.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			if (postData!=null) {
				for (byte b : postData) {
					wr.writeByte(b);
				}
			}
			
			handleResponse(connection);

		} catch (IOException e) {
			jsonResponseHandler.handleError(this, e);
		
		} catch (JSONException e) {
			jsonResponseHandler.handleError(this, e);
		}
		
	}

}
