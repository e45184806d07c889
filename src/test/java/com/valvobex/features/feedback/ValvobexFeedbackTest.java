/*
 * Checks the feedback screens in Robolectric: the root list of four rows, the Facebook
 * connect-and-share row, the rate row's store link and reward moment, and the form that sends
 * feedback to the owner account's chat. setUp only resets the server; each test calls start
 * itself, so it can first change the server's appData or re-init the app. open records every
 * controller in screens, and close shuts and clears them, so a test can restart the app with
 * newProcess and start again. ROWS fixes the root's rows in order, and KINDS and ICONS are matched
 * by index.
 */
package com.valvobex.features.feedback;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.settle;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.MainActivity;
import com.valvobex.Valvobex;
import com.valvobex.ValvobexTestServer;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.valvobex.ChatCommands;
import standin.valvobex.ValvobexServer;

/**
 * The feedback screens, opened from the panel on the app's home screen, against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedbackTest {

	/**
	 * The root's rows top to bottom: index 0 opens the form, 1 the store, 2 Facebook sharing, 3
	 * Twitter sharing, matching the titles asserted in the first test.
	 */
	private static final String[] ROWS = {"id/valvobexFeedbackRootTalkToUs", "id/valvobexFeedbackRootRateUs",
			"id/valvobexFeedbackRootFacebook", "id/valvobexFeedbackRootTwitter"};
	/**
	 * Feedback kinds in the form's order; ICONS holds the drawable name part at the same index,
	 * and index 1 is the bug report.
	 */
	private static final String[] KINDS = {"SendFeedback", "ReportBug", "FeatureRequest"};
	private static final String[] ICONS = {"message", "bug", "idea"};
	/**
	 * The data string every rate action must carry, whether it starts from the root's row or from
	 * the form's thank-you dialog.
	 */
	private static final String MARKET = "market://details?id=com.meltador.rateyourdate";

	private ValvobexServer server;
	private ActivityController<MainActivity> home;
	/**
	 * Cleared by close, so a test that closes and restarts part-way does not have tearDown close
	 * the same controllers twice.
	 */
	private List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Only the server; the app starts when a test calls start, after any appData change it
		// needs.
		server = ValvobexTestServer.freshInstall();
	}

	/**
	 * Every screen closed and every reply in, so nothing reaches the next test.
	 */
	@After
	public void tearDown() throws Exception {
		close();
	}

	/**
	 * Closing before newProcess leaves no screen of the old run alive when the next start builds a
	 * new home.
	 */
	private void close() throws Exception {
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		screens.clear();
		settle();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private void start() throws Exception {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(home);
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
	}

	/**
	 * Searches inside the given view, which matters for rows: all four rows share child ids, so
	 * the row view picks which one is tapped.
	 */
	private static void tap(View view, String idName) {
		view.findViewById(ValvobexResources.getResourceId(idName)).performClick();
	}

	/**
	 * The resource id the image's drawable was created from, read through its Robolectric shadow,
	 * so a test can tell which icon or star drawable is set.
	 */
	private static int drawn(View view, String idName) {
		return shadowOf(((ImageView) view.findViewById(ValvobexResources.getResourceId(idName))).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The panel's feedback row, as a user taps it.
	 */
	private ValvobexFeedbackRootActivity root() {
		// Taps the tab every time, so root must be called while the panel is closed; position 5 is
		// the feedback row.
		find(home.get(), "id/valvobexActivationLayout").performClick();
		((ListView) find(home.get(), "id/valvobexPanelLayout")).performItemClick(null, 5, 0);
		return open(ValvobexFeedbackRootActivity.class, shadowOf(home.get()).getNextStartedActivity());
	}

	private ValvobexFeedbackActivity form(ValvobexFeedbackRootActivity root) {
		// Tapping the first row's item layout starts the form.
		tap(find(root, ROWS[0]), "id/valvobexListItemLayout");
		return open(ValvobexFeedbackActivity.class, shadowOf(root).getNextStartedActivity());
	}

	private void send(ValvobexFeedbackActivity form, String message) {
		((TextView) find(form, "id/valvobexFeedbackEditText")).setText(message);
		find(form, "id/valvobexChatSend").performClick();
	}

	/**
	 * Joins the dialog's title and text as 'title: text', the shape the assertions compare.
	 */
	private static String dialogText(Dialog dialog) {
		return text(dialog.getWindow().getDecorView(), "id/valvobexYesNoTitle") + ": "
				+ text(dialog.getWindow().getDecorView(), "id/valvobexYesNoString");
	}

	@Test
	public void theFeedbackRowOpensTheRootWhichTalksRatesAndSharesOnTwitter() throws Exception {
		start();
		ValvobexFeedbackRootActivity root = root();
		assertEquals("Feedback", text(find(root, "id/valvobexTitleBar"), "id/valvobexTitleText"));
		String[] titles = {"Talk to us", "Rate us", "Share on Facebook", "Share on Twitter"};
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(View.VISIBLE, find(root, ROWS[i]).getVisibility());
			assertEquals(titles[i], text(find(root, ROWS[i]), "id/valvobexListItemText1"));
		}
		// Each tap is checked against the started intent, which getNextStartedActivity consumes,
		// so the next tap's intent is read fresh.
		tap(find(root, ROWS[0]), "id/valvobexListItemLayout");
		assertEquals(ValvobexFeedbackActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		tap(find(root, ROWS[1]), "id/valvobexListItemLayout");
		assertEquals(MARKET, shadowOf(root).getNextStartedActivity().getDataString());
		tap(find(root, ROWS[3]), "id/valvobexListItemLayout");
		// The Twitter row starts a chooser; the share intent holding the tweet text sits in its
		// EXTRA_INTENT.
		Intent tweet = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join me on Rate Your Date https://play.google.com/store/apps/details?id=com.meltador.rateyourdate via @rateyourdate",
				tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookConnectsFirstThenSharesAndAfterASignOutOffersConnectAgain() throws Exception {
		start();
		// The second time signed out from the panel: the user keeps the Facebook id, not the session.
		for (int round = 0; round < 2; round++) {
			ValvobexFeedbackRootActivity root = root();
			View facebook = find(root, ROWS[2]);
			View connect = facebook.findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
			assertEquals(View.VISIBLE, connect.getVisibility());
			tap(facebook, "id/valvobexListItemLayout");
			// Tapping the row before connecting posts nothing.
			assertNull(ShadowToast.getTextOfLatestToast());
			connect.performClick();
			Intent bridge = shadowOf(root).getNextStartedActivity();
			assertEquals("facebook", bridge.getStringExtra("network"));
			open(ValvobexProfileBridge.class, bridge);
			// The connect button leaves once the bridge has connected the user; the same row then
			// shares and confirms with a toast.
			await(() -> connect.getVisibility() == View.GONE);
			tap(facebook, "id/valvobexListItemLayout");
			assertEquals("Posted: Rate Your Date", ShadowToast.getTextOfLatestToast());
			// Reset so round 1's null check sees only its own toasts.
			ShadowToast.reset();
			// Signing out from the panel's profile, confirmed with yes, brings back the connect
			// button for round 1.
			find(home.get(), "id/valvobexPanelProfileFacebookSignOut").performClick();
			ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).performClick();
		}
	}

	@Test
	public void rateUsSavesTheKiipRateMomentWhenTheAppDataAsks() throws Exception {
		// The flags must be in appData before initApp and start, which fetch it.
		server.data.getJSONObject("appData").put("kiipEnabled", true).put("kiipData", new JSONObject().put("rate", true));
		Valvobex.initApp(RuntimeEnvironment.getApplication());
		start();
		ValvobexFeedbackRootActivity root = root();
		tap(find(root, ROWS[1]), "id/valvobexListItemLayout");
		assertEquals(MARKET, shadowOf(root).getNextStartedActivity().getDataString());
		// Runs what is queued on the main looper, where the toast for the saved moment is posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kiip reward for rate", ShadowToast.getTextOfLatestToast());

		// With no app store on the device the tap opens nothing and saves no moment.
		ShadowToast.reset();
		// With activity checks on, Robolectric throws for an intent that no activity resolves, so
		// the store intent cannot start.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(find(root, ROWS[1]), "id/valvobexListItemLayout");
		shadowOf(Looper.getMainLooper()).idle();
		// No toast means no moment was saved.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFormSendsTheKindAndStarsToTheOwnerShowsInTheSystemChatAndOffersRating() throws Exception {
		start();
		// Connected from the home screen before the form opens, so the feedback goes out under a
		// known user id.
		find(home.get(), "id/valvobexConnectFacebook").performClick();
		open(ValvobexProfileBridge.class, shadowOf(home.get()).getNextStartedActivity());
		await(() -> !ValvobexPreferences.instance.user.isAnonymous());
		ValvobexFeedbackActivity form = form(root());
		assertEquals("Talk to us", text(find(form, "id/valvobexTitleBar"), "id/valvobexTitleText"));
		View content = form.getWindow().getDecorView();
		// The bug kind and four stars are chosen before sending.
		tap(content, "id/valvobexFeedbackReportBug");
		tap(content, "id/valvobexRateUsStar4");
		for (int i = 0; i < KINDS.length; i++) {
			// Only the chosen kind, index 1, shows its arrow and the pressed icon; the others keep
			// the normal icon.
			assertEquals(i == 1, find(form, "id/valvobexFeedback" + KINDS[i] + "Arrow").getVisibility() == View.VISIBLE);
			assertEquals(ValvobexResources.getResourceId("drawable/valvobex_feedback_" + ICONS[i] + "_icon_" + (i == 1 ? "pressed" : "normal")),
					drawn(content, "id/valvobexFeedback" + KINDS[i] + "Icon"));
		}
		// Stars 1 to 4 are on and star 5 off, so a tap on star 4 fills every star up to it.
		for (int i = 1; i <= 5; i++) {
			assertEquals(ValvobexResources.getResourceId(i <= 4 ? "drawable/valvobex_rate_us_on" : "drawable/valvobex_rate_us_off"),
					drawn(content, "id/valvobexRateUsStar" + i));
		}
		send(form, "The third page freezes");
		// The thank-you dialog shows only after the send has gone through, so the server's message
		// list can be read after it.
		await(() -> ShadowDialog.getLatestDialog() != null);
		ChatCommands.Message sent = server.chatCommands.messages.get(0);
		assertSame(server.chatCommands.owner, sent.to);
		// Message type 2 goes with the bug kind, and rating 4 with the stars.
		assertEquals(ValvobexPreferences.instance.userInfo.userId + " The third page freezes 2 4",
				sent.sender.userId + " " + sent.message + " " + sent.messageType + " " + sent.rating);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Thank you: We read every word. Would you rate the app too?", dialogText(popup));
		tap(popup.getWindow().getDecorView(), "id/valvobexYesNoYes");
		// Yes starts the store intent and finishes the form.
		assertEquals(MARKET, shadowOf(form).getNextStartedActivity().getDataString());
		assertTrue(form.isFinishing());

		((ListView) find(home.get(), "id/valvobexPanelLayout")).performItemClick(null, 1, 0);
		// The panel is still open from root, so position 1, the inbox, is tapped without the tab;
		// the owner chat then appears under the app's name.
		ValvobexInboxActivity inbox = open(ValvobexInboxActivity.class, shadowOf(home.get()).getNextStartedActivity());
		ListView chats = (ListView) find(inbox, "id/valvobexList");
		await(() -> chats.getAdapter().getCount() == 1);
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("Rate Your Date: The third page freezes", text(row, "id/valvobexText1") + ": " + text(row, "id/valvobexText2"));
	}

	@Test
	public void anEmptyTextSendsNothingADraftAsksFirstAndFiveStarsGetTheirOwnThanks() throws Exception {
		start();
		ValvobexFeedbackRootActivity root = root();
		ValvobexFeedbackActivity form = form(root);
		// Whitespace only counts as empty: after settle no message has reached the server and no
		// dialog has opened.
		send(form, "  ");
		settle();
		assertTrue(server.chatCommands.messages.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());

		((TextView) find(form, "id/valvobexFeedbackEditText")).setText("Love it");
		// With text in the box, back asks before leaving instead of finishing the form.
		form.onBackPressed();
		assertFalse(form.isFinishing());
		assertEquals("Discard feedback: Leave and lose what you wrote?", dialogText(ShadowDialog.getLatestDialog()));
		// No keeps the form and its text.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexYesNoNo");

		// Only the stars change; with no kind tapped the message goes out as type 1, as the
		// assertion below shows.
		tap(form.getWindow().getDecorView(), "id/valvobexRateUsStar5");
		find(form, "id/valvobexChatSend").performClick();
		await(() -> server.chatCommands.messages.size() == 1 && ShadowDialog.getLatestDialog().isShowing());
		ChatCommands.Message sent = server.chatCommands.messages.get(0);
		assertEquals("Love it 1 5", sent.message + " " + sent.messageType + " " + sent.rating);
		Dialog popup = ShadowDialog.getLatestDialog();
		// Five stars get a different thank-you from fewer stars.
		assertEquals("Thank you: Five stars, thank you! Would you say so in the store too?", dialogText(popup));
		tap(popup.getWindow().getDecorView(), "id/valvobexYesNoNo");
		// No starts nothing, yet the form still finishes.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertTrue(form.isFinishing());

		// Rating in the store with no app store on the device closes the form as well.
		form = form(root);
		// A second form from the same root; its thank-you is awaited as a dialog other than the
		// first popup.
		send(form, "Again");
		await(() -> ShadowDialog.getLatestDialog() != popup);
		// Store activities become unresolvable just before yes, so the form must finish even
		// though the store cannot open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexYesNoYes");
		assertTrue(form.isFinishing());
	}

	@Test
	public void rowsTheAppDataHidesStayHiddenInTheNextProcess() throws Exception {
		// Three rows turned off in appData, leaving only the talk-to-us row.
		server.data.getJSONObject("appData").put("enableRateUs", false).put("enableShareFacebook", false).put("enableShareTwitter", false);
		// Run 1 starts in a new process after run 0 closes, checking that the hidden rows stay
		// hidden there too.
		for (int run = 0; run < 2; run++) {
			start();
			ValvobexFeedbackRootActivity root = root();
			for (int i = 0; i < ROWS.length; i++) {
				// The row's id is the failure message, naming the row that broke.
				assertEquals(ROWS[i], i == 0 ? View.VISIBLE : View.GONE, find(root, ROWS[i]).getVisibility());
			}
			// Screens closed first, so the new process starts with none open.
			close();
			ValvobexTestServer.newProcess();
		}
	}
}
