/*
 * Drives the SDK the way a host app does, from a test-defined FragmentActivity, against a local
 * server that ValvobexTestServer empties before each test. Each test brings Host up through
 * start(), which waits until the SDK holds a user id and the app data, and then exercises one
 * host-facing call: the like button, sendFeed, reward moments, push registration, debug mode or
 * Twitter credentials. Other users act by calling the server's HTTP API directly through call().
 * Every screen opened through open() is kept in screens so that tearDown can close it and then
 * wait for outstanding fetch threads, which keeps late replies out of the next test.
 */
package com.valvobex;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.settle;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.profile.ValvobexFollowersActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLogger.ValvobexLogLevel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.valvobex.ValvobexServer;

/**
 * The calls a host app makes on the SDK, made by a host screen of the tests' own, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexHostTest {

	/**
	 * The push-receive permission. The registration test first denies it to show that no
	 * registration happens, and then grants it to show that exactly one token reaches the server.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

	/**
	 * A host screen as the SDK's docs have it: a like button in its layout, the SDK made, logging
	 * at INFO, and started with it, and its handler taking post events.
	 */
	public static class Host extends FragmentActivity implements ValvobexEventHandler {
		/**
		 * The SDK object the tests call directly. It is built in onCreate, so it is only valid
		 * once the controller has run setup.
		 */
		Valvobex valvobex;
		/**
		 * Created in code with null attributes and made the layout's only child, so the tests
		 * reach it through this field rather than by id.
		 */
		ValvobexLikeButton like;
		/**
		 * Receives post action ids in arrival order. Tests compare its toString, so "[rate]" means
		 * the action arrived exactly once.
		 */
		final List<String> posts = new ArrayList<String>();

		/**
		 * Raises the SDK's log level to INFO after ValvobexTestServer.newProcess has set it to
		 * ERROR. The debug test depends on this, because it looks for an INFO version line in the
		 * log. The SDK is only initialised and given this handler after the content view is in
		 * place.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout layout = new FrameLayout(this);
			like = new ValvobexLikeButton(this, null);
			layout.addView(like);
			setContentView(layout);
			valvobex = new Valvobex(this);
			valvobex.setLogLevel(ValvobexLogLevel.VALVOBEX_LOG_LEVEL_INFO);
			valvobex.init(savedInstanceState);
			valvobex.setEventHandler(this);
		}

		/**
		 * Forwards the start to the SDK. The sendFeed test cycles stop and start to show that a
		 * pending post action is delivered on the next start.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			valvobex.onStart();
		}

		/**
		 * Forwards the stop so the SDK sees the screen leave. Paired with onStart, this gives the
		 * stop/start cycle the tests use.
		 */
		@Override
		protected void onStop() {
			super.onStop();
			valvobex.onStop();
		}

		/**
		 * Only records the id. Whether the call happens once, or at all, is what the sendFeed
		 * tests assert.
		 */
		@Override
		public void onPostItemClicked(String postId) {
			posts.add(postId);
		}

		/**
		 * Menu events are not checked by these tests, so they are ignored.
		 */
		@Override
		public void onMenuItemClicked(String action) {
		}
	}

	/**
	 * Replaced in each setUp by the server freshInstall returns.
	 */
	private ValvobexServer server;
	/**
	 * Every controller opened through open(), so tearDown can close all of them, including sign-in
	 * bridges and SDK screens.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/**
	 * Must run before any Host is built: it resets the SDK's statics and empties the server, so
	 * every test starts as a fresh install.
	 */
	@Before
	public void setUp() throws Exception {
		server = ValvobexTestServer.freshInstall();
	}

	/**
	 * Closes the screens before settle, so no new calls start while it waits for the fetch threads
	 * that are still out.
	 */
	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		settle();
	}

	/**
	 * setup() runs create, start, post-create, resume and visible, so the returned screen is
	 * already live.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	/**
	 * The host, once the user and the app data are in.
	 */
	private ActivityController<Host> start() throws Exception {
		// The Host's onStart triggers the SDK's first calls. The await runs the main looper until
		// both the user id and the app data have been handed back from the fetch threads.
		ActivityController<Host> host = open(Host.class, null);
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		return host;
	}

	/**
	 * Looks up the server's record by the id the SDK stored. It is only meaningful after start()
	 * has obtained a user.
	 */
	private ValvobexServer.User me() {
		return server.user(ValvobexPreferences.instance.userInfo.userId);
	}

	/**
	 * A call from that user's client.
	 */
	private void call(ValvobexServer.User user, String command, String params) throws Exception {
		// The server address ends in "command=" (compare the failing address used in
		// ValvobexStartTest), so the command is appended as that query value and the other
		// parameters follow as extra query parameters. The assertion is a plain substring check on
		// the reply body.
		try (InputStream in = new URL(server.address() + command + "&appId=" + server.appId + "&userId=" + user.userId + params).openStream()) {
			assertFalse(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("error"));
		}
	}

	/**
	 * Signs in with Facebook through the sign-in bridge the activity started.
	 */
	private Intent signIn(Activity activity) throws Exception {
		// The sign-in button made the activity start the bridge. Opening the bridge with that
		// intent performs the Facebook sign-in against the server's graph address. The intent is
		// returned so that a caller can feed it back as an activity result.
		Intent bridge = shadowOf(activity).getNextStartedActivity();
		open(ValvobexProfileBridge.class, bridge);
		await(() -> !ValvobexPreferences.instance.user.isAnonymous());
		return bridge;
	}

	@Test
	public void theLikeButtonShowsTheServersCountPromptsAnAnonymousUserThenLikesAndUnlikes() throws Exception {
		Host host = start().get();
		// Another user likes the object first, so the button's count starts at 1 rather than 0.
		call(server.newUser(), "like", "&object=photo-7");
		host.like.setLikeObject(host.valvobex, "photo-7", ValvobexLikeButton.ValvobexLikeObjectType.IMAGE, "a photo");
		await(() -> text(host.like, "id/valvobexLikeNumber").equals("1"));

		// The user is still anonymous, so the click opens the sign-in dialog instead of sending a
		// like.
		host.like.performClick();
		TextView prompt = (TextView) ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexSigninMessage"));
		assertEquals("Connect to like", prompt.getText().toString());
		// settle waits for any call to finish. The server still has only the other user's like,
		// which shows the anonymous click sent nothing.
		settle();
		assertEquals(1, server.feedCommands.likers("photo-7").size());
		ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).performClick();
		signIn(host);

		String[] counts = {"2", "1"};
		String[] icons = {"drawable/valvobex_like_on", "drawable/valvobex_like_off"};
		// First pass likes: count "2", icon like_on, 2 likers on the server. Second pass unlikes:
		// count "1", like_off, 1 liker. The expected liker count 2 - i gives 2, then 1.
		for (int i = 0; i < 2; i++) {
			host.like.performClick();
			String count = counts[i];
			// Waits until the button is enabled again and shows the new count, since the result
			// arrives from a fetch thread.
			await(() -> host.like.isEnabled() && text(host.like, "id/valvobexLikeNumber").equals(count));
			// Compares the resource id the image view's drawable was created from with the id of
			// the expected drawable name.
			assertEquals(ValvobexResources.getResourceId(icons[i]), shadowOf(((ImageView) find(host.like, "id/valvobexLikeImage")).getDrawable()).getCreatedFromResId());
			assertEquals(2 - i, server.feedCommands.likers("photo-7").size());
		}

		// A refused like leaves the count and the button usable.
		server.reset();
		// server.reset() emptied the server, so it no longer knows this user and the like fails.
		// The count stays visible at "1" once the button is enabled again.
		host.like.performClick();
		await(() -> host.like.isEnabled());
		assertEquals(View.VISIBLE, find(host.like, "id/valvobexLikeNumber").getVisibility());
		assertEquals("1", text(host.like, "id/valvobexLikeNumber"));
	}

	@Test
	public void sendFeedPostsToTheFeedWhoseActionReachesTheHostOnceAtItsNextStart() throws Exception {
		ActivityController<Host> screen = start();
		Host host = screen.get();
		// Sets the name on the server profile. The post text renders it as the first name plus the
		// last initial.
		me().profile.put("firstName", "Dana").put("lastName", "Levin");
		// The app image from the server's app data serves as the post picture, which is why the
		// post's image view must end up visible.
		String picture = server.data.getJSONObject("appData").getString("appImage");
		// The arguments map to what the row asserts below: post text, picture, item text, item
		// subtext, action label and the action id the host later receives.
		host.valvobex.sendFeed("rated a date", picture, "Dinner at Luigi's", "Four stars", "Rate yours", "rate");

		ValvobexFeedActivity feed = open(ValvobexFeedActivity.class, null).get();
		ListView list = (ListView) find(feed, "id/valvobexFeedList");
		await(() -> list.getAdapter().getCount() == 1);
		View post = list.getAdapter().getView(0, null, list);
		assertEquals("Dana L. rated a date", text(post, "id/valvobexFeedItemPostText"));
		assertEquals("Dinner at Luigi's, Four stars", text(post, "id/valvobexFeedItemPostItemText") + ", " + text(post, "id/valvobexFeedItemPostItemSubText"));
		assertEquals(View.VISIBLE, find(post, "id/valvobexFeedItemPostItemImage").getVisibility());
		assertEquals("Rate yours", text(post, "id/valvobexFeedItemPostAction"));

		// The action waits for the host's next handler, then comes once.
		find(post, "id/valvobexFeedItemPostAction").performClick();
		// Tapping the action finishes the feed screen but does not call the handler yet.
		assertTrue(feed.isFinishing());
		assertTrue(host.posts.isEmpty());
		// The host's next start delivers the stored action exactly once. A second stop and start
		// delivers nothing more, so posts still reads "[rate]".
		screen.pause().stop().start();
		assertEquals("[rate]", host.posts.toString());
		screen.stop().start();
		assertEquals("[rate]", host.posts.toString());
	}

	@Test
	public void sendFeedSendsNothingWhileSharingIsOff() throws Exception {
		Host host = start().get();
		// Turned off only after start(), so the user and the app data already exist when sendFeed
		// is called.
		ValvobexPreferences.instance.shareActivities = false;
		host.valvobex.sendFeed("rated a date", null, "Dinner", null, "Rate yours", "rate");
		settle();
		// Neither the server profile's feed count nor the local count moves, so no feed call was
		// made.
		assertEquals(0, me().profile.optInt("feeds"));
		assertEquals(0, ValvobexPreferences.instance.user.numFeeds);
	}

	@Test
	public void kiipShowsTheRewardsOfTheHostsMomentAndOfTheMomentsTheSdkSaves() throws Exception {
		// Enables rewards in the server's app data and marks every moment the SDK saves by itself
		// as rewarded.
		server.data.getJSONObject("appData").put("kiipEnabled", true)
				.put("kiipData", new JSONObject().put("like", true).put("connect", true).put("follow", true).put("feedback", true).put("rate", true));
		// Runs the app-level init again with the application before Host starts, after newProcess
		// has cleared the reward plugin's initialized flag and its instance.
		Valvobex.initApp(RuntimeEnvironment.getApplication());
		Host host = start().get();
		host.valvobex.saveMoment("first-date");
		// The toast text names the moment, which is how each of the following rewards is told
		// apart.
		assertEquals("Kiip reward for first-date", ShadowToast.getTextOfLatestToast());

		ValvobexFeedbackRootActivity root = open(ValvobexFeedbackRootActivity.class, null).get();
		// The follow control on the feedback screen's Facebook row starts the sign-in. The bridge
		// intent is returned to that screen as RESULT_OK, and the connect reward follows.
		find(find(root, "id/valvobexFeedbackRootFacebook"), "id/valvobexFollow").performClick();
		shadowOf(root).receiveResult(signIn(root), Activity.RESULT_OK, null);
		assertEquals("Kiip reward for connect", ShadowToast.getTextOfLatestToast());

		// Uses the two-argument setLikeObject. The rewarded moment name is "like-" followed by the
		// object id.
		host.like.setLikeObject(host.valvobex, "photo-7");
		await(() -> host.like.isEnabled());
		host.like.performClick();
		await(() -> "Kiip reward for like-photo-7".equals(ShadowToast.getTextOfLatestToast()));

		// Another user follows the signed-in user without publishing, so the followers list below
		// has exactly that one row.
		call(server.newUser(), "favoriteAdd", "&otherAppId=" + server.appId + "&otherUserId=" + me().userId + "&publish=0");
		Intent mine = new Intent(root, ValvobexFollowersActivity.class).putExtra("followers", true)
				.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.instance.user));
		ListView followers = (ListView) find(open(ValvobexFollowersActivity.class, mine).get(), "id/valvobexList");
		await(() -> followers.getAdapter().getCount() == 1);
		// Following the follower back from the list row raises the follow reward synchronously.
		// The feedback reward further down only shows after its call returns, so it is awaited.
		find(followers.getAdapter().getView(0, null, followers), "id/valvobexListItemFollow").performClick();
		assertEquals("Kiip reward for follow", ShadowToast.getTextOfLatestToast());

		ValvobexFeedbackActivity form = open(ValvobexFeedbackActivity.class, null).get();
		((TextView) find(form, "id/valvobexFeedbackEditText")).setText("Love it");
		find(form, "id/valvobexChatSend").performClick();
		await(() -> "Kiip reward for feedback".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutTheRewardKeysNoMomentIsSavedAndNothingFails() throws Exception {
		server.data.getJSONObject("appData").put("kiipEnabled", true).put("kiipData", new JSONObject().put("rate", true));
		// Reads the real properties and then removes the rewards key, so the SDK sees the rest of
		// its configuration unchanged.
		ValvobexProperties.instance = new ValvobexProperties() {
			@Override
			public void read(Context context) {
				super.read(context);
				properties.remove("rewards.app.key");
			}
		};
		// Runs the app init after the override is installed, so the plugin only ever sees
		// properties without the key.
		Valvobex.initApp(RuntimeEnvironment.getApplication());
		Host host = start().get();
		host.valvobex.saveMoment("first-date");
		ValvobexFeedbackRootActivity root = open(ValvobexFeedbackRootActivity.class, null).get();
		// The rate-us row still opens the market page for the app's package, even though "rate" is
		// enabled as a reward.
		find(find(root, "id/valvobexFeedbackRootRateUs"), "id/valvobexListItemLayout").performClick();
		assertEquals("market://details?id=com.meltador.rateyourdate", shadowOf(root).getNextStartedActivity().getDataString());
		settle();
		// settle lets any reply arrive first. No toast was shown at any point, so neither
		// saveMoment nor the rate row produced a reward, and nothing threw.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStartWithTheReceivePermissionRegistersOnceAndTheServerKeepsTheToken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Denied before the first start. The empty registration id after settle shows the SDK did
		// not register.
		shadowOf(app).denyPermissions(RECEIVE);
		start();
		settle();
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		shadowOf(app).grantPermissions(RECEIVE);
		// Preferences and the server's users survive newProcess, so the Host opened next starts
		// with the same user, now holding the permission.
		ValvobexTestServer.newProcess();
		open(Host.class, null);
		await(() -> server.hostCommands.deviceTokens.containsKey(me()));
		// The server holds the same token the registrar has, and exactly one entry, for this user.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.hostCommands.deviceTokens.get(me()));
		assertEquals(1, server.hostCommands.deviceTokens.size());

		// Neither another screen nor another process registers again.
		server.hostCommands.deviceTokens.clear();
		// A second screen in the same process, then a third after a new process. Neither may send
		// the token again.
		open(Host.class, null);
		ValvobexTestServer.newProcess();
		open(Host.class, null);
		await(() -> ValvobexController.isGotApplicationData());
		// Twice: a registration's broadcast would start one more call after the first.
		settle();
		settle();
		assertTrue(server.hostCommands.deviceTokens.isEmpty());
	}

	@Test
	public void debugModeSendsTestOneAndTheLogLevelLetsInfoLinesThrough() throws Exception {
		List<String> test = new ArrayList<String>();
		// Replaces the server's createUser handler so it records the "test" parameter of each call
		// and still answers with a fresh user id.
		server.command("createUser", call -> {
			test.add(call.opt("test"));
			return new JSONObject().put("userId", server.newUser().userId);
		});
		// Set before start(), so the very first createUser call carries the flag. The recorded
		// list "[1]" means exactly one call, sent with test=1.
		Valvobex.setDebugMode(true);
		start();
		assertEquals("[1]", test.toString());
		// This line reaches the log only because Host raised the level to INFO.
		assertTrue(ShadowLog.getLogsForTag("Valvobex").stream().anyMatch(log -> log.msg.equals("Valvobex version: 2.1.10")));
	}

	@Test
	public void theHostsTwitterCredentialsAreUsedOnlyWhenThePropertiesGiveNone() throws Exception {
		Host host = start().get();
		// The properties file already supplies a Twitter token, so the host's key is ignored and
		// the consumer key stays the one from the properties.
		host.valvobex.setTwitterCredentials("hostKey", "hostSecret");
		assertTrue(ValvobexTwitterAgent.instance.twitter.getAuthorization().toString().contains("consumerKey='YOUR_TWITTER_APP_TOKEN'"));
		ValvobexProperties.instance.properties.remove("twitter.app.token");
		// The agent reads its keys when it is constructed, so a new one is made after the token
		// has been removed. Only then does setTwitterCredentials put the host's key in place.
		ValvobexTwitterAgent.instance = new ValvobexTwitterAgent();
		host.valvobex.setTwitterCredentials("hostKey", "hostSecret");
		assertTrue(ValvobexTwitterAgent.instance.twitter.getAuthorization().toString().contains("consumerKey='hostKey'"));
	}
}
