// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): the activity feed, likes,
// follows and user relations (getFeed2, getOtherFeed2, sendFeed2, sendJoinedFeed, sendCommentFeed,
// like, unlike, getLikes, favoriteAdd, favoriteRemove, getOtherFavorites, setUserRelation) and
// update's feed2 and likes. A user's feed holds their own items and those of the users they follow.
package standin.valvobex;

import standin.valvobex.ValvobexServer.Call;
import standin.valvobex.ValvobexServer.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommands {

	/**
	 * messageType as the SDK's feed parser numbers it.
	 */
	private static final int POST = 0, FOLLOWING = 1, JOINED = 2, COMMENTED = 3;

	/**
	 * sendFeed2's optional texts, kept when not empty.
	 */
	private static final String[] POST_TEXTS = {"descImageUrl", "descText", "descSubText", "actionVerb", "actionId"};

	/**
	 * A feed message: its keys as sent, less the users, ids and like count.
	 */
	private static class Message {
		final int id;
		final User sender;
		final User otherUser;
		final JSONObject fields;

		Message(int id, User sender, User otherUser, JSONObject fields) {
			this.id = id;
			this.sender = sender;
			this.otherUser = otherUser;
			this.fields = fields;
		}
	}

	/**
	 * One user's like of a thing.
	 */
	private static class Like {
		final User user;
		final int changeNumber;
		final Date time;

		Like(User user, int changeNumber, Date time) {
			this.user = user;
			this.changeNumber = changeNumber;
			this.time = time;
		}
	}

	/**
	 * A liked thing: its objectId, what the first like said of it (type, object, desc), the post
	 * or topic it is, and its likes, oldest first.
	 */
	private static class Liked {
		final int objectId;
		final JSONObject fields = new JSONObject();
		Message message;
		int topicId;
		int commentId;
		final List<Like> likes = new ArrayList<Like>();

		Liked(int objectId) {
			this.objectId = objectId;
		}
	}

	private final ValvobexServer server;
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, Liked> liked = new LinkedHashMap<String, Liked>();

	FeedCommands(ValvobexServer server) {
		this.server = server;
		server.command("getFeed2", call -> {
			User user = server.user(call);
			return feed(user, circle(user));
		});
		server.command("getOtherFeed2", call -> feed(server.user(call), Collections.singleton(server.user(call.get("otherUserId")))));
		server.command("sendFeed2", this::sendFeed);
		server.command("sendJoinedFeed", call -> add(server.user(call), null, JOINED, new JSONObject()));
		server.command("sendCommentFeed", call -> {
			int topicId = call.getInt("topicId");
			return add(server.user(call), null, COMMENTED, new JSONObject().put("topicId", topicId).put("topicTitle", server.topicCommands.topic(topicId, 0, server.user(call)).optString("title", null)));
		});
		server.command("like", this::like);
		server.command("unlike", call -> {
			Liked thing = liked.get(key(call));
			if (thing != null) {
				thing.likes.remove(like(thing, server.user(call)));
			}
			return new JSONObject();
		});
		server.command("getLikes", this::getLikes);
		server.command("favoriteAdd", call -> {
			User user = server.user(call);
			User other = server.user(call.get("otherUserId"));
			if (user.following.add(other) && "1".equals(call.opt("publish"))) {
				add(user, other, FOLLOWING, new JSONObject());
			}
			return new JSONObject();
		});
		server.command("favoriteRemove", call -> {
			server.user(call).following.remove(server.user(call.get("otherUserId")));
			return new JSONObject();
		});
		server.command("getOtherFavorites", this::getOtherFavorites);
		server.command("setUserRelation", this::setUserRelation);
		server.updatePart((call, user, reply) -> {
			if (reply.has("feed2")) {
				messages(user, circle(user), call.getInt("feedChangeNumber"), reply.getJSONArray("feed2"));
			}
			if (reply.has("likes")) {
				likes(user, circle(user), call.getInt("likesChangeNumber"), reply.getJSONArray("likes"));
			}
		});
	}

	/**
	 * The users who like a thing, oldest like first (their number is its like count): key
	 * "topic:<topicId>" for a topic, "comment:<topicId>:<commentId>" for a comment, the object
	 * string for a post (its id) or another object.
	 */
	public List<User> likers(String key) {
		List<User> users = new ArrayList<User>();
		if (liked.containsKey(key)) {
			for (Like like : liked.get(key).likes) {
				users.add(like.user);
			}
		}
		return users;
	}

	private static Set<User> circle(User user) {
		Set<User> circle = new LinkedHashSet<User>(user.following);
		circle.add(user);
		return circle;
	}

	private JSONObject feed(User viewer, Collection<User> circle) throws JSONException {
		JSONObject reply = new JSONObject().put("messages", new JSONArray()).put("likes", new JSONArray());
		messages(viewer, circle, 0, reply.getJSONArray("messages"));
		likes(viewer, circle, 0, reply.getJSONArray("likes"));
		return reply;
	}

	/**
	 * The circle's messages past the change number, newest first.
	 */
	private void messages(User viewer, Collection<User> circle, int after, JSONArray out) throws JSONException {
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			if (message.id > after && circle.contains(message.sender)) {
				out.put(messageJson(message, viewer));
			}
		}
	}

	private JSONObject messageJson(Message message, User viewer) throws JSONException {
		JSONObject json = new JSONObject(message.fields.toString());
		json.put("id", message.id).put("originalId", message.id).put("sender", server.userJson(message.sender, viewer));
		if (message.otherUser != null) {
			json.put("otherUser", server.userJson(message.otherUser, viewer));
		}
		return json.put("numLikes", likers(String.valueOf(message.id)).size());
	}

	/**
	 * The things the circle liked past the change number, newest like first, each naming only
	 * those likers.
	 */
	private void likes(User viewer, Collection<User> circle, int after, JSONArray out) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Liked thing : liked.values()) {
			JSONArray users = new JSONArray();
			Like newest = null;
			for (int i = thing.likes.size() - 1; i >= 0; i--) {
				Like like = thing.likes.get(i);
				if (like.changeNumber > after && circle.contains(like.user)) {
					users.put(server.userJson(like.user, viewer));
					newest = newest == null ? like : newest;
				}
			}
			if (newest != null) {
				JSONObject json = new JSONObject(thing.fields.toString()).put("objectId", thing.objectId).put("users", users)
						.put("changeNumber", newest.changeNumber).put("time", ValvobexServer.format(newest.time))
						.put("numLikes", thing.likes.size()).put("isLike", like(thing, viewer) != null);
				if (thing.message != null) {
					json.put("feedMessage", messageJson(thing.message, viewer));
				} else if (thing.topicId != 0) {
					json.put("topic", server.topicCommands.topic(thing.topicId, thing.commentId, viewer));
				}
				found.add(json);
			}
		}
		Collections.sort(found, (a, b) -> b.optInt("changeNumber") - a.optInt("changeNumber"));
		for (JSONObject json : found) {
			out.put(json);
		}
	}

	private JSONObject sendFeed(Call call) throws JSONException {
		String contentType = call.opt("contentType");
		JSONObject fields = new JSONObject().put("message", call.get("message")).put("contentType", contentType == null ? "text/plain" : contentType);
		for (String name : POST_TEXTS) {
			if (call.opt(name) != null && !call.opt(name).equals("")) {
				fields.put(name, call.opt(name));
			}
		}
		return add(server.user(call), null, POST, fields);
	}

	/**
	 * A new message from the sender, counted in the sender's "feeds".
	 */
	private JSONObject add(User sender, User otherUser, int type, JSONObject fields) throws JSONException {
		if (!fields.has("message")) {
			fields.put("message", "");
		}
		fields.put("messageType", type).put("time", ValvobexServer.format(server.now()));
		messages.add(new Message(server.nextId(), sender, otherUser, fields));
		sender.profile.put("feeds", sender.profile.optInt("feeds") + 1);
		return new JSONObject();
	}

	/**
	 * The liked thing's key: a topic or comment by its ids, a post or object by its object string.
	 */
	private static String key(Call call) {
		if (call.opt("topicId") == null) {
			return call.get("object");
		}
		return call.opt("commentId") == null ? "topic:" + call.getInt("topicId") : "comment:" + call.getInt("topicId") + ":" + call.getInt("commentId");
	}

	private JSONObject like(Call call) throws JSONException {
		User user = server.user(call);
		String key = key(call);
		Liked thing = liked.get(key);
		if (thing == null) {
			thing = new Liked(server.nextId());
			thing.fields.put("type", call.opt("objectType")).put("object", call.opt("object")).put("desc", call.opt("objectDesc"));
			if (call.opt("feedId") != null) {
				thing.message = message(call.getInt("feedId"));
			} else if (call.opt("topicId") != null) {
				thing.topicId = call.getInt("topicId");
				thing.commentId = call.opt("commentId") == null ? 0 : call.getInt("commentId");
			}
			liked.put(key, thing);
		}
		if (like(thing, user) == null) {
			thing.likes.add(new Like(user, server.nextId(), server.now()));
		}
		return new JSONObject();
	}

	private static Like like(Liked thing, User user) {
		for (Like like : thing.likes) {
			if (like.user == user) {
				return like;
			}
		}
		return null;
	}

	private Message message(int id) {
		for (Message message : messages) {
			if (message.id == id) {
				return message;
			}
		}
		throw new ValvobexServer.Refusal("unknown feedId");
	}

	/**
	 * One thing's like count and whether the caller (optional here) likes it.
	 */
	private JSONObject getLikes(Call call) throws JSONException {
		String key = call.get("object");
		Liked thing = liked.get(key);
		String userId = call.opt("userId");
		boolean isLike = thing != null && userId != null && !userId.equals("") && like(thing, server.user(call)) != null;
		return new JSONObject().put("object", key).put("numLikes", likers(key).size()).put("isLike", isLike);
	}

	/**
	 * direction 0: the other user's followers; 1: the users the other follows.
	 */
	private JSONObject getOtherFavorites(Call call) throws JSONException {
		User user = server.user(call);
		User other = server.user(call.get("otherUserId"));
		int direction = call.getInt("direction");
		if (direction != 0 && direction != 1) {
			throw new ValvobexServer.Refusal("bad direction");
		}
		JSONArray users = new JSONArray();
		for (User listed : direction == 0 ? server.followers(other) : other.following) {
			users.put(server.userJson(listed, user));
		}
		return new JSONObject().put("users", users);
	}

	/**
	 * type b blocks, r reports; value 1 sets the relation, 0 clears it.
	 */
	private JSONObject setUserRelation(Call call) throws JSONException {
		User user = server.user(call);
		User other = server.user(call.get("otherUserId"));
		String type = call.get("type");
		if (!type.equals("b") && !type.equals("r")) {
			throw new ValvobexServer.Refusal("bad type");
		}
		Set<User> relation = type.equals("b") ? user.blocked : user.reported;
		if (call.getInt("value") == 1) {
			relation.add(other);
		} else {
			relation.remove(other);
		}
		return new JSONObject();
	}
}
