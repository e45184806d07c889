package com.valvobex.general;

import android.content.Context;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexTopic.Comment;
import com.valvobex.utils.ValvobexLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-user state kept on the device: profile fields plus like sets and chat maps. Each set or map
 * is stored in its own private file through Java serialisation. The key classes must therefore
 * stay Serializable and keep their equals and hashCode compatible with stored data.
 */
public class ValvobexUserInfo{
	
	private final static String USER_MESSAGES_MAP_FILE_NAME = "userMessagesMap.dat";
	private final static String DELETED_CHATS_FILE_NAME = "deletedChatsMap.dat";
	private final static String LIKED_ITEMS_SET_FILE_NAME = "likedItemsSet.dat";
	private final static String LIKED_FEEDS_SET_FILE_NAME = "likedFeedsSet.dat";
	private final static String LIKED_TOPICS_SET_FILE_NAME = "likedTopicsSet.dat";
	private final static String LIKED_TOPIC_COMMENTS_SET_FILE_NAME = "likedTopicCommentsSet.dat";

	
	public String userId;
	
	public int useNetwork;
	public String facebookFirstName;
	public String facebookLastName;
	public String facebookPhotoUrl;
	public String facebookAuthToken;
	public long facebookAuthExpires;
	public String facebookLocation;
	public String twitterDisplayName;
	public String twitterPhotoUrl;
	public String twitterAuthToken;
	public String twitterAuthSecret;
	public String twitterLocation;
	public boolean displayNewMessage;
	
	/**
	 * Change counters are plain ints with no synchronisation. The lastSeen values are compared
	 * with them elsewhere to detect unseen changes.
	 */
	public int messagesChangeNumber = 0;
	public int topicsChangeNumber = 0;
	public int feedChangeNumber = 0;
	public int likesChangeNumber = 0;
	
	public int lastSeenFeedChangeNumber = 0;
	public int lastSeenLikesChangeNumber = 0;
	
	private Map<ValvobexUserIdentifier, Integer> deletedChatsMap = new HashMap<ValvobexUserIdentifier, Integer>();
	private Map<ValvobexUserIdentifier, Integer> newMessagesMap = new HashMap<ValvobexUserIdentifier, Integer>();
	private Set<ValvobexFeedIdentifier> likedFeeds = new HashSet<ValvobexFeedIdentifier>();
	private Set<ValvobexLikeItemIdentifier> likedItems = new HashSet<ValvobexLikeItemIdentifier>();
	private Set<ValvobexTopicIdentifier> likedTopics = new HashSet<ValvobexTopicIdentifier>();
	private Set<ValvobexTopicCommentIdentifier> likedTopicComments = new HashSet<ValvobexTopicCommentIdentifier>();
	
