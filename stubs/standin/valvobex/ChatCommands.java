// Part of the stand-in for the Valvobex SDK's server (ValvobexServer): messages between users and to
// the app's owner ("_OWNER", the system chat, which feedback also reaches): getChats, getChat,
// sendMessage and update's messages.
package standin.valvobex;

import standin.valvobex.ValvobexServer.Call;
import standin.valvobex.ValvobexServer.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatCommands {

	/**
	 * A message as sent; messageType (0 chat, 1 feedback, 2 bug, 3 feature request) and rating
	 * (stars, 0 none) as the sender gave them.
	 */
	public static class Message {
		public final int changeNumber;
		public final Date time;
		public final User sender;
		public final User to;
		public final String message;
		public final String contentType;
		public final int messageType;
		public final int rating;

		Message(int changeNumber, Date time, User sender, User to, String message, String contentType, int messageType, int rating) {
			this.changeNumber = changeNumber;
			this.time = time;
			this.sender = sender;
			this.to = to;
			this.message = message;
			this.contentType = contentType;
			this.messageType = messageType;
			this.rating = rating;
		}
	}

	/**
	 * The app's own user, named after the app; it sends nothing.
	 */
	public final User owner = new User("_OWNER");
	/**
	 * Every message sent, oldest first.
	 */
	public final List<Message> messages = new ArrayList<Message>();

	private final ValvobexServer server;

	ChatCommands(ValvobexServer server) {
		this.server = server;
		server.command("getChats", this::getChats);
		server.command("getChat", call -> {
			User user = server.user(call);
			return new JSONObject().put("chat", chat(user, other(call.get("otherUserId")), call.getInt("offset")));
		});
		server.command("sendMessage", this::sendMessage);
		// The messages to the caller past its change number, newest first.
		server.updatePart((call, user, reply) -> {
			if (reply.has("messages")) {
				int changeNumber = call.getInt("changeNumber");
				for (int i = messages.size() - 1; i >= 0 && messages.get(i).changeNumber > changeNumber; i--) {
					if (messages.get(i).to == user) {
						reply.getJSONArray("messages").put(json(messages.get(i), user));
					}
				}
			}
		});
	}

	private User other(String userId) {
		return userId.equals(owner.userId) ? owner : server.user(userId);
	}

	/**
	 * One chat per user the caller exchanged messages with, the latest first.
	 */
	private JSONObject getChats(Call call) throws JSONException {
		User user = server.user(call);
		Set<User> others = new LinkedHashSet<User>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			if (message.sender == user || message.to == user) {
				others.add(message.sender == user ? message.to : message.sender);
			}
		}
		JSONArray chats = new JSONArray();
		for (User other : others) {
			chats.put(chat(user, other, 0));
		}
		return new JSONObject().put("chats", chats);
	}

	/**
	 * One page (the app data's maxMessagesPerUpdate) of the messages between the two, newest first,
	 * past the offset newest ones.
	 */
	private JSONObject chat(User user, User other, int offset) throws JSONException {
		int page = server.data.getJSONObject("appData").optInt("maxMessagesPerUpdate", 10);
		JSONArray list = new JSONArray();
		int skipped = 0;
		for (int i = messages.size() - 1; i >= 0 && list.length() < page; i--) {
			Message message = messages.get(i);
			if ((message.sender == user && message.to == other || message.sender == other && message.to == user) && skipped++ >= offset) {
				list.put(json(message, user));
			}
		}
		return new JSONObject().put("user", userJson(other, user)).put("messages", list).put("isSystem", other == owner);
	}

	/**
	 * From the sender (senderUserId) to userId, a user or the owner.
	 */
	private JSONObject sendMessage(Call call) throws JSONException {
		User sender = server.user(call.get("senderUserId"));
		User to = other(call.get("userId"));
		int messageType = call.opt("messageType") == null ? 0 : call.getInt("messageType");
		int rating = call.opt("rating") == null ? 0 : call.getInt("rating");
		messages.add(new Message(server.nextId(), server.now(), sender, to, call.get("message"), call.get("contentType"), messageType, rating));
		return new JSONObject();
	}

	private JSONObject json(Message message, User viewer) throws JSONException {
		return new JSONObject().put("sender", userJson(message.sender, viewer)).put("message", message.message)
				.put("contentType", message.contentType).put("changeNumber", message.changeNumber).put("messageType", message.messageType)
				.put("isSystem", message.sender == owner).put("time", ValvobexServer.format(message.time));
	}

	private JSONObject userJson(User user, User viewer) throws JSONException {
		JSONObject json = server.userJson(user, viewer);
		return user == owner ? json.put("firstName", server.data.getJSONObject("appData").getString("appName")) : json;
	}
}
