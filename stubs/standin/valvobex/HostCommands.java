// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): the calls a host app's
// device makes on its own (setDeviceToken, the push registration id kept per user).
package standin.valvobex;

import standin.valvobex.ValvobexServer.User;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class HostCommands {

	/**
	 * Each user's latest device token.
	 */
	public final Map<User, String> deviceTokens = new LinkedHashMap<User, String>();

	HostCommands(ValvobexServer server) {
		server.command("setDeviceToken", call -> {
			deviceTokens.put(server.user(call), call.get("deviceToken"));
			return new JSONObject();
		});
	}
}
