// Stand-in for the embedded Facebook client's JSON helper.
package com.valvobex.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexUtil {

	/**
	 * Parses a Graph answer; an answer holding "error" becomes a ValvobexFacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, ValvobexFacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new ValvobexFacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
