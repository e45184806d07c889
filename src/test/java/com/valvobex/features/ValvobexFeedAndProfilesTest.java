/*
 * Exercises the SDK's feed, like, profile and follower screens as the app's home screen opens
 * them, against a local server that is emptied before each test. Other users exist only on the
 * server and act by calling its HTTP API through call(). start() opens MainActivity and can sign
 * in with Facebook from the panel; connect() waits until the server has both the name and the join
 * post. Screens are followed through the intents activities start: open() takes the last one and
 * checks its class, and tapForList adds the tap, the title check and a wait for the row count. The
 * test class is also the event handler, installed into the home screen's SDK object by reflection.
 */
package com.valvobex.features;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.dialog;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.idleFor;
import static com.valvobex.ValvobexTestServer.row;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.BaseActivity;
import com.meltador.rateyourdate.MainActivity;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.ValvobexTestServer;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.valvobex.ValvobexServer;

/**
 * The feed, likes, profiles and follower lists, opened as the SDK opens them, against the stand-in
 * server; other users act through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedAndProfilesTest implements ValvobexEventHandler {

	/**
	 * Replaced in each setUp by the server freshInstall returns.
	 */
	private ValvobexServer server;
	/**
	 * The home screen from the last start(). Panel views and started intents are looked up on it.
	 */
	private MainActivity home;
	/**
	 * Action ids delivered to onPostItemClicked, in arrival order.
	 */
	private final List<String> postActions = new ArrayList<String>();

	/**
	 * The home screen once the user and the app data are in; when asked, signed in with Facebook
	 * (Dana Levin) from the panel, which stays open.
	 */
	private ActivityController<MainActivity> start(boolean signIn) throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		home = screen.get();
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		if (signIn) {
			// Opens the panel through its activation tab, then uses the panel's Facebook button,
			// which starts the sign-in bridge that connect() opens.
			find(home, "id/valvobexActivationLayout").performClick();
			find(home, "id/valvobexConnectFacebook").performClick();
			connect(home);
		}
		return screen;
	}

	@Override
	public void onPostItemClicked(String actionId) {
		// Only records the id. The feed test asserts it arrives exactly once, at the home screen's
		// next start.
		postActions.add(actionId);
	}

	@Override
	public void onMenuItemClicked(String eventId) {
	}

	/**
	 * Goes through the Facebook sign-in the activity started, until the server has the name and the
	 * join.
	 */
	private void connect(Activity activity) throws Exception {
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(activity).getNextStartedActivity()).setup();
		// Signing in alone is not enough. The wait also covers the server profile's name and a
		// feed count of 1 from the join post, so later row counts and texts are stable.
		await(() -> !ValvobexPreferences.instance.user.isAnonymous() && me().profile.has("firstName") && me().profile.optInt("feeds") == 1);
	}

	private ValvobexServer.User me() {
		// Only meaningful once start() has obtained a user id.
		return server.user(ValvobexPreferences.instance.userInfo.userId);
	}

	private ValvobexServer.User user(String firstName, String lastName) throws Exception {
		// A server-side user with a name. The feeds show it as the first name plus the last
		// initial.
		ValvobexServer.User user = server.newUser();
		user.profile.put("firstName", firstName).put("lastName", lastName);
		return user;
	}

	/**
	 * A call from that user's client.
	 */
	private void call(ValvobexServer.User user, String command, String params) throws Exception {
		try (InputStream in = new URL(server.address() + command + "&appId=" + server.appId + "&userId=" + user.userId + params).openStream()) {
			// The reply is parsed as JSON and must not carry an "error" key. The assertion message
			// is the reply itself.
			JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertFalse(reply.toString(), reply.has("error"));
		}
	}

	private String other(ValvobexServer.User user) {
		// The parameters that name another user of the same app as the target of a command.
		return "&otherAppId=" + server.appId + "&otherUserId=" + user.userId;
	}

	/**
	 * The screen the activity started last, checked and brought up.
	 */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each started
		// screen is opened once. The class check fails early if a tap opened something else.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Taps the view and returns the list of the screen it opens, once it holds that many rows; the
	 * screen's title is checked.
	 */
	private static ListView tapForList(Activity from, String view, Class<? extends Activity> type, String title, String list, int rows) throws Exception {
		// Title and row count are both checked, so a list that loads asynchronously is only
		// returned once it holds exactly that many rows.
		find(from, view).performClick();
		Activity screen = open(from, type).get();
		assertEquals(title, text(screen.getWindow().getDecorView(), "id/valvobexTitleText"));
		ListView listView = (ListView) find(screen, list);
		await(() -> listView.getAdapter().getCount() == rows);
		return listView;
	}

	@Before
	public void setUp() throws Exception {
		// Runs before start() builds any screen.
		server = ValvobexTestServer.freshInstall();
	}

	@Test
	public void theFeedFromThePanelShowsEachKindOfRowKeepsUpWithPollingAndActsOnItsRows() throws Exception {
		ActivityController<MainActivity> screen = start(true);
		ValvobexServer.User adam = user("Adam", "Cohen");
		// Published, so the follow itself becomes a feed row.
		call(me(), "favoriteAdd", other(adam) + "&publish=1");
		call(adam, "sendJoinedFeed", "");
		call(adam, "sendFeed2", "&message=rated+a+date&descText=Dinner+at+Luigi%27s&actionVerb=Rate+yours&actionId=rate");
		call(adam, "sendCommentFeed", "&topicId=5");
		String picture = server.data.getJSONObject("appData").getString("appImage");
		// The six expected rows, newest first: the like, the comment, the post, the other user's
		// join, the follow and the signed-in user's own join.
		call(adam, "like", "&object=" + URLEncoder.encode(picture, "UTF-8") + "&objectType=IMAGE&objectDesc=a+photo");

		ListView panel = (ListView) find(home, "id/valvobexPanelLayout");
		panel.performItemClick(null, 0, 0);
		ActivityController<ValvobexFeedActivity> feed = open(home, ValvobexFeedActivity.class);
		ListView list = (ListView) find(feed.get(), "id/valvobexFeedList");
		// Advances the clock so the feed screen's poll fires. The count is then awaited.
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 6);
		assertEquals("Adam C. liked a photo", text(row(list, 0), "id/valvobexFeedItemLikeText"));
		assertEquals("1", text(row(list, 0), "id/valvobexFeedItemLikeLikeNumber"));
		assertTrue(text(row(list, 1), "id/valvobexFeedItemEventText").startsWith("Adam C. commented on"));
		View post = row(list, 2);
		assertEquals("Adam C. rated a date", text(post, "id/valvobexFeedItemPostText"));
		assertEquals("Dinner at Luigi's", text(post, "id/valvobexFeedItemPostItemText"));
		View joined = row(list, 3);
		assertEquals("Adam C. joined Rate Your Date", text(joined, "id/valvobexFeedItemEventText"));
		// The poster's name, in the app's leading colour, reads on its row.
		TextPaint name = new TextPaint();
		((Spanned) ((TextView) find(joined, "id/valvobexFeedItemEventText")).getText()).getSpans(0, 1, ClickableSpan.class)[0].updateDrawState(name);
		// The clickable span at the start of the name paints the TextPaint. Its colour must differ
		// from the row background so the name stays readable.
		assertNotEquals(((ColorDrawable) joined.getBackground()).getColor(), name.getColor());
		View follow = row(list, 4);
		assertEquals("Dana L. started following Adam C.", text(follow, "id/valvobexFeedItemEventText"));
		// Reads "Following" because the signed-in user follows the poster.
		assertEquals("Following", text(follow, "id/valvobexFollowText"));
		assertEquals("Dana L. joined Rate Your Date", text(row(list, 5), "id/valvobexFeedItemEventText"));
		// The follow button is hidden on the signed-in user's own row.
		assertEquals(View.GONE, find(row(list, 5), "id/valvobexFeedItemEventFollow").getVisibility());

		// A new post comes with the next poll while the feed is up, and counts as seen.
		call(adam, "sendFeed2", "&message=had+a+second+date");
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 7);
		assertEquals("Adam C. had a second date", text(row(list, 0), "id/valvobexFeedItemPostText"));
		feed.pause().stop();
		assertEquals(0, ValvobexFeedController.instance.getNewMessagesNumber());

		// One that comes while it is closed shows on the panel's feed row until the feed is shown.
		call(adam, "sendFeed2", "&message=had+a+third+date");
		idleFor(10);
		await(() -> ValvobexFeedController.instance.getNewMessagesNumber() == 1);
		// The panel's feed row carries the unseen count, and opening the feed resets it to 0 on
		// the spot.
		assertEquals("1", text(row(panel, 0), "id/valvobexPanelItemBadge"));
		panel.performItemClick(null, 0, 0);
		ActivityController<ValvobexFeedActivity> again = open(home, ValvobexFeedActivity.class);
		assertEquals(0, ValvobexFeedController.instance.getNewMessagesNumber());
		ListView shown = (ListView) find(again.get(), "id/valvobexFeedList");
		assertEquals("Adam C. had a third date", text(row(shown, 0), "id/valvobexFeedItemPostText"));

		// A tapped avatar opens the profile; an event row's button unfollows.
		post = row(shown, 4);
		// With eight rows (third date, second date, like, comment, rated, joined, follow, own
		// join), index 4 is the post with an action. Its avatar opens the poster's profile.
		find(post, "id/valvobexFeedItemUserImage").performClick();
		Intent profile = shadowOf(again.get()).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(adam.userId, ((ValvobexUserIdentifier) profile.getSerializableExtra("user")).userId);
		// Index 6 is the follow event. Its button flips to "Follow" at once, before the server has
		// dropped the relation, which is awaited afterwards.
		follow = row(shown, 6);
		find(follow, "id/valvobexFeedItemEventFollow").performClick();
		assertEquals("Follow", text(follow, "id/valvobexFollowText"));
		await(() -> !me().following.contains(adam));

		// The post's action goes to the host when its screen starts again, and closes the panel.
		find(post, "id/valvobexFeedItemPostAction").performClick();
		assertTrue(again.get().isFinishing());
		// The home screen keeps its SDK object in a private field of BaseActivity. Reflection
		// installs this test as the handler so the next start delivers the action here.
		Field valvobex = BaseActivity.class.getDeclaredField("valvobex");
		valvobex.setAccessible(true);
		((Valvobex) valvobex.get(home)).setEventHandler(this);
		screen.pause().stop().start();
		assertEquals("[rate]", postActions.toString());
		// The same start also closes the panel opened at sign-in.
		assertFalse(find(home, "id/valvobexPanelLayoutParent").isShown());
	}

	@Test
	public void postsOfOneSecondShowTheLaterFirstAndALikeThenAnUnlikeRestoreTheCountAndAnAnonymousUserGetsTheSignInDialogInstead() throws Exception {
		start(false);
		ValvobexServer.User adam = user("Adam", "Cohen");
		// Not published, so the feed holds only the two posts.
		call(me(), "favoriteAdd", other(adam) + "&publish=0");
		String picture = URLEncoder.encode(server.data.getJSONObject("appData").getString("appImage"), "UTF-8");
		call(adam, "sendFeed2", "&message=rated+a+date&descImageUrl=" + picture);
		call(adam, "sendFeed2", "&message=had+a+second+date");
		ValvobexFeedActivity feed = Robolectric.buildActivity(ValvobexFeedActivity.class).setup().get();
		ListView list = (ListView) find(feed, "id/valvobexFeedList");
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Adam C. had a second date", text(row(list, 0), "id/valvobexFeedItemPostText"));
		// The server's id of the newest post, used to ask the server who likes it.
		String post = String.valueOf(((ValvobexFeedMessageItem) ValvobexFeedController.instance.getItems().get(0)).message.originalId);

		find(row(list, 0), "id/valvobexFeedItemPostLike").performClick();
		assertEquals("Connect to like", ((TextView) dialog("id/valvobexSigninMessage")).getText().toString());
		// The anonymous tap sent nothing, and the row still shows 0.
		assertEquals("0", text(row(list, 0), "id/valvobexFeedItemPostLikeNumber"));
		dialog("id/valvobexConnectFacebook").performClick();
		connect(feed);

		String[] counts = {"1", "0"};
		String[] icons = {"drawable/valvobex_like_on", "drawable/valvobex_like_off"};
		// First tap: count "1", icon like_on, 1 liker. Second tap: count "0", like_off, 0 likers.
		// The row updates at once, while the server count is awaited.
		for (int i = 0; i < 2; i++) {
			find(row(list, 0), "id/valvobexFeedItemPostLike").performClick();
			View shown = row(list, 0);
			assertEquals(counts[i], text(shown, "id/valvobexFeedItemPostLikeNumber"));
			ImageView icon = (ImageView) find(shown, "id/valvobexFeedItemPostLikeImage");
			assertEquals(ValvobexResources.getResourceId(icons[i]), shadowOf(icon.getDrawable()).getCreatedFromResId());
			int likes = 1 - i;
			await(() -> server.feedCommands.likers(post).size() == likes);
		}

		// A row bound to a liked topic, then reused for the post: the post's picture opens no topic.
		call(adam, "like", "&topicId=1&objectType=TOPIC");
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 4);
		// Row order is not fixed here, so rows are found by their text instead of by position.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			texts.add(text(row(list, i), "id/valvobexFeedItemPostText"));
		}
		View topic = row(list, texts.indexOf("Adam C. liked a Post"));
		// The topic-like row is passed in as the view to reuse while binding the post. Tapping the
		// post's picture must start nothing, so no topic link is left over from the earlier
		// binding.
		find(list.getAdapter().getView(texts.indexOf("Adam C. rated a date"), topic, list), "id/valvobexFeedItemPostItemImage").performClick();
		assertNull(shadowOf(feed).getNextStartedActivity());
	}

	@Test
	public void followersOpenProfilesThatFollowChatBlockReportAndListPostsAndFollowings() throws Exception {
		ValvobexServer.User adam = user("Adam", "Cohen");
		// The city becomes the profile's location, and the custom string becomes its bio.
		adam.profile.put("city", "Haifa").put("customString1", "Likes long walks");
		start(true);
		// Published, so the other user now has two posts: this follow and the rated post.
		call(adam, "favoriteAdd", other(me()) + "&publish=1");
		// In the same second, as a rule: the profile keeps the server's order for equal times.
		call(adam, "sendFeed2", "&message=rated+a+date");

		ListView list = tapForList(home, "id/valvobexPanelFollowersLayout", ValvobexFollowersActivity.class, "Followers", "id/valvobexList", 1);
		View adamRow = row(list, 0);
		assertEquals("Adam C.", text(adamRow, "id/valvobexListItemText1"));
		// The follower has no followers yet, until the follow back just below.
		assertEquals("No followers", text(adamRow, "id/valvobexListItemText2"));
		find(adamRow, "id/valvobexListItemFollow").performClick();
		assertEquals("Following", text(adamRow, "id/valvobexFollowText"));
		await(() -> me().following.contains(adam));

		list.performItemClick(adamRow, 0, 0);
		ValvobexProfileActivity profile = open((Activity) list.getContext(), ValvobexProfileActivity.class).get();
		View page = profile.getWindow().getDecorView();
		assertEquals("Adam C.", text(page, "id/valvobexUserName"));
		assertEquals("Haifa", text(page, "id/valvobexUserLocation"));
		assertEquals("Likes long walks", text(page, "id/valvobexBio"));
		// Following 1 and followers 1 are both the signed-in user; posts 2 are the follow event
		// and the rated post.
		assertEquals("1 1 2", text(page, "id/valvobexFollowing") + " " + text(page, "id/valvobexFollowers") + " " + text(page, "id/valvobexPosts"));
		ListView posts = (ListView) find(profile, "id/valvobexList");
		await(() -> posts.getAdapter().getCount() == 2);
		assertEquals("Adam C. rated a date", text(row(posts, 0), "id/valvobexFeedItemPostText"));
		find(profile, "id/valvobexFollow").performClick();
		// The follower count drops to 0 at once. The server's unfollow is awaited afterwards.
		assertEquals("0", text(page, "id/valvobexFollowers"));
		await(() -> !me().following.contains(adam));
		find(profile, "id/valvobexChat").performClick();
		assertEquals(ValvobexChatActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// The more dialog: its button, the question it asks, the relation sent and the check shown.
		String[][] steps = {{"id/valvobexBlock", "Block user", "Block this user?", "User blocked"},
				{"id/valvobexBlock", "Unblock user", "Unblock this user?", "User unblocked"},
				{"id/valvobexReport", "Report user", "Report this user for abuse?", "User reported"},
				{"id/valvobexReport", "Cancel report", "Withdraw your report of this user?", "Report withdrawn"}};
		// Each step undoes or follows the one before it, so after step i the user is blocked only
		// at i = 0 and reported only at i = 2.
		for (int i = 0; i < steps.length; i++) {
			String[] step = steps[i];
			find(profile, "id/valvobexMore").performClick();
			TextView button = (TextView) dialog(step[0]);
			assertEquals(step[1], button.getText().toString());
			button.performClick();
			assertEquals(step[1] + " / " + step[2], ((TextView) dialog("id/valvobexYesNoTitle")).getText() + " / " + ((TextView) dialog("id/valvobexYesNoString")).getText());
			dialog("id/valvobexYesNoYes").performClick();
			// The check dialog only shows after the server replies, so it is awaited before its
			// text is read.
			await(() -> dialog("id/valvobexCheckText") != null);
			assertEquals(step[3], ((TextView) dialog("id/valvobexCheckText")).getText().toString());
			assertEquals(i == 0, me().blocked.contains(adam));
			assertEquals(i == 2, me().reported.contains(adam));
		}

		ListView feedList = tapForList(profile, "id/valvobexPostsLayout", ValvobexFeedActivity.class, "Posts", "id/valvobexFeedList", 2);
		// Row 1 of the profile's posts list is the follow event published by the profile's user.
		assertEquals("Adam C. started following Dana L.", text(row(feedList, 1), "id/valvobexFeedItemEventText"));
		ListView followed = tapForList(profile, "id/valvobexFollowingLayout", ValvobexFollowersActivity.class, "Following", "id/valvobexList", 1);
		assertEquals("Dana L.", text(row(followed, 0), "id/valvobexListItemText1"));
		// The signed-in user's own row in the following list has no follow button.
		assertEquals(View.GONE, find(row(followed, 0), "id/valvobexListItemFollow").getVisibility());
	}
}
