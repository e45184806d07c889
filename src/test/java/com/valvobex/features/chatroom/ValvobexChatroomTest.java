/*
 * Drives the chatroom list and topic screens through Robolectric, starting from the home screen's
 * panel, against a test server that freshInstall resets before each test. setUp builds the home
 * activity, waits for a user id and application data, then registers a second account. That
 * account's comments and likes go straight to the server through call. Each screen is built by
 * open from the intent its parent last started, so the tap must come right before its open, and
 * every controller lands in screens for tearDown to close. The app's own polls are moved on with
 * idleFor and checked with await, and settle lets pending replies finish before state is read.
 */
package com.valvobex.features.chatroom;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.idleFor;
import static com.valvobex.ValvobexTestServer.row;
import static com.valvobex.ValvobexTestServer.settle;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.MainActivity;
import com.valvobex.ValvobexTestServer;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.valvobex.ValvobexServer;

/**
 * The chatroom and its topics, opened from the panel on the app's home screen, against the
 * stand-in server and its three topics; other users act through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexChatroomTest {

	/**
	 * Replaced by freshInstall before every test; JUnit builds a new instance per test method, so
	 * fields never carry state from one test to the next.
	 */
	private ValvobexServer server;
	/**
	 * An account made on the server only; it never signs in on the device, so its comments, likes
	 * and feed events reach the app only through a later poll or pull.
	 */
	private ValvobexServer.User adam;
	private ActivityController<MainActivity> home;
	/**
	 * Every controller built, home first, in build order; tearDown closes them all, including
	 * screens a test already left with back.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// The server must exist before the home screen is built, because setting that screen up
		// starts the requests the await below waits on.
		server = ValvobexTestServer.freshInstall();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(home);
		// Each test begins from this state: a user id assigned and application data loaded, with
		// the user still anonymous until signIn connects.
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		adam = server.newUser();
		// The device shows a profile as first name plus last initial, so these values fix the row
		// text that comment assertions compare against.
		adam.profile.put("firstName", "Adam").put("lastName", "Cohen");
	}

	/**
	 * Every screen closed and every reply in, so nothing reaches the next test.
	 */
	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		settle();
	}

	private <T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivity removes and returns the intent the from screen last started, so
		// each open consumes one start; setup then runs the new screen through create, start and
		// resume.
		ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * True only for VISIBLE; a view that is INVISIBLE or GONE counts as not shown.
	 */
	private static boolean shown(View view, String id) {
		return find(view, id).getVisibility() == View.VISIBLE;
	}

	private static boolean shown(Activity activity, String id) {
		return shown(activity.getWindow().getDecorView(), id);
	}

	/**
	 * A call from that user's client.
	 */
	private JSONObject call(String userId, String command, String params) throws Exception {
		// params must begin with '&' and be URL-encoded by the caller, as in 'Great+idea'; userId
		// picks the account the call acts for, and try-with-resources closes the stream.
		try (InputStream in = new URL(server.address() + command + "&appId=" + server.appId + "&userId=" + userId + params).openStream()) {
			JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Any reply carrying an error key fails the test at once, with the whole reply as the
			// message, so later steps never run on a refused call.
			assertFalse(reply.toString(), reply.has("error"));
			return reply;
		}
	}

	private static String me() {
		return ValvobexPreferences.instance.userInfo.userId;
	}

	/**
	 * Opens the panel from its tab before tapping connect, so the panel is left open afterwards;
	 * building the profile bridge from the started intent completes the connect, and the await
	 * holds until the user is no longer anonymous.
	 */
	private void signIn() throws Exception {
		find(home.get(), "id/valvobexActivationLayout").performClick();
		find(home.get(), "id/valvobexConnectFacebook").performClick();
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		await(() -> !ValvobexPreferences.instance.user.isAnonymous());
	}

	/**
	 * The panel opened (unless it is) and its blog row tapped.
	 */
	private ValvobexChatroomActivity chatroom() throws Exception {
		// The tab is tapped only when the panel is hidden, because after signIn it is already
		// open.
		if (!shown(home.get(), "id/valvobexPanelLayout")) {
			find(home.get(), "id/valvobexActivationLayout").performClick();
		}
		// settle lets pending work finish before position 2 of the panel list, the chatroom row,
		// is tapped.
		settle();
		((ListView) find(home.get(), "id/valvobexPanelLayout")).performItemClick(null, 2, 0);
		return open(home.get(), ValvobexChatroomActivity.class);
	}

	/**
	 * The list inside the pull-to-refresh view; its header is row 0.
	 */
	private static ListView topics(ValvobexChatroomActivity chatroom) {
		// Because the header takes position 0, topics start at position 1, and three topics give
		// an adapter count of 4.
		return (ListView) ((ViewGroup) find(chatroom, "id/valvobexList")).getChildAt(0);
	}

	/**
	 * A pull on the list, down and released; returns the pull view.
	 */
	private static View pull(ValvobexChatroomActivity chatroom) {
		View pull = find(chatroom, "id/valvobexList");
		// A down at y 0, then a move to y 600, far enough for the view to offer a refresh; the up
		// at the same point starts the refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
		assertEquals("Release to refresh", text(pull, "id/valvobexPullToRefreshText"));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
		return pull;
	}

	private static String counts(View row) {
		// Joins the two counters into one string such as '1 comments 1 likes', so one assertion or
		// await checks both.
		return text(row, "id/valvobexCommentsNumber") + " comments " + text(row, "id/valvobexLikeNumber") + " likes";
	}

	/**
	 * The row of the list tapped, and the topic screen it opens, loaded.
	 */
	private ValvobexTopicActivity topic(ValvobexChatroomActivity chatroom, int row) throws Exception {
		// Positions count the header, so row 1 is the first topic.
		topics(chatroom).performItemClick(null, row, 0);
		ValvobexTopicActivity topic = open(chatroom, ValvobexTopicActivity.class);
		settle();
		return topic;
	}

	private static ListView comments(ValvobexTopicActivity topic) {
		return (ListView) find(topic, "id/valvobexList");
	}

	private static void write(ValvobexTopicActivity topic, String text) {
		((TextView) find(topic, "id/valvobexChatEditText")).setText(text);
		find(topic, "id/valvobexChatSend").performClick();
	}

	@Test
	public void theBlogRowOpensTheLoadedChatroomWhichRefreshesOnAPullOpensATappedTopicAndAsksToConnectUntilConnected() throws Exception {
		ValvobexChatroomActivity chatroom = chatroom();
		// Not signed in yet, so the chatroom shows its connect prompt.
		assertTrue(shown(chatroom, "id/valvobexUnsigned"));
		ListView list = topics(chatroom);
		// Header plus three topics.
		assertEquals(4, list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals("Welcome to the chatroom", text(row, "id/valvobexText1"));
		assertEquals("Rate Your Date", text(row, "id/valvobexText2"));
		assertTrue(text(row, "id/valvobexTime").startsWith(", May"));
		// The first topic carries an image; the third, checked below, has none.
		assertTrue(shown(row, "id/valvobexImage"));
		assertEquals("0 comments 0 likes", counts(row));
		assertEquals("Rating tips", text(row(list, 3), "id/valvobexText1"));
		assertFalse(shown(row(list, 3), "id/valvobexImage"));

		// Adam comments and likes; a pull on the list shows it before the next poll.
		call(adam.userId, "addComment", "&topicId=1&text=Hello");
		// Both land on the server only; the open list still shows zero until it fetches again.
		call(adam.userId, "like", "&topicId=1&objectType=TOPIC");
		View pull = pull(chatroom);
		// While the fetch runs the pull text reads as loading, and it returns to the pull hint
		// once the counts have changed.
		assertEquals("Loading…", text(pull, "id/valvobexPullToRefreshText"));
		await(() -> counts(row(list, 1)).equals("1 comments 1 likes"));
		assertEquals("Pull down to refresh", text(pull, "id/valvobexPullToRefreshText"));

		// An anonymous user who reaches for the comment box is asked to sign in.
		ValvobexTopicActivity topic = topic(chatroom, 2);
		// Row 2 opened the second topic.
		assertEquals("Where do you go on a first date?", text(topic, "id/valvobexText1"));
		// A bare touch down on the comment box, not a click, is what raises the sign-in dialog for
		// an anonymous user.
		find(topic, "id/valvobexChatEditText").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("Connect to like", ((TextView) ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexSigninMessage"))).getText().toString());

		// Connecting from the prompt above the list takes the prompt away.
		topic.onBackPressed();
		// Back on the chatroom, whose connect prompt is still up; connecting through its own
		// button completes once the profile bridge runs.
		find(chatroom, "id/valvobexConnectFacebook").performClick();
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(chatroom).getNextStartedActivity()).setup();
		await(() -> !shown(chatroom, "id/valvobexUnsigned"));
	}

	@Test
	public void aTopicShowsItsBodyLikesCommentsAndTheirLikesTakesCommentsOfOwnAndOthersAndRaisesItsCountInTheList() throws Exception {
		// Signed in before the chatroom opens, so the topic screen treats the user as able to like
		// and comment.
		signIn();
		// Made before the screen opens, so the comment arrives with the first load rather than a
		// poll.
		call(adam.userId, "addComment", "&topicId=1&text=Great+idea");
		ValvobexChatroomActivity chatroom = chatroom();
		ValvobexTopicActivity topic = topic(chatroom, 1);
		assertEquals("Welcome to the chatroom", text(topic, "id/valvobexText1"));
		assertTrue(shown(topic, "id/valvobexMessage"));
		assertEquals("1", text(topic, "id/valvobexCommentsNumber"));
		ListView list = comments(topic);
		// Position 0 is taken by a row before the comments, so one comment gives a count of 2.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Adam C. Great idea", text(row(list, 1), "id/valvobexFeedItemPostText"));
		// The more button, which leads to delete, is hidden on another account's comment.
		assertFalse(shown(row(list, 1), "id/valvobexMore"));

		// Likes of the topic and of a comment reach the server; a second tap takes the topic's back.
		find(topic, "id/valvobexLikeLayout").performClick();
		// The counter rises at the tap, before any reply; the server is only read after settle
		// lets the like requests finish.
		assertEquals("1", text(topic, "id/valvobexLikeNumber"));
		find(row(list, 1), "id/valvobexFeedItemPostLike").performClick();
		assertEquals("1", text(row(list, 1), "id/valvobexFeedItemPostLikeNumber"));
		settle();
		JSONObject got = call(me(), "getTopic", "&topicId=1").getJSONObject("topic");
		assertEquals(1, got.getInt("nLikes"));
		// Comment 0 on the server is the first one, from the other account.
		assertEquals(1, got.getJSONArray("comments").getJSONObject(0).getInt("nLikes"));
		// A second tap on the same topic like withdraws it, both on screen and on the server.
		find(topic, "id/valvobexLikeLayout").performClick();
		assertEquals("0", text(topic, "id/valvobexLikeNumber"));
		settle();
		assertEquals(0, call(me(), "getTopic", "&topicId=1").getJSONObject("topic").getInt("nLikes"));

		// One's own comment shows (deletable) with the next poll, and posts "commented" to the feed.
		write(topic, "My first date was a picnic");
		// The count rises from 2 to 3 only when the topic screen polls again, not at the send
		// itself.
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Dana L. My first date was a picnic", text(row(list, 2), "id/valvobexFeedItemPostText"));
		assertTrue(shown(row(list, 2), "id/valvobexMore"));
		assertEquals("2", text(topic, "id/valvobexCommentsNumber"));
		// getFeed2 lists the newest message first; the entry made by this comment has messageType
		// 3 and names the topic.
		JSONArray feed = call(me(), "getFeed2", "").getJSONArray("messages");
		assertEquals(3, feed.getJSONObject(0).getInt("messageType"));
		assertEquals("Welcome to the chatroom", feed.getJSONObject(0).getString("topicTitle"));

		// Adam's next comment arrives while the topic is open; the header's button jumps to it.
		call(adam.userId, "addComment", "&topicId=1&text=Nice");
		// idleFor moves time on so the open topic screen runs its next poll; 4 is the leading row
		// plus three comments.
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 4);
		assertEquals("3", text(topic, "id/valvobexCommentsNumber"));
		find(topic, "id/valvobexMore").performClick();
		// The button selects position 3, the newest comment, counting the row before the comments.
		assertEquals(3, list.getSelectedItemPosition());

		// Back in the list, the topic counts the comments.
		topic.onBackPressed();
		// The chatroom list fetches again after back, and its first topic then counts three
		// comments.
		idleFor(10);
		await(() -> counts(row(topics(chatroom), 1)).startsWith("3 comments"));
	}

	@Test
	public void deletingRemovesOnlyOnesOwnComment() throws Exception {
		signIn();
		call(adam.userId, "addComment", "&topicId=1&text=First");
		// Two comments of the device's own user, sent through the server under me, so the screen
		// loads three comments, count 4 with the leading row.
		call(me(), "addComment", "&topicId=1&text=Mine");
		call(me(), "addComment", "&topicId=1&text=Mine+too");
		ValvobexTopicActivity topic = topic(chatroom(), 1);
		ListView list = comments(topic);
		assertEquals(4, list.getAdapter().getCount());
		// The other account's comment at row 1 offers no more button, so only rows 2 and 3 can be
		// deleted.
		assertFalse(shown(row(list, 1), "id/valvobexMore"));
		// Row 2 is the first own comment, 'Mine'; its more button opens the yes/no dialog, and yes
		// deletes it.
		find(row(list, 2), "id/valvobexMore").performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexYesNoYes").performClick();
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Adam C. First", text(row(list, 1), "id/valvobexFeedItemPostText"));
		assertEquals("Dana L. Mine too", text(row(list, 2), "id/valvobexFeedItemPostText"));
		assertEquals("2", text(topic, "id/valvobexCommentsNumber"));
		JSONArray left = call(me(), "getTopic", "&topicId=1").getJSONObject("topic").getJSONArray("comments");
		// The server keeps the two remaining comments in posting order.
		assertEquals("First Mine too", left.getJSONObject(0).getString("text") + " " + left.getJSONObject(1).getString("text"));
	}

	@Test
	public void aTopicRemovedOnTheServerLeavesTheListOnTheNextPollOrPullAndComesBackWhenSentAgain() throws Exception {
		ValvobexChatroomActivity chatroom = chatroom();
		ListView list = topics(chatroom);
		// Changed on the server after the list loaded, so only the next poll can take the topic
		// away; 3 is the header plus two topics.
		server.topicCommands.remove(2);
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Welcome to the chatroom", text(row(list, 1), "id/valvobexText1"));
		assertEquals("Rating tips", text(row(list, 2), "id/valvobexText1"));

		// One left out of a pull's full list, then sent again with a poll, is listed again.
		server.topicCommands.remove(3);
		// This time a pull, not a poll, fetches the list without the third topic.
		pull(chatroom);
		await(() -> list.getAdapter().getCount() == 2);
		// From here on every reply that carries topics gets a new changeNumber from nextId and the
		// third topic appended again, owned by the chat owner account, so the next poll lists it
		// at row 2.
		server.updatePart((call, user, reply) -> {
			if (reply.has("topics")) {
				reply.getJSONObject("topics").put("changeNumber", server.nextId()).getJSONArray("topics").put(new JSONObject().put("id", 3)
						.put("title", "Rating tips").put("user", server.userJson(server.chatCommands.owner, user)).put("time", ValvobexServer.format(server.now())));
			}
		});
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Rating tips", text(row(list, 2), "id/valvobexText1"));
	}

	@Test
	public void aTopicLinkInTheFeedOpensTheTopic() throws Exception {
		signIn();
		// The device user adds the other account as a favorite before that account sends a comment
		// event about topic 3 to the feed.
		call(me(), "favoriteAdd", "&otherAppId=" + server.appId + "&otherUserId=" + adam.userId);
		call(adam.userId, "sendCommentFeed", "&topicId=3");
		((ListView) find(home.get(), "id/valvobexPanelLayout")).performItemClick(null, 0, 0);
		// The panel is still open from signIn, so position 0, the feed row, is tapped without the
		// tab.
		ValvobexFeedActivity feedScreen = open(home.get(), ValvobexFeedActivity.class);
		ListView feed = (ListView) find(feedScreen, "id/valvobexFeedList");
		// More than one row means the event has arrived with the feed.
		await(() -> feed.getAdapter().getCount() > 1);
		TextView event = (TextView) find(row(feed, 0), "id/valvobexFeedItemEventText");
		assertEquals("Adam C. commented on Rating tips", event.getText().toString());
		// The span is taken at the first character of the topic title inside the event text and
		// clicked directly, as a tap on the title would.
		int title = event.getText().toString().indexOf("Rating");
		((Spanned) event.getText()).getSpans(title, title + 1, ValvobexDisplayUtils.ClickSpan.class)[0].onClick(event);
		ValvobexTopicActivity topic = open(feedScreen, ValvobexTopicActivity.class);
		// The topic screen stays open and shows the title of topic 3.
		assertFalse(topic.isFinishing());
		assertEquals("Rating tips", text(topic, "id/valvobexText1"));
	}
}
