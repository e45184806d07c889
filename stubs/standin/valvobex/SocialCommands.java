// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): finding people
// (getSocialNetworkFriends, getSuggestions, getNearbyUsers) and update's reported location. The
// users of the data file's "socialNetworkUsers" (the app-using friends of the Facebook and Twitter
// stand-ins) are made at each reset.
package standin.valvobex;

import standin.valvobex.ValvobexServer.Call;
import standin.valvobex.ValvobexServer.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialCommands {

	private static final double EARTH_RADIUS = 6371000;

	private final ValvobexServer server;
	/**
	 * Each user's last reported location: longitude and latitude in degrees.
	 */
	private final Map<User, double[]> locations = new HashMap<User, double[]>();

	SocialCommands(ValvobexServer server) {
		this.server = server;
		JSONArray people = server.data.optJSONArray("socialNetworkUsers");
		try {
			for (int i = 0; people != null && i < people.length(); i++) {
				JSONObject person = people.getJSONObject(i);
				User user = server.newUser();
				for (Iterator<String> keys = person.keys(); keys.hasNext();) {
					String key = keys.next();
					user.profile.put(key, person.get(key));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		server.command("getSocialNetworkFriends", this::getSocialNetworkFriends);
		server.command("getSuggestions", this::getSuggestions);
		server.command("getNearbyUsers", this::getNearbyUsers);
		server.updatePart((call, user, reply) -> {
			if (call.opt("longitude") != null) {
				locations.put(user, point(call));
			}
		});
	}

	/**
	 * The users whose facebookId or twitterId (by network) is among the comma-joined friendIds.
	 */
	private JSONObject getSocialNetworkFriends(Call call) throws JSONException {
		User user = server.user(call);
		String network = call.get("network");
		if (!network.equals("facebook") && !network.equals("twitter")) {
			throw new ValvobexServer.Refusal("bad network");
		}
		Set<Long> ids = new HashSet<Long>();
		try {
			for (String id : call.get("friendIds").split(",")) {
				ids.add(Long.parseLong(id));
			}
		} catch (NumberFormatException e) {
			throw new ValvobexServer.Refusal("bad friendIds");
		}
		JSONArray users = new JSONArray();
		for (User other : server.users()) {
			if (other != user && ids.contains(other.profile.optLong(network + "Id"))) {
				users.put(server.userJson(other, user));
			}
		}
		return new JSONObject().put("users", users);
	}

	/**
	 * The named users the caller does not follow, those with most followers first.
	 */
	private JSONObject getSuggestions(Call call) throws JSONException {
		User user = server.user(call);
		List<User> found = new ArrayList<User>();
		for (User other : server.users()) {
			boolean named = !other.profile.optString("firstName").equals("") || !other.profile.optString("lastName").equals("")
					|| !other.profile.optString("photoUrl").equals("");
			if (other != user && named && !user.following.contains(other)) {
				found.add(other);
			}
		}
		Collections.sort(found, (a, b) -> server.followers(b).size() - server.followers(a).size());
		JSONArray users = new JSONArray();
		for (User other : found) {
			users.put(server.userJson(other, user));
		}
		return new JSONObject().put("users", users);
	}

	/**
	 * The other users whose last reported location is within meters of the given point, nearest
	 * first, each with that location and its distance in metres.
	 */
	private JSONObject getNearbyUsers(Call call) throws JSONException {
		User user = server.user(call);
		double[] from = point(call);
		long meters = call.getLong("meters");
		List<User> found = new ArrayList<User>();
		for (User other : server.users()) {
			if (other != user && locations.containsKey(other) && distance(from, locations.get(other)) <= meters) {
				found.add(other);
			}
		}
		Collections.sort(found, (a, b) -> Double.compare(distance(from, locations.get(a)), distance(from, locations.get(b))));
		JSONArray users = new JSONArray();
		for (User other : found) {
			double[] at = locations.get(other);
			users.put(server.userJson(other, user).put("location",
					new JSONObject().put("longitude", at[0]).put("latitude", at[1]).put("distance", Math.round(distance(from, at)))));
		}
		return new JSONObject().put("users", users);
	}

	private static double[] point(Call call) {
		try {
			return new double[] {Double.parseDouble(call.get("longitude")), Double.parseDouble(call.get("latitude"))};
		} catch (NumberFormatException e) {
			throw new ValvobexServer.Refusal("bad location");
		}
	}

	/**
	 * Great-circle distance in metres between two {longitude, latitude} points.
	 */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]);
		double dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}
}
