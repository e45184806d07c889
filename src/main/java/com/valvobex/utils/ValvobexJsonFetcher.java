package com.valvobex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs its url on its own thread and hands the parsed reply, or the failure, to the handler from
 * that thread. retryType decides what a network failure does; a reply that is not a JSON object
 * always goes to handleError.
 */
public class ValvobexJsonFetcher extends Thread {

	public enum ValvobexRetryType {
		// The failure reaches the handler through handleError; the caller decides whether to retry.
		VALVOBEX_RETRY_TYPE_ERROR,
		// Tries again after RETRY_DELAY until the request goes through, telling no one.
		VALVOBEX_RETRY_TYPE_RETRY,
		// As RETRY, calling handleNetworkWarning after each failed try.
		VALVOBEX_RETRY_TYPE_RETRY_AND_WARN
	}

	private static final long RETRY_DELAY = 3000;

	public ValvobexRetryType retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
	protected ValvobexJsonResponseHandler jsonResponseHandler;
	private String url;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler) {
		this.url = url;
		this.jsonResponseHandler = jsonResponseHandler;
	}

	@Override
	public void run() {
		// The loop is left only by a return: after a reply, a JSON failure, an ERROR-type network
		// failure, or an interrupt during the pause.
		while (true) {
			try {
				handleResponse(createConnection());
				return;
			} catch (JSONException e) {
				jsonResponseHandler.handleError(this, e);
				return;
			} catch (IOException e) {
				ValvobexLogger.w("Request failed: " + url);
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR) {
					jsonResponseHandler.handleError(this, e);
					return;
				}
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN) {
					jsonResponseHandler.handleNetworkWarning(this);
				}
			}
			try {
				// For the retry types, an interrupt during this pause is the only way to stop a
				// fetcher that never gets through.
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * An unconnected connection to the url; subclasses set the method before it connects.
	 */
	protected HttpURLConnection createConnection() throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Reads the whole body as UTF-8; an HTTP error status fails as an IOException.
	 */
	protected void handleResponse(HttpURLConnection connection) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks become '\n', which JSONObject ignores between tokens.
				body.append(line).append('\n');
			}
			reader.close();
		} finally {
			// Runs even when reading fails, before the IOException reaches the retry logic in run.
			connection.disconnect();
		}
		// Parsing comes after disconnect, so bad JSON never leaves the connection open.
		jsonResponseHandler.handleResponse(this, new JSONObject(body.toString()));
	}
}
