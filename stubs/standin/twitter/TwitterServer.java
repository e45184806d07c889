// Stand-in for Twitter's API (a sign-in service) as twitter4j 4.0.7 calls it: OAuth 1.0a request
// and access tokens, the sign-in page, users/show, friends/ids and users/lookup, in memory on
// 127.0.0.1 (an ephemeral port) with its own few people. The sign-in page signs the first of them
// in at once and redirects to the caller's callback with a verifier, as Twitter does once the user
// allows the app; signatures are not checked. start() points twitter4j at it through twitter4j's
// own system properties.
package standin.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.valvobex.ValvobexServer;

public class TwitterServer {

	/**
	 * id, name, screen name, location: the first is the user who signs in, the others are the
	 * users that one follows; a test may put another account's people in their place.
	 */
	public static String[][] PEOPLE = {
		{"4000000001", "Dee Levin", "deelevin", "Tel Aviv"},
		{"4000000002", "Tom Reed", "tomreed", "Haifa"},
		{"4000000003", "Ben Fox", "benfox", "Jerusalem"},
		{"4000000004", "Ruth Hale", "ruthhale", "Eilat"},
	};

	/**
	 * friends/ids's page size (Twitter's is 5000); a later page is asked for by the last one's
	 * next_cursor, 64-bit as Twitter's are, and a cursor never given gets an empty page.
	 */
	public static int idsPerPage = 5000;
	private static final long CURSOR = 1L << 40;
	/**
	 * The API calls answered before the rate limit is reached; later ones get 429, as Twitter's.
	 */
	public static int callsLeft = Integer.MAX_VALUE;

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private static TwitterServer running;

	private final HttpServer http;
	/**
	 * The request tokens given out, each with the callback it was asked for.
	 */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	/**
	 * The verifiers the sign-in page gave, by request token.
	 */
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private int lastToken;

	/**
	 * Starts the server once per class loader and sets twitter4j's URLs to it, which twitter4j
	 * reads at its first use in that class loader.
	 */
	public static synchronized TwitterServer start() throws IOException {
		if (running == null) {
			running = new TwitterServer();
			String root = "http://127.0.0.1:" + running.http.getAddress().getPort();
			System.setProperty("twitter4j.restBaseURL", root + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", root + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.accessTokenURL", root + "/oauth/access_token");
			System.setProperty("twitter4j.oauth.authorizationURL", root + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.authenticationURL", root + "/oauth/authenticate");
		}
		return running;
	}

	private TwitterServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::answer);
		ValvobexServer.startDaemon(http);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/img/")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, 200, Files.readAllBytes(new File("stubs/standin/twitter/person.png").toPath()));
			return;
		}
		Map<String, String> params = params(exchange);
		String token = params.get("oauth_token");
		try {
			if (path.equals("/oauth/request_token")) {
				String requestToken = "rt" + (++lastToken);
				callbacks.put(requestToken, params.get("oauth_callback"));
				send(exchange, 200, ("oauth_token=" + requestToken + "&oauth_token_secret=rts" + lastToken + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
			} else if ((path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) && callbacks.containsKey(token)) {
				String verifier = "v" + (++lastToken);
				verifiers.put(token, verifier);
				exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
				send(exchange, 302, new byte[0]);
			} else if (path.equals("/oauth/access_token") && verifiers.containsKey(token) && verifiers.get(token).equals(params.get("oauth_verifier"))) {
				verifiers.remove(token);
				callbacks.remove(token);
				String accessToken = PEOPLE[0][0] + "-at" + (++lastToken);
				accessTokens.add(accessToken);
				send(exchange, 200, ("oauth_token=" + accessToken + "&oauth_token_secret=ats" + lastToken + "&user_id=" + PEOPLE[0][0] + "&screen_name=" + PEOPLE[0][2]).getBytes(StandardCharsets.UTF_8));
			} else if (!accessTokens.contains(token)) {
				error(exchange, 401, 89, "Invalid or expired token.");
			} else if (callsLeft-- <= 0) {
				error(exchange, 429, 88, "Rate limit exceeded.");
			} else if (path.equals("/1.1/users/show.json")) {
				for (String[] person : PEOPLE) {
					if (person[2].equalsIgnoreCase(params.get("screen_name"))) {
						json(exchange, person(exchange, person).toString());
						return;
					}
				}
				error(exchange, 404, 50, "User not found.");
			} else if (path.equals("/1.1/friends/ids.json")) {
				long cursor = Long.parseLong(params.get("cursor"));
				int from = cursor == -1 ? 1 : cursor > CURSOR && cursor < CURSOR + PEOPLE.length ? (int) (cursor - CURSOR) : PEOPLE.length;
				int to = Math.min(PEOPLE.length, from + idsPerPage);
				JSONArray ids = new JSONArray();
				for (int i = from; i < to; i++) {
					ids.put(Long.parseLong(PEOPLE[i][0]));
				}
				json(exchange, new JSONObject().put("ids", ids).put("next_cursor", to < PEOPLE.length ? CURSOR + to : 0).put("previous_cursor", 0).toString());
			} else if (path.equals("/1.1/users/lookup.json")) {
				// When none of the ids matches, this stub answers with an empty array, unlike
				// Twitter, which answers 404. This stub also takes any number of ids, where
				// Twitter takes at most 100 per call.
				Set<String> wanted = new HashSet<String>();
				for (String id : params.get("user_id").split(",")) {
					wanted.add(id);
				}
				JSONArray users = new JSONArray();
				for (String[] person : PEOPLE) {
					if (wanted.contains(person[0])) {
						users.put(person(exchange, person));
					}
				}
				json(exchange, users.toString());
			} else {
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The query's, the form body's and the OAuth header's parameters.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher matcher = OAUTH_PARAM.matcher(authorization == null ? "" : authorization);
		while (matcher.find()) {
			params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
		}
		return params;
	}

	private static JSONObject person(HttpExchange exchange, String[] person) throws JSONException {
		return new JSONObject().put("id", Long.parseLong(person[0])).put("id_str", person[0]).put("name", person[1])
				.put("screen_name", person[2]).put("location", person[3])
				.put("profile_image_url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/img/" + person[2] + "_normal.png");
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, new JSONObject().put("errors", new JSONArray().put(error)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
