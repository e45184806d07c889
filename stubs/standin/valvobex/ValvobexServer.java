// Stand-in for the Valvobex SDK's server: an in-memory server on loopback that answers the SDK's
// GET calls (<address>?command=<name>&...) with the JSON replies ValvobexProtocolWrapper parses.
// Its app data and ads come from valvobex-server.json beside it, its pictures from img/; each
// area's commands and its part of update live in their own file, registered in registerAreas.
package standin.valvobex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexServer {

	/**
	 * Read from the working directory, the project's top, as Maven and the start run have it.
	 */
	private static final String DIR = "stubs/standin/valvobex/";

	private static ValvobexServer running;

	/**
	 * One command's work: the reply to a call.
	 */
	public interface Command {
		JSONObject run(Call call) throws JSONException;
	}

	/**
	 * An area's part of update: adds its keys to the calling user's reply.
	 */
	public interface UpdatePart {
		void fill(Call call, User user, JSONObject reply) throws JSONException;
	}

	/**
	 * A user the server made: the profile that setUserData and the areas keep (sent as the user's
	 * keys), the users this one follows, and those this one blocked or reported.
	 */
	public static class User {
		public final String userId;
		public final JSONObject profile = new JSONObject();
		public final Set<User> following = new LinkedHashSet<User>();
		public final Set<User> blocked = new LinkedHashSet<User>();
		public final Set<User> reported = new LinkedHashSet<User>();

		User(String userId) {
			this.userId = userId;
		}
	}

	/**
	 * A refused call: its message goes back as {"error": message}.
	 */
	public static class Refusal extends RuntimeException {
		public Refusal(String message) {
			super(message);
		}
	}

	/**
	 * One call's parameters, decoded; a repeated name keeps its first value.
	 */
	public static class Call {
		private final Map<String, String> params = new HashMap<String, String>();

		Call(String query) throws UnsupportedEncodingException {
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (!params.containsKey(name)) {
					params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		/**
		 * Null when the call lacks it.
		 */
		public String opt(String name) {
			return params.get(name);
		}

		/**
		 * A required parameter: absent or empty refuses the call.
		 */
		public String get(String name) {
			String value = params.get(name);
			if (value == null || value.equals("")) {
				throw new Refusal("missing " + name);
			}
			return value;
		}

		public int getInt(String name) {
			try {
				return Integer.parseInt(get(name));
			} catch (NumberFormatException e) {
				throw new Refusal("bad " + name);
			}
		}

		public long getLong(String name) {
			try {
				return Long.parseLong(get(name));
			} catch (NumberFormatException e) {
				throw new Refusal("bad " + name);
			}
		}
	}

	/**
	 * The data file, with ${server} replaced by this server's root (http://127.0.0.1:port).
	 */
	public final JSONObject data;
	public final String appId;
	/**
	 * The areas, made anew by each reset; tests read their state through these.
	 */
	public StartCommands startCommands;
	public ChatCommands chatCommands;
	public FeedCommands feedCommands;
	public HostCommands hostCommands;
	public TopicCommands topicCommands;
	public SocialCommands socialCommands;

	private final HttpServer http;
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final List<UpdatePart> updateParts = new ArrayList<UpdatePart>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private int lastId;
	private final String fileAppData;

	/**
	 * Starts the server once per class loader (a JVM, or a Robolectric sandbox) and returns it.
	 */
	public static synchronized ValvobexServer start() throws IOException, JSONException {
		if (running == null) {
			running = new ValvobexServer();
		}
		return running;
	}

	private ValvobexServer() throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		String text = new String(Files.readAllBytes(new File(DIR + "valvobex-server.json").toPath()), StandardCharsets.UTF_8);
		data = new JSONObject(text.replace("${server}", root()));
		appId = data.getString("appId");
		fileAppData = data.getJSONObject("appData").toString();
		http.createContext("/api", this::answer);
		http.createContext("/img/", this::picture);
		http.createContext("/graph/", this::facebookPicture);
		reset();
		startDaemon(http);
	}

	/**
	 * Starts an HTTP server whose dispatcher thread takes the daemon status of the thread that
	 * starts it, so the server never keeps a JVM alive.
	 */
	public static void startDaemon(HttpServer http) throws IOException {
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * What ValvobexHelper.setServerAddress takes.
	 */
	public String address() {
		return root() + "/api?command=";
	}

	/**
	 * What ValvobexConstants.setFacebookGraphAddress takes: Facebook's profile pictures, served
	 * here for the Facebook stand-in's people.
	 */
	public String facebookGraphAddress() {
		return root() + "/graph/";
	}

	/**
	 * Forgets every user and all that the areas hold, and takes the file's app data again, as a
	 * server just set up; ids and the clock go on, so nothing said before is reused.
	 */
	public synchronized void reset() throws JSONException {
		data.put("appData", new JSONObject(fileAppData));
		users.clear();
		commands.clear();
		updateParts.clear();
		command("update", this::update);
		registerAreas();
	}

	/**
	 * One line per area.
	 */
	private void registerAreas() {
		startCommands = new StartCommands(this);
		chatCommands = new ChatCommands(this);
		feedCommands = new FeedCommands(this);
		hostCommands = new HostCommands(this);
		topicCommands = new TopicCommands(this);
		socialCommands = new SocialCommands(this);
	}

	public void command(String name, Command command) {
		commands.put(name, command);
	}

	public void updatePart(UpdatePart part) {
		updateParts.add(part);
	}

	/**
	 * The frame of update: an empty list for each part the call wants, which the areas' parts fill;
	 * the wanted topics keep the caller's change number until a part moves it.
	 */
	private JSONObject update(Call call) throws JSONException {
		User user = user(call);
		JSONObject reply = new JSONObject();
		if ("1".equals(call.opt("wantMessages"))) {
			reply.put("messages", new JSONArray());
		}
		if ("1".equals(call.opt("wantFeed2"))) {
			reply.put("feed2", new JSONArray());
		}
		if ("1".equals(call.opt("wantLikes"))) {
			reply.put("likes", new JSONArray());
		}
		if ("1".equals(call.opt("wantTopics"))) {
			reply.put("topics", new JSONObject().put("changeNumber", call.getInt("topicsChangeNumber")).put("topics", new JSONArray()));
		}
		if ("1".equals(call.opt("wantTopic"))) {
			reply.put("topic", new JSONObject());
		}
		for (UpdatePart part : updateParts) {
			part.fill(call, user, reply);
		}
		return reply;
	}

	public synchronized User newUser() {
		User user = new User("u" + nextId());
		users.put(user.userId, user);
		return user;
	}

	/**
	 * The caller named by the call's userId; an unknown one refuses the call.
	 */
	public User user(Call call) {
		return user(call.get("userId"));
	}

	public User user(String userId) {
		User user = users.get(userId);
		if (user == null) {
			throw new Refusal("unknown user");
		}
		return user;
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	public List<User> followers(User user) {
		List<User> followers = new ArrayList<User>();
		for (User other : users.values()) {
			if (other.following.contains(user)) {
				followers.add(other);
			}
		}
		return followers;
	}

	/**
	 * A user's keys as the parsers read them, with isFavorite, isBlocked and isReported as the
	 * viewer sees them.
	 */
	public JSONObject userJson(User user, User viewer) throws JSONException {
		JSONObject json = new JSONObject();
		for (Iterator<String> keys = user.profile.keys(); keys.hasNext();) {
			String key = keys.next();
			json.put(key, user.profile.get(key));
		}
		json.put("appId", appId);
		json.put("userId", user.userId);
		json.put("followers", followers(user).size());
		json.put("following", user.following.size());
		json.put("isFavorite", viewer.following.contains(user));
		json.put("isBlocked", viewer.blocked.contains(user));
		json.put("isReported", viewer.reported.contains(user));
		return json;
	}

	/**
	 * Ids and change numbers, one rising sequence.
	 */
	public synchronized int nextId() {
		return ++lastId;
	}

	/**
	 * The server's clock: the real one, to the second, so calls in the same second share a time.
	 */
	public Date now() {
		return new Date(System.currentTimeMillis() / 1000 * 1000);
	}

	/**
	 * The replies' time format, in the device's zone as the SDK reads it.
	 */
	public static String format(Date time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			Call call = new Call(exchange.getRequestURI().getRawQuery());
			Command command = commands.get(call.get("command"));
			if (command == null) {
				throw new Refusal("unknown command");
			}
			if (!call.get("appId").equals(appId)) {
				throw new Refusal("unknown appId");
			}
			reply = command.run(call);
		} catch (RuntimeException | JSONException e) {
			reply = new JSONObject(Collections.singletonMap("error", e instanceof Refusal ? e.getMessage() : e.toString()));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void picture(HttpExchange exchange) throws IOException {
		File file = new File(DIR + exchange.getRequestURI().getPath().substring(1));
		if (file.isFile()) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	/**
	 * /graph/<id>/picture: every person's Facebook picture is the same plain one.
	 */
	private void facebookPicture(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		send(exchange, 200, Files.readAllBytes(new File(DIR + "img/person.png").toPath()));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
