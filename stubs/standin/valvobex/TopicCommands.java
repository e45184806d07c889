// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): the chatroom's topics, written
// by the app's owner (the data file's "topics"), and their comments: getTopics, getTopic, addComment,
// deleteComment and update's topics and open topic. Like counts come from the feed area's likes.
package standin.valvobex;

import standin.valvobex.ValvobexServer.Call;
import standin.valvobex.ValvobexServer.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicCommands {

	/**
	 * A topic: its keys in the data file, its comments, oldest first, and the change number of its
	 * last change (a comment added or deleted, the topic removed).
	 */
	private static class Topic {
		final JSONObject fields;
		final List<Comment> comments = new ArrayList<Comment>();
		int changeNumber;
		boolean removed;

		Topic(JSONObject fields, int changeNumber) {
			this.fields = fields;
			this.changeNumber = changeNumber;
		}
	}

	/**
	 * A comment; its id is the change number it was added with.
	 */
	private record Comment(int id, User user, String text, Date time) {
	}

	private final ValvobexServer server;
	private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();

	TopicCommands(ValvobexServer server) {
		this.server = server;
		JSONArray written = server.data.optJSONArray("topics");
		for (int i = 0; written != null && i < written.length(); i++) {
			JSONObject fields = written.optJSONObject(i);
			topics.put(fields.optInt("id"), new Topic(fields, server.nextId()));
		}
		server.command("getTopics", call -> {
			User user = server.user(call);
			JSONObject reply = new JSONObject().put("changeNumber", 0).put("topics", new JSONArray());
			changes(user, 0, reply);
			return reply;
		});
		server.command("getTopic", call -> new JSONObject().put("topic", json(topic(call), server.user(call), comment -> true)));
		server.command("addComment", call -> {
			User user = server.user(call);
			Topic topic = topic(call);
			topic.changeNumber = server.nextId();
			topic.comments.add(new Comment(topic.changeNumber, user, call.get("text"), server.now()));
			return new JSONObject();
		});
		server.command("deleteComment", call -> {
			User user = server.user(call);
			Topic topic = topic(call);
			int commentId = call.getInt("commentId");
			if (!topic.comments.removeIf(comment -> comment.id() == commentId && comment.user() == user)) {
				throw new ValvobexServer.Refusal("no such comment of the caller");
			}
			topic.changeNumber = server.nextId();
			return new JSONObject();
		});
		server.updatePart((call, user, reply) -> {
			if (reply.has("topics")) {
				changes(user, call.getInt("topicsChangeNumber"), reply.getJSONObject("topics"));
			}
			// The open topic, with only the comments past the caller's change number for it.
			if (reply.has("topic")) {
				Topic topic = topics.get(call.getInt("topicId"));
				int after = call.getInt("topicChangeNumber");
				if (topic != null && !topic.removed && topic.changeNumber > after) {
					reply.getJSONObject("topic").put("topic", json(topic, user, comment -> comment.id() > after));
				}
			}
		});
	}

	/**
	 * The owner takes a topic down: it leaves the users' lists with their next poll.
	 */
	public void remove(int topicId) {
		synchronized (server) {
			topics.get(topicId).removed = true;
			topics.get(topicId).changeNumber = server.nextId();
		}
	}

	/**
	 * A topic as the feed shows it (just its id when unknown), with only the given comment.
	 */
	JSONObject topic(int topicId, int commentId, User viewer) throws JSONException {
		Topic topic = topics.get(topicId);
		return topic == null ? new JSONObject().put("id", topicId) : json(topic, viewer, comment -> comment.id() == commentId);
	}

	/**
	 * The topics changed past the change number, without comments; a removed one as its id alone,
	 * unless the caller had no topics yet (0). The reply's change number moves to the latest.
	 */
	private void changes(User viewer, int after, JSONObject reply) throws JSONException {
		for (Topic topic : topics.values()) {
			if (topic.changeNumber > after && !topic.removed) {
				reply.getJSONArray("topics").put(json(topic, viewer, comment -> false));
			} else if (topic.changeNumber > after && after > 0) {
				reply.getJSONArray("topics").put(new JSONObject().put("id", topic.fields.getInt("id")).put("removed", true));
			}
			reply.put("changeNumber", Math.max(reply.getInt("changeNumber"), topic.changeNumber));
		}
	}

	private Topic topic(Call call) {
		Topic topic = topics.get(call.getInt("topicId"));
		if (topic == null || topic.removed) {
			throw new ValvobexServer.Refusal("unknown topic");
		}
		return topic;
	}

	private JSONObject json(Topic topic, User viewer, Predicate<Comment> sent) throws JSONException {
		int id = topic.fields.getInt("id");
		JSONObject owner = server.userJson(server.chatCommands.owner, viewer).put("firstName", server.data.getJSONObject("appData").getString("appName"));
		JSONObject json = new JSONObject(topic.fields.toString()).put("user", owner).put("changeNumber", topic.changeNumber)
				.put("nComments", topic.comments.size()).put("nLikes", server.feedCommands.likers("topic:" + id).size());
		JSONArray comments = new JSONArray();
		for (Comment comment : topic.comments) {
			if (sent.test(comment)) {
				comments.put(new JSONObject().put("id", comment.id()).put("user", server.userJson(comment.user(), viewer)).put("text", comment.text())
						.put("time", ValvobexServer.format(comment.time())).put("nLikes", server.feedCommands.likers("comment:" + id + ":" + comment.id()).size()));
			}
		}
		return json.put("comments", comments);
	}
}
