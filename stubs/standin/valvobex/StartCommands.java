// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): the calls that start the SDK
// and fill its panel (createUser, getUserData, setUserData, getAppData, getApps, reportEvent) and
// update's numFollowers and logs.
package standin.valvobex;

import standin.valvobex.ValvobexServer.Call;
import standin.valvobex.ValvobexServer.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartCommands {

	/**
	 * setUserData's text fields; facebookId and twitterId come as numbers.
	 */
	private static final String[] PROFILE_TEXTS = {"firstName", "lastName", "customString1", "gender", "city", "state", "country", "photoUrl"};
	private static final String[] PROFILE_NUMBERS = {"facebookId", "twitterId"};

	/**
	 * Every reportEvent report and update log, oldest first: userId, type (adImpress, adClick, or
	 * "" for update's logs), logs and time.
	 */
	public final List<JSONObject> events = new ArrayList<JSONObject>();

	private final ValvobexServer server;

	StartCommands(ValvobexServer server) {
		this.server = server;
		server.command("createUser", call -> new JSONObject().put("userId", server.newUser().userId));
		server.command("getUserData", this::getUserData);
		server.command("setUserData", this::setUserData);
		server.command("getAppData", this::getAppData);
		server.command("getApps", call -> {
			server.user(call);
			return new JSONObject().put("apps", server.data.getJSONArray("apps"));
		});
		server.command("reportEvent", this::reportEvent);
		server.updatePart((call, user, reply) -> {
			reply.put("numFollowers", server.followers(user).size());
			String logs = call.opt("logs");
			if (logs != null && !logs.equals("")) {
				report(user, "", logs);
			}
		});
	}

	private JSONObject getUserData(Call call) throws JSONException {
		User user = server.user(call);
		return new JSONObject().put("serverTime", ValvobexServer.format(server.now())).put("user", server.userJson(user, user));
	}

	/**
	 * Keeps each field the call carries; the others keep their values.
	 */
	private JSONObject setUserData(Call call) throws JSONException {
		User user = server.user(call);
		for (String name : PROFILE_TEXTS) {
			if (call.opt(name) != null) {
				user.profile.put(name, call.opt(name));
			}
		}
		for (String name : PROFILE_NUMBERS) {
			if (call.opt(name) != null) {
				user.profile.put(name, call.getLong(name));
			}
		}
		return new JSONObject();
	}

	/**
	 * appData is null when the caller already holds this change number.
	 */
	private JSONObject getAppData(Call call) throws JSONException {
		JSONObject appData = server.data.getJSONObject("appData");
		boolean current = call.getInt("changeNumber") == appData.getInt("changeNumber");
		return new JSONObject().put("appData", current ? JSONObject.NULL : appData);
	}

	private JSONObject reportEvent(Call call) throws JSONException {
		String type = call.get("type");
		if (!type.equals("adImpress") && !type.equals("adClick")) {
			throw new ValvobexServer.Refusal("bad type");
		}
		report(server.user(call), type, call.get("logs"));
		return new JSONObject();
	}

	private void report(User user, String type, String logs) throws JSONException {
		events.add(new JSONObject().put("userId", user.userId).put("type", type).put("logs", logs).put("time", ValvobexServer.format(server.now())));
	}
}
