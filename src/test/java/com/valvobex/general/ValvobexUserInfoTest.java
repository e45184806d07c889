/*
 * Checks that likes set on one user-info instance are written out and come back on a new instance
 * once each of the four read methods has run. The helpers build feed messages, like objects,
 * topics and topic comments with fixed app and user ids. Each call makes a new object, so the
 * assertions depend on likes being matched by value, and they show that a different id or topic id
 * does not match.
 */
package com.valvobex.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexUserInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void likesSurviveTheirFiles() {
		// Set before any write or read, so both instances run under the same app id.
		ValvobexPreferences.appId = "app";
		ValvobexUserInfo written = new ValvobexUserInfo();
		written.setFeedLiked(context, feed(7), true);
		written.setItemLiked(context, item("video-1"), true);
		written.setTopicLiked(context, topic(3), true);
		written.setTopicCommentLiked(context, 3, comment(9), true);

		// A new instance knows only what its files hold; fresh objects with equal values match.
		ValvobexUserInfo read = new ValvobexUserInfo();
		// One read call for each kind of like, matching the four setter calls on the writing
		// instance.
		read.readLikedFeedsSet(context);
		read.readLikedItemsSet(context);
		read.readLikedTopicsSet(context);
		read.readLikedTopicCommentsSet(context);
		assertTrue(read.getFeedLiked(feed(7)));
		assertFalse(read.getFeedLiked(feed(8)));
		assertTrue(read.getItemLiked(item("video-1")));
		// getObjectLiked takes only the data string, so the item liked as video-1 matches here
		// without any like object.
		assertTrue(read.getObjectLiked("video-1"));
		assertFalse(read.getObjectLiked("video-2"));
		assertTrue(read.getTopicLiked(topic(3)));
		assertFalse(read.getTopicLiked(topic(4)));
		assertTrue(read.getTopicCommentLiked(3, comment(9)));
		// The same comment id under a different topic id is not liked, so a comment like is tied
		// to its topic id as well as to the comment.
		assertFalse(read.getTopicCommentLiked(4, comment(9)));
	}

	private static ValvobexUser user() {
		ValvobexUser user = new ValvobexUser();
		user.appId = "app";
		user.userId = "u1";
		return user;
	}

	/**
	 * Only the sender and the original id are filled in, so feed(8) differs from feed(7) only in
	 * that id.
	 */
	private static ValvobexFeedMessage feed(int originalId) {
		ValvobexFeedMessage feed = new ValvobexFeedMessage();
		feed.sender = user();
		feed.originalId = originalId;
		return feed;
	}

	private static ValvobexLikeObject item(String data) {
		ValvobexLikeObject item = new ValvobexLikeObject();
		item.appId = "app";
		item.data = data;
		return item;
	}

	private static ValvobexTopic topic(int id) {
		ValvobexTopic topic = new ValvobexTopic();
		topic.id = id;
		topic.user = user();
		return topic;
	}

	private static ValvobexTopic.Comment comment(int id) {
		ValvobexTopic.Comment comment = new ValvobexTopic.Comment();
		comment.id = id;
		comment.user = user();
		return comment;
	}
}
