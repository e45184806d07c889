// Stand-in for the embedded Facebook client's Graph requests: answers "me", "me/friends" and the
// app-friends FQL query from PEOPLE, on the calling thread.
package com.valvobex.facebook;

import android.os.Bundle;

import com.valvobex.general.ValvobexConstants;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexAsyncFacebookRunner {

	public static interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(ValvobexFacebookError e, Object state);
	}

	/**
	 * The stand-in's people: Facebook id, first name, last name, gender, and "app" for those who
	 * use the app. The first is the signed-in user, the rest are the user's friends; a test may
	 * put another account's people in their place.
	 */
	public static String[][] PEOPLE = {
		{"100000000000001", "Dana", "Levin", "female", ""},
		{"100000000000002", "Adam", "Cohen", "male", "app"},
		{"100000000000003", "Maya", "Stern", "female", "app"},
		{"100000000000004", "Noam", "Baker", "male", ""},
		{"100000000000005", "Lea", "Marlow", "female", ""},
	};

	private final ValvobexFacebook facebook;

	public ValvobexAsyncFacebookRunner(ValvobexFacebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Offline, the request fails with an IOException; without a valid session the answer is a
	 * Graph error. A null graph path is the FQL query for the friends who use the app.
	 */
	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		try {
			if (ValvobexFacebook.offline) {
				listener.onIOException(new IOException("Facebook cannot be reached"), null);
			} else if (!facebook.isSessionValid()) {
				listener.onComplete("{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token is required\"}}", null);
			} else if ("me".equals(graphPath)) {
				listener.onComplete(person(PEOPLE[0]).put("gender", PEOPLE[0][3]).toString(), null);
			} else if ("me/friends".equals(graphPath)) {
				int offset = Integer.parseInt(parameters.getString("offset", "0"));
				int end = Math.min(PEOPLE.length, 1 + offset + Integer.parseInt(parameters.getString("limit", "5000")));
				JSONArray data = new JSONArray();
				for (int i = 1 + offset; i < end; i++) {
					data.put(person(PEOPLE[i]));
				}
				listener.onComplete(new JSONObject().put("data", data).toString(), null);
			} else {
				JSONArray rows = new JSONArray();
				for (int i = 1; i < PEOPLE.length; i++) {
					if (PEOPLE[i][4].equals("app")) {
						rows.put(new JSONObject().put("uid", Long.parseLong(PEOPLE[i][0])).put("first_name", PEOPLE[i][1]).put("last_name", PEOPLE[i][2]));
					}
				}
				listener.onComplete(rows.toString(), null);
			}
		} catch (JSONException e) {
			listener.onFacebookError(new ValvobexFacebookError(e.getMessage()), null);
		}
	}

	private static JSONObject person(String[] person) throws JSONException {
		JSONObject picture = new JSONObject().put("url", ValvobexConstants.getFacebookGraphAddress() + person[0] + "/picture");
		return new JSONObject().put("id", person[0]).put("first_name", person[1]).put("last_name", person[2])
				.put("picture", new JSONObject().put("data", picture));
	}
}