	public void writeDeletedChatsMap(Context context) {
		// openFileOutput with MODE_PRIVATE truncates the file, so the file holds only the
		// latest snapshot. If writeObject fails, the file may be left partial. The read methods
		// then log the error and keep their defaults.
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(DELETED_CHATS_FILE_NAME, Context.MODE_PRIVATE))) {
			// The lock is held during serialisation so that a concurrent add or remove cannot
			// cause a ConcurrentModificationException while the map is being walked.
			synchronized (deletedChatsMap) {
				os.writeObject(deletedChatsMap);	
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeNewMessagesMap(Context context) {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(USER_MESSAGES_MAP_FILE_NAME, Context.MODE_PRIVATE))) {
			synchronized (newMessagesMap) {
				os.writeObject(newMessagesMap);	
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedFeedsSet(Context context) {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(LIKED_FEEDS_SET_FILE_NAME, Context.MODE_PRIVATE))) {
			synchronized (likedFeeds) {
				os.writeObject(likedFeeds);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedItemsSet(Context context) {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(LIKED_ITEMS_SET_FILE_NAME, Context.MODE_PRIVATE))) {
			synchronized (likedItems) {
				os.writeObject(likedItems);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedTopicsSet(Context context) {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(LIKED_TOPICS_SET_FILE_NAME, Context.MODE_PRIVATE))) {
			synchronized (likedTopics) {
				os.writeObject(likedTopics);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLikedTopicCommentsSet(Context context) {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput(LIKED_TOPIC_COMMENTS_SET_FILE_NAME, Context.MODE_PRIVATE))) {
			synchronized (likedTopicComments) {
				os.writeObject(likedTopicComments);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public void readNewMessagesMap(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(USER_MESSAGES_MAP_FILE_NAME))) {
			// Replaces the map object itself. A thread that is already synchronized on the old map
			// will not block callers that now lock the new one, so this should run before other
			// threads use the object.
			newMessagesMap = (Map<ValvobexUserIdentifier, Integer>)is.readObject();	
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readDeletedChatsMap(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(DELETED_CHATS_FILE_NAME))) {
			deletedChatsMap = (Map<ValvobexUserIdentifier, Integer>)is.readObject();	
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedFeedsSet(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(LIKED_FEEDS_SET_FILE_NAME))) {
			likedFeeds = (Set<ValvobexFeedIdentifier>)is.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedItemsSet(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(LIKED_ITEMS_SET_FILE_NAME))) {
			// The inner catch also covers ClassNotFoundException and casting errors, so a set
			// written with an incompatible class is logged and the empty in-memory set is kept.
			try {
				likedItems = (Set<ValvobexLikeItemIdentifier>)is.readObject();
			} catch (Throwable e) {
				ValvobexLogger.e("Cannot read likedItems", e);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedTopicsSet(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(LIKED_TOPICS_SET_FILE_NAME))) {
			try {
				likedTopics = (Set<ValvobexTopicIdentifier>)is.readObject();
			} catch (Throwable e) {
				ValvobexLogger.e("Cannot read likedTopics", e);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readLikedTopicCommentsSet(Context context) {
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput(LIKED_TOPIC_COMMENTS_SET_FILE_NAME))) {
			try {
				likedTopicComments = (Set<ValvobexTopicCommentIdentifier>)is.readObject();
			} catch (Throwable e) {
				ValvobexLogger.e("Cannot read likedTopicComments", e);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean getFeedLiked(ValvobexFeedMessage feed) {
		// Guards against a null sender because getFeedIdentifier reads sender.appId. An originalId
		// of 0 is treated as having no stable id, so it is never liked.
		if (feed == null || feed.sender == null || feed.originalId == 0) return false;
		ValvobexFeedIdentifier uid = getFeedIdentifier(feed);
		synchronized(likedFeeds) {
			return likedFeeds.contains(uid);
		}
	}
	
	public boolean getObjectLiked(String objectId) {
		// Empty or null ids are never stored, so they always read as not liked.
		if (objectId == null || objectId.equals("")) return false;
		ValvobexLikeItemIdentifier uid = getLikeItemIdentifier(objectId);
		synchronized (likedItems) {
			return likedItems.contains(uid);
		}
	}
	
	public void setObjectLiked(Context context, String objectId, boolean liked) {
		if (objectId == null || objectId.equals("")) return;
		ValvobexLikeItemIdentifier uid = getLikeItemIdentifier(objectId);
		synchronized(likedItems) {
			if (liked) likedItems.add(uid);
			else likedItems.remove(uid);
		}
		writeLikedItemsSet(context);
	}
	
	public boolean getItemLiked(ValvobexLikeObject item) {
		if (item == null || item.data == null) return false;
		ValvobexLikeItemIdentifier uid = getLikeItemIdentifier(item);
		synchronized(likedItems) {
			return likedItems.contains(uid);
		}
	}
	
	public boolean getTopicLiked(ValvobexTopic topic) {
		if (topic == null) return false;
		ValvobexTopicIdentifier uid = getTopicIdentifier(topic);
		synchronized(likedTopics) {
			return likedTopics.contains(uid);
		}
	}
	
	public boolean getTopicCommentLiked(int topicId, Comment comment) {
		if (comment == null) return false;
		ValvobexTopicCommentIdentifier uid = getTopicCommentIdentifier(topicId, comment);
		synchronized (likedTopicComments) {
			return likedTopicComments.contains(uid);
		}
	} 
	
	/**
	 * Unlike setFeedLiked and setItemLiked there is no null check here. A null topic throws in
	 * getTopicIdentifier.
	 */
	public void setTopicLiked(Context context, ValvobexTopic topic, boolean liked) {
		ValvobexTopicIdentifier uid = getTopicIdentifier(topic);
		synchronized (likedTopics) {
			if (liked) likedTopics.add(uid);
			else likedTopics.remove(uid);
		}
		writeLikedTopicsSet(context);
	}
	
	/**
	 * A null comment throws in getTopicCommentIdentifier, because no null check comes before it.
	 */
	public void setTopicCommentLiked(Context context, int topicId, Comment comment, boolean liked) {
		ValvobexTopicCommentIdentifier uid =getTopicCommentIdentifier(topicId, comment);
		synchronized(likedTopicComments) {
			if (liked) likedTopicComments.add(uid);
			else likedTopicComments.remove(uid);
		}
		writeLikedTopicCommentsSet(context);
	}
	
	public void setFeedLiked(Context context, ValvobexFeedMessage feed, boolean liked) {
		if (feed == null || feed.sender == null || feed.originalId == 0) return;
		ValvobexFeedIdentifier uid = getFeedIdentifier(feed);
		synchronized(likedFeeds) {
			if (liked) likedFeeds.add(uid);
			else likedFeeds.remove(uid);
		}
		writeLikedFeedsSet(context);
	}
	
	public void setItemLiked(Context context, ValvobexLikeObject item, boolean liked) {
		if (item == null || item.data == null) return;
		ValvobexLikeItemIdentifier uid = getLikeItemIdentifier(item);
		synchronized(likedItems) {
			if (liked) likedItems.add(uid);
			else likedItems.remove(uid);				
		}
		writeLikedItemsSet(context);
	}
	
	private ValvobexFeedIdentifier getFeedIdentifier(ValvobexFeedMessage feed) {
		ValvobexFeedIdentifier uid = new ValvobexFeedIdentifier();
		uid.appId = feed.sender.appId;
		uid.feedId = feed.originalId;
		return uid;
	}
	
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(ValvobexLikeObject item) {
		ValvobexLikeItemIdentifier uid = new ValvobexLikeItemIdentifier();
		uid.appId = item.appId;
		uid.itemId = item.data;
		return uid;
	}
	
	private ValvobexTopicIdentifier getTopicIdentifier(ValvobexTopic topic) {
		ValvobexTopicIdentifier uid = new ValvobexTopicIdentifier();
		// A topic with no user gives a null identifier. The HashSet accepts null, so every such
		// topic shares one liked/unliked state.
		if (topic.user == null) uid = null;
		else {
			uid.appId = topic.user.appId;
			uid.topicId = topic.id;		
		}
		return uid;
	}
	
	private ValvobexTopicCommentIdentifier getTopicCommentIdentifier(int topicId, Comment comment) {
		ValvobexTopicCommentIdentifier uid = new ValvobexTopicCommentIdentifier();
		// A comment with no user gives a null identifier. As with topics, all such comments share
		// the single null entry in the set.
		if (comment.user == null) {
			uid = null;
		} else {
			uid.appId = comment.user.appId;
			uid.topicId = topicId;
			uid.commentId = comment.id;	
		}
		return uid;
	}
	
	/**
	 * String ids are always tied to the current application's appId. An object liked from another
	 * app is never matched through this path.
	 */
	private ValvobexLikeItemIdentifier getLikeItemIdentifier(String objectId) {
		ValvobexLikeItemIdentifier uid = new ValvobexLikeItemIdentifier();
		uid.appId = ValvobexPreferences.appId;
		uid.itemId = objectId;
		return uid;
	}
	
	/**
	 * Resetting the count to 0 rather than removing the entry has the same effect for
	 * hasNewMessages and getNumberOfNewMessages, which treat a missing entry and 0 alike.
	 */
	public void setChatViewed(Context context, ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (newMessagesMap) {
			newMessagesMap.put(uid, 0);
		}
		writeNewMessagesMap(context);
	}
	
	public void setChatViewed(Context context, ValvobexMessage message) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(message.sender);
		synchronized (newMessagesMap) {
			newMessagesMap.put(uid, 0);
		}
		writeNewMessagesMap(context);
	}
	
	public void setChatDeleted(Context context, ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (deletedChatsMap) {
			// Records the id of message 0, the newest, rather than a flag, so isChatDeleted can
			// tell a later message apart. An empty messages list throws before anything is
			// written.
			deletedChatsMap.put(uid, chat.messages.get(0).messageId);
		}
		writeDeletedChatsMap(context);
	}
	
	public boolean hasNewMessages(ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (newMessagesMap) {
			Integer messagesNumber = newMessagesMap.get(uid);
			if (messagesNumber == null || messagesNumber == 0) { 
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * A missing entry and 0 both return 0, so callers never receive null.
	 */
	public int getNumberOfNewMessages(ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (newMessagesMap) {
			Integer messagesNumber = newMessagesMap.get(uid);
			if (messagesNumber == null || messagesNumber == 0) { 
				return 0;
			} else {
				return messagesNumber;
			}
		}
	}
	
	/**
	 * Only updates the in-memory count. Unlike setChatViewed it does not call writeNewMessagesMap,
	 * so the new count is stored only when some other call writes the map.
	 */
	public void addNewMessage(ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (newMessagesMap) {
			Integer messagesNumber = newMessagesMap.get(uid);
			if (messagesNumber == null) {
				messagesNumber = 0;
			}
			// A missing entry counts as zero, so the first message for a user stores 1, the next
			// stores 2.
			messagesNumber = messagesNumber + 1;
			newMessagesMap.put(uid, messagesNumber);
		}
	}
	
	public boolean isChatDeleted(ValvobexChat chat) {
		ValvobexUserIdentifier uid = new ValvobexUserIdentifier(chat.user);
		synchronized (deletedChatsMap) {
			// Compares the newest message id (index 0 in the list) with the id stored at delete
			// time, so a chat reopens as soon as a newer message arrives. Unboxing the stored
			// Integer is safe here only because containsKey is checked first. An empty messages
			// list throws IndexOutOfBoundsException.
			return deletedChatsMap.containsKey(uid) && chat.messages.get(0).messageId == deletedChatsMap.get(uid);
		}
	}
	
}
