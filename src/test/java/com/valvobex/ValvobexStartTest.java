/*
 * Runs the app's MainActivity with the SDK embedded against a local server that is emptied before
 * each test. The tests check what a restarted process keeps, that the update poll runs only while
 * a screen is started and that its results reach the activation badge and the panel, and that a
 * failing server or an unknown app id leaves the app usable until a later retry succeeds. Waiting
 * is done by advancing the main looper's clock with idleFor, and by polling conditions with await
 * or retryUntil.
 */
package com.valvobex;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.MainActivity;
import com.meltador.rateyourdate.R;
import com.meltador.rateyourdate.StartActivity;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import standin.valvobex.ValvobexServer;

/**
 * The SDK's start on the app's screens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexStartTest {

	private ValvobexServer server;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity starts the SDK, so every test begins as a fresh install.
		server = ValvobexTestServer.freshInstall();
	}

	@Test
	public void secondStartKeepsTheUserIdAndTheAppData() throws Exception {
		// The first start obtains a user id, and the stored userInfo must match the live user.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		String userId = ValvobexPreferences.instance.userInfo.userId;
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
		// The screen is destroyed before newProcess replaces the statics, so it cannot touch the
		// new ones.
		first.pause().stop().destroy();

		ValvobexTestServer.newProcess();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		// Read back from the preferences before any reply.
		assertEquals(userId, ValvobexPreferences.instance.userInfo.userId);
		// Comes from the stored app data, read before any reply arrives, just like the user id
		// above.
		assertEquals("Rate Your Date", ValvobexPreferences.instance.applicationData.appName);
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
		// This count is checked only after the new app-data reply has been received.
		assertEquals(7, ValvobexPreferences.instance.applicationData.enabledFeatures.size());
		second.pause().stop().destroy();
	}

	@Test
	public void aStartedScreenPollsUpdateAndHandsItsPartsOn() throws Exception {
		final AtomicInteger polls = new AtomicInteger();
		final ValvobexServer.User other = server.newUser();
		other.profile.put("firstName", "Adam");
		// Runs on each update poll. It counts the call and adds one chat message from another user
		// with change number 7.
		server.updatePart((call, user, reply) -> {
			polls.incrementAndGet();
			reply.getJSONArray("messages").put(new JSONObject().put("sender", server.userJson(other, user)).put("message", "Hi")
					.put("changeNumber", 7).put("time", ValvobexServer.format(server.now())));
		});
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> ValvobexPreferences.instance.user.userId != null);
		// Advances the looper clock so the poll timer fires. The await then hands the reply to the
		// main thread.
		idleFor(10);
		await(() -> ValvobexInboxController.instance.getNewChatsNumber() == 1);
		// The change number of the received message is stored in the user info.
		assertEquals(7, ValvobexPreferences.instance.userInfo.messagesChangeNumber);
		// The panel's tab shows the inbox count.
		TextView badge = screen.get().findViewById(ValvobexResources.getResourceId("id/valvobexActivationBadge"));
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		// So does the inbox row of the panel.
		screen.get().findViewById(ValvobexResources.getResourceId("id/valvobexActivationLayout")).performClick();
		ListView list = screen.get().findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// Row 1 of the panel list is the inbox row, and it carries the same count.
		View inbox = list.getAdapter().getView(1, null, list);
		assertEquals("1", ((TextView) inbox.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"))).getText().toString());

		// After the stop, 30 clock seconds plus real time for any running fetch bring no further
		// poll, so polling stopped with the screen.
		screen.pause().stop();
		int before = polls.get();
		idleFor(30);
		Thread.sleep(200);
		assertEquals(before, polls.get());
		screen.destroy();
	}

	/**
	 * Fails while the condition is false, advancing the clock that the retries wait on.
	 */
	private static void retryUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 300 rounds, each advancing the clock by 1 s and sleeping 10 ms: up to 300
		// simulated seconds and about 3 s of real time.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			idleFor(1);
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@Test
	public void aServerErrorOrAnUnknownAppIdLeavesTheAppUsableAndIsRetried() throws Exception {
		// Points the SDK at port 1 on the loopback address before the screen starts, so its first
		// calls are expected to fail.
		ValvobexHelper.setServerAddress("http://127.0.0.1:1/api?command=");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = screen.get();
		// The app's own button still opens StartActivity while the SDK has no data.
		activity.findViewById(R.id.rateDate).performClick();
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A reachable server but an app id it does not know. Two rounds of looper time with a
		// pause between them let the retries run, and there is still no user and no app data.
		ValvobexPreferences.appId = "UNKNOWN_APP_ID";
		ValvobexHelper.setServerAddress(server.address());
		idleFor(10);
		Thread.sleep(300);
		idleFor(10);
		assertEquals(null, ValvobexPreferences.instance.userInfo.userId);
		assertTrue(!ValvobexController.isGotApplicationData());

		// With the real app id, a later retry succeeds. retryUntil keeps advancing the clock that
		// the retry waits on.
		ValvobexPreferences.appId = server.appId;
		retryUntil(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		// Back on the home screen still finishes the activity after all the failures.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		screen.pause().stop().destroy();
	}
}
