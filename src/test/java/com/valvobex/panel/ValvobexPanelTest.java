/*
 * Runs the host app's home screen under Robolectric against a test server and checks the side
 * panel, its popups and the host's calls on it. Every test begins with start, which reads the
 * library object out of the host's base activity by reflection and sets the event handler before
 * the screen starts. It then waits until the user, the app data and three app ads are in. Views
 * are found by resource name through ValvobexResources, and each test ends by taking its screens
 * through pause, stop and destroy.
 */
package com.valvobex.panel;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.BaseActivity;
import com.meltador.rateyourdate.MainActivity;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexActivationButton;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.ValvobexTestServer;
import com.valvobex.banners.app.ValvobexAppBannerView;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.valvobex.ValvobexServer;

/**
 * The side panel, its popups and the host's calls on it, on the app's home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexPanelTest {

	/**
	 * A feature screen with just its title bar.
	 */
	public static class Screen extends ValvobexFeatureActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ValvobexTitleBar bar = new ValvobexTitleBar(this, null);
			// The bar gets the valvobexTitleBar resource id and is set as content before
			// initTitleBar runs, so it is already in the view tree when the feature screen sets it
			// up.
			bar.setId(ValvobexResources.getResourceId("id/valvobexTitleBar"));
			setContentView(bar);
			initTitleBar();
		}
	}

	/**
	 * Its data can be edited before start to change what the app receives, and its
	 * startCommands.events holds the ad reports in the order they arrive.
	 */
	private ValvobexServer server;
	private MainActivity activity;
	private Valvobex valvobex;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from the server state that freshInstall
		// returns.
		server = ValvobexTestServer.freshInstall();
	}

	/**
	 * The home screen with the host's event handler set, once the user, the app data and the ads
	 * are in.
	 */
	private ActivityController<MainActivity> start(ValvobexEventHandler handler) throws Exception {
		// Only create runs at first; the handler is set between create and start, so it is in
		// place before the screen starts, resumes and shows.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
		activity = screen.get();
		// The field is private to BaseActivity, so it is read by reflection after create has
		// filled it.
		Field field = BaseActivity.class.getDeclaredField("valvobex");
		field.setAccessible(true);
		valvobex = (Valvobex) field.get(activity);
		valvobex.setEventHandler(handler);
		screen.start().postCreate(null).resume().visible();
		// Tests that count ad reports or rows rely on this baseline: a user id, app data, and
		// exactly three ads in the controller.
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData()
				&& ValvobexAppAdsController.instance.getSize() == 3);
		return screen;
	}

	private View find(String idName) {
		return activity.findViewById(ValvobexResources.getResourceId(idName));
	}

	private boolean isOpen() {
		// isShown is false unless the view and all its ancestors are visible, so a panel layout
		// that exists but is closed reads false.
		return find("id/valvobexPanelLayoutParent").isShown();
	}

	/**
	 * A drag off the right edge, below the tab.
	 */
	private void swipe() {
		View root = activity.getWindow().getDecorView();
		// The touch starts 3 px inside the right edge and 40 px above the bottom. It moves 60 px
		// left within 50 ms and lifts at the same point 10 ms later.
		float x = root.getWidth() - 3;
		float y = root.getHeight() - 40;
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - 60, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x - 60, y, 0));
	}

	/**
	 * The name of the ad in the pop-in banner shown, or null.
	 */
	private String banner() {
		// Only direct children of the content frame are searched, and the first banner view found
		// gives its valvobexAppName text.
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ValvobexAppBannerView) {
				return ((TextView) content.getChildAt(i).findViewById(ValvobexResources.getResourceId("id/valvobexAppName"))).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void theTabOpensThePanelWithTheUserAndBackClosesItBeforeReachingTheScreen() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		View tab = find("id/valvobexActivationLayout");
		// The activation tab is shown on the home screen before the panel is ever opened.
		assertTrue(tab.isShown());
		tab.performClick();
		assertTrue(isOpen());
		// An anonymous user gets the connect prompt; once connected, the header shows the user.
		assertFalse(find("id/valvobexPanelSignedUser").isShown());
		assertEquals("Welcome to Rate Your Date", ((TextView) find("id/valvobexAppName")).getText().toString());
		// Robolectric records started activities without launching them, so the test builds the
		// profile bridge from the recorded intent itself.
		find("id/valvobexConnectFacebook").performClick();
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(activity).getNextStartedActivity()).setup();
		// Sign-in completes asynchronously, so the signed-in header is awaited rather than checked
		// at once.
		await(() -> find("id/valvobexPanelSignedUser").isShown());
		assertFalse(find("id/valvobexPanelUnsignedUser").isShown());
		assertEquals("Dana L.", ((TextView) find("id/valvobexPanelUserName")).getText().toString());

		// The first back only closes the panel and leaves the activity running. The second reaches
		// the activity and finishes it.
		activity.onBackPressed();
		assertFalse(isOpen());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		screen.pause().stop().destroy();
	}

	@Test
	public void swipeOpensThePanelUnlessPausedAndOpenAndCloseMenuWork() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		// The same drag leaves the panel closed while swipe is paused and opens it after resume,
		// so only the pause state differs between the two swipes.
		valvobex.pauseSwipe();
		swipe();
		assertFalse(isOpen());
		valvobex.resumeSwipe();
		swipe();
		assertTrue(isOpen());
		valvobex.closeMenu();
		assertFalse(isOpen());
		valvobex.openMenu();
		assertTrue(isOpen());
		// Opening the panel sets the everDisplayedValvobex flag in the preferences.
		assertTrue(ValvobexPreferences.instance.everDisplayedValvobex);
		screen.pause().stop().destroy();
	}

	@Test
	public void rowsShowTheFeaturesAndOpenTheirScreens() throws Exception {
		// A host that handles its own row gives it in its app data.
		server.data.getJSONObject("appData").getJSONArray("features").put(new JSONObject()
				.put("id", "history").put("name", "My Dates").put("custom", true).put("icon", "calendar").put("eventId", "history"));
		// Records each action the host handler receives from a row click.
		final List<String> menuEvents = new ArrayList<String>();
		ActivityController<MainActivity> screen = start(new ValvobexEventHandler() {
			@Override
			public void onMenuItemClicked(String action) {
				menuEvents.add(action);
			}

			@Override
			public void onPostItemClicked(String postId) {
			}
		});
		valvobex.openMenu();
		ListView list = (ListView) find("id/valvobexPanelLayout");
		// Eight rows: the six built-in features, the app ads row at index 6, and the history row
		// added to the server data.
		assertEquals(8, list.getAdapter().getCount());
		// A null icon skips the icon check for the ads row. The custom row's icon calendar becomes
		// the drawable valvobex_icon_calendar.
		String[] icons = {"valvobex_activity_icon", "valvobex_messages_icon", "valvobex_blog_icon", "valvobex_invite_icon",
				"valvobex_radar_icon", "valvobex_feedback_icon", null, "valvobex_icon_calendar"};
		for (int row = 0; row < icons.length; row++) {
			View view = list.getAdapter().getView(row, null, list);
			TextView text = view.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			// Each row's text is the name of the enabled feature at the same index, so the row
			// order follows enabledFeatures.
			assertEquals(ValvobexPreferences.instance.applicationData.enabledFeatures.get(row).name, text.getText().toString());
			if (icons[row] != null) {
				ImageView icon = view.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemIcon"));
				assertEquals(ValvobexResources.getResourceId("drawable/" + icons[row]), shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}

		String[] screens = {"feed.ValvobexFeedActivity", "inbox.ValvobexInboxActivity", "chatroom.ValvobexChatroomActivity", "invite.ValvobexFindFriendsActivity", "radar.ValvobexRadarActivity",
				"feedback.ValvobexFeedbackRootActivity", null};
		for (int row = 0; row < screens.length; row++) {
			// A null view is enough to reach the list's item click listener. Each built-in row
			// starts its feature screen, and the ads row (null) starts nothing.
			list.performItemClick(null, row, 0);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// getNextStartedActivity removes the intent it returns, so each row is checked only
			// against what its own click started.
			assertEquals(screens[row] == null ? null : "com.valvobex.features." + screens[row], started == null ? null : started.getComponent().getClassName());
		}
		// The custom row starts no screen. Its eventId goes to the host's onMenuItemClicked, and
		// the panel closes.
		list.performItemClick(null, 7, 0);
		assertEquals("[history]", menuEvents.toString());
		assertFalse(isOpen());
		screen.pause().stop().destroy();
	}

	@Test
	public void appAdsReportTheirImpressionsOnceWhenShownOrScrolledIntoViewAndOpenTheirLinks() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		// A panel 120 dp wide has a strip of 100 dp: the first two ads (88 dp each) are in view when
		// it opens, the third once it is scrolled to its end; a scroll counts as ended 100 ms after it
		// rests.
		find("id/valvobexPanelLayoutParent").getLayoutParams().width = ValvobexUtils.dpToPx(120, activity);
		valvobex.openMenu();
		// Idling the main looper lets the opened panel lay out, so the list rows and the strip's
		// children have sizes.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) find("id/valvobexPanelLayout");
		// getChildAt counts only the rows on screen, so the ads row index is offset by the first
		// visible position.
		View row = list.getChildAt(6 - list.getFirstVisiblePosition());
		ViewGroup strip = row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));
		assertEquals(3, strip.getChildCount());
		// Two impressions, one for each ad in view when the panel opens.
		await(() -> server.startCommands.events.size() == 2);
		// Scrolling by the strip's full width brings the third ad into view, and idleFor(1) lets
		// more than the 100 ms rest pass.
		row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelApps")).scrollTo(strip.getWidth(), 0);
		idleFor(1);
		await(() -> server.startCommands.events.size() == 3);
		// Clicking the second ad starts a view of its store link and sends a click report.
		strip.getChildAt(1).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.greensteps", shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> server.startCommands.events.size() == 4);
		// The first two go out on two fetch threads, so they may reach the server in either order.
		server.startCommands.events.subList(0, 2).sort(Comparator.comparing((JSONObject event) -> event.optString("logs")));
		// After the sort, three impressions and then one click are expected, each compared as type
		// and logs joined by a space.
		String[] reports = {"adImpress 1,1", "adImpress 2,1", "adImpress 3,1", "adClick 2,1"};
		for (int i = 0; i < reports.length; i++) {
			JSONObject event = server.startCommands.events.get(i);
			assertEquals(reports[i], event.getString("type") + " " + event.getString("logs"));
		}
		screen.pause().stop().destroy();
	}

	@Test
	public void theWelcomePopupShowsOnceAfterTheDelay() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		// Not there right after start.
		assertNull(find("id/valvobexWelcome1"));
		// The start looks for the app data every 2 s, then waits welcomePopupDelay (3 s).
		idleFor(5);
		assertEquals("New in Rate Your Date", ((TextView) find("id/valvobexWelcome1")).getText().toString());
		// Opening the panel removes the welcome popup.
		valvobex.openMenu();
		assertNull(find("id/valvobexWelcome1"));
		screen.pause().stop().destroy();

		// A second launch that waits twice as long shows no popup, so the popup comes only once.
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
		idleFor(10);
		assertNull(find("id/valvobexWelcome1"));
		screen.pause().stop().destroy();
	}

	@Test
	public void thePopInBannerShowsWhenTheBannerDataSaysWhileEnabledAndAtOnceOnRequest() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		// The first comes entryInterval (3 s) after the first poll that has the banner data.
		for (int i = 0; i < 15 && banner() == null; i++) {
			idleFor(1);
			Thread.sleep(20);
		}
		assertEquals("Green Steps", banner());
		await(() -> server.startCommands.events.size() == 1);
		// Showing the banner sends exactly one impression report.
		assertEquals("adImpress 2,2", server.startCommands.events.get(0).getString("type") + " " + server.startCommands.events.get(0).getString("logs"));
		// It closes after closeInterval (7 s); the next is due showInterval (120 s) later.
		valvobex.setPopInAdsEnabled(false);
		idleFor(130);
		assertNull(banner());
		// Shows a banner at once even while pop-ins are disabled, with a different ad from the
		// first.
		valvobex.showPopInAdNow();
		assertEquals("Orange Chef", banner());
		screen.pause().stop().destroy();
	}

	@Test
	public void setIconAndTheHostsActivationButtonActOnThePanel() throws Exception {
		ActivityController<MainActivity> screen = start(null);
		// PERSON sets the tab's icon view to the drawable valvobex_activation_icon_4.
		valvobex.setIcon(Valvobex.ValvobexIcon.PERSON);
		ImageView icon = (ImageView) find("id/valvobexIcon");
		assertEquals(ValvobexResources.getResourceId("drawable/valvobex_activation_icon_4"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A button the host places itself, built from a ribbon layout. setValvobex links it, so
		// its activation click opens the same panel as the tab.
		ValvobexActivationButton button = new ValvobexActivationButton(activity, null, "layout/valvobex_ribbon_left_button");
		button.setValvobex(valvobex);
		button.findViewById(ValvobexResources.getResourceId("id/valvobexActivationLayout")).performClick();
		assertTrue(isOpen());
		screen.pause().stop().destroy();
	}

	@Test
	public void aFeatureScreensCloseButtonClosesThePanel() throws Exception {
		ActivityController<MainActivity> home = start(null);
		valvobex.openMenu();
		// Started over the home screen while the panel is open. Its close button finishes the
		// feature screen and also closes the panel behind it.
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		screen.get().findViewById(ValvobexResources.getResourceId("id/valvobexTitleLeftClose")).performClick();
		assertTrue(screen.get().isFinishing());
		assertFalse(isOpen());
		// The feature screen is torn down before the home screen.
		screen.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
