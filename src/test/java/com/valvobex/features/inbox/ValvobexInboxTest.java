/*
 * Tests the inbox and chat screens in Robolectric, reached from the home panel, against a test
 * server reset per test. Other accounts write through send, which calls the server's sendMessage
 * directly and does not read the reply. The inbox and chat only see those messages on their next
 * poll, moved on with idleFor. open returns the controller rather than the activity so tests can
 * drive lifecycles, and inboxScreen keeps the last inbox so a test can reopen a chat from it or
 * stop and restart it. Every controller goes into screens for tearDown.
 */
package com.valvobex.features.inbox;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.idleFor;
import static com.valvobex.ValvobexTestServer.row;
import static com.valvobex.ValvobexTestServer.settle;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.MainActivity;
import com.valvobex.ValvobexTestServer;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import standin.valvobex.ChatCommands;
import standin.valvobex.ValvobexServer;

/**
 * The inbox and chat screens, reached from the panel on the app's home screen, against the
 * stand-in server; other users write through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexInboxTest {

	private ValvobexServer server;
	private ActivityController<MainActivity> home;
	/**
	 * Controller of the last inbox opened by inbox; tests use it to open a second chat from the
	 * same inbox or to stop and restart that inbox.
	 */
	private ActivityController<ValvobexInboxActivity> inboxScreen;
	private List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = ValvobexTestServer.freshInstall();
		// Built through open, so it is closed in tearDown; the null intent starts the home screen
		// with no extras.
		home = open(MainActivity.class, null);
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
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

	/**
	 * Returns the controller, so callers can pause, stop and restart the screen later.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	/**
	 * Looks only inside the given view, so a row's own badge or image is checked rather than one
	 * in another row.
	 */
	private static boolean shown(View view, String idName) {
		return view.findViewById(ValvobexResources.getResourceId(idName)).getVisibility() == View.VISIBLE;
	}

	private static ListView list(Activity activity, String idName) {
		return (ListView) find(activity, idName);
	}

	/**
	 * Connects from the home screen's own button and leaves the panel closed, so inbox can open it
	 * with one tap.
	 */
	private void signIn() throws Exception {
		find(home.get(), "id/valvobexConnectFacebook").performClick();
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		await(() -> !ValvobexPreferences.instance.user.isAnonymous());
	}

	private static String me() {
		return ValvobexPreferences.instance.userInfo.userId;
	}

	private ValvobexServer.User user(String firstName, String lastName) throws Exception {
		// Created on the server only, with names that show as first name and last initial.
		ValvobexServer.User user = server.newUser();
		user.profile.put("firstName", firstName).put("lastName", lastName);
		return user;
	}

	/**
	 * A message sent through the server, as another device sends it.
	 */
	private void send(String from, String to, String message) throws Exception {
		// from goes in senderUserId and to in userId; the text is URL-encoded, and the stream is
		// closed unread.
		new URL(server.address() + "sendMessage&senderUserId=" + from + "&appId=" + server.appId + "&userId=" + to
				+ "&contentType=text/plain&message=" + URLEncoder.encode(message, "UTF-8")).openStream().close();
	}

	/**
	 * The panel opened from its tab, and its inbox row tapped.
	 */
	private ValvobexInboxActivity inbox() throws Exception {
		// Taps the tab every time, so the panel must be closed when this is called; position 1 is
		// the inbox row.
		find(home.get(), "id/valvobexActivationLayout").performClick();
		list(home.get(), "id/valvobexPanelLayout").performItemClick(null, 1, 0);
		inboxScreen = open(ValvobexInboxActivity.class, shadowOf(home.get()).getNextStartedActivity());
		// Lets the inbox load before it is returned.
		settle();
		return inboxScreen.get();
	}

	private ValvobexChatActivity chat(ValvobexInboxActivity inbox, int row) throws Exception {
		// The inbox list has no header, so row 0 is the first chat.
		list(inbox, "id/valvobexList").performItemClick(null, row, 0);
		ValvobexChatActivity chat = open(ValvobexChatActivity.class, shadowOf(inbox).getNextStartedActivity()).get();
		settle();
		return chat;
	}

	private void write(ValvobexChatActivity chat, String message) {
		((TextView) find(chat, "id/valvobexChatEditText")).setText(message);
		find(chat, "id/valvobexChatSend").performClick();
	}

	@Test
	public void theInboxRowOpensTheInboxWhichAsksToConnectThenListsChatsThatOpenTheirChat() throws Exception {
		ValvobexInboxActivity inbox = inbox();
		// Before connecting, the inbox shows its prompt and hides the has-messages layout.
		assertTrue(shown(inbox.getWindow().getDecorView(), "id/valvobexUnsigned"));
		assertFalse(shown(inbox.getWindow().getDecorView(), "id/valvobexInboxHasMessagesLayout"));
		find(inbox, "id/valvobexConnectFacebook").performClick();
		Robolectric.buildActivity(ValvobexProfileBridge.class, shadowOf(inbox).getNextStartedActivity()).setup();
		// Connected with no messages yet, the empty layout replaces the prompt.
		await(() -> shown(inbox.getWindow().getDecorView(), "id/valvobexInboxNoMessagesLayout"));
		assertFalse(shown(inbox.getWindow().getDecorView(), "id/valvobexUnsigned"));

		// A message comes with the next poll.
		ValvobexServer.User adam = user("Adam", "Cohen");
		send(adam.userId, me(), "Dinner on Friday?");
		// Lets the inbox poll; the message sent above appears only then.
		idleFor(10);
		ListView list = list(inbox, "id/valvobexList");
		await(() -> list.getAdapter().getCount() == 1);
		assertTrue(shown(inbox.getWindow().getDecorView(), "id/valvobexInboxHasMessagesLayout"));
		assertFalse(shown(inbox.getWindow().getDecorView(), "id/valvobexInboxNoMessagesLayout"));
		View row = row(list, 0);
		assertEquals("Adam C.", text(row, "id/valvobexText1"));
		assertEquals("Dinner on Friday?", text(row, "id/valvobexText2"));
		assertFalse(text(row, "id/valvobexTime").isEmpty());
		// One unread message from this sender, so the badge reads 1.
		assertEquals("1", text(row, "id/valvobexBadge"));
		assertTrue(shown(row, "id/valvobexBadge"));
		assertTrue(shown(row, "id/valvobexUserImage"));

		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(inbox).getNextStartedActivity();
		assertEquals(ValvobexChatActivity.class.getName(), intent.getComponent().getClassName());
		// The chat learns whom it is with from the serializable user extra.
		ValvobexUserIdentifier user = (ValvobexUserIdentifier) intent.getSerializableExtra("user");
		assertEquals(adam.userId, user.userId);
	}

	@Test
	public void aChatShowsLoadsEarlierSendsGetsEachReplyOnceAndAsksBeforeDroppingADraft() throws Exception {
		signIn();
		ValvobexServer.User adam = user("Adam", "Cohen");
		// Twelve messages, so the chat's first page of ten leaves two to load earlier.
		for (int i = 1; i <= 12; i++) {
			send(adam.userId, me(), "m" + i);
		}
		idleFor(10);
		settle();
		ValvobexChatActivity chat = chat(inbox(), 0);
		assertEquals("Adam C.", text(find(chat, "id/valvobexTitleBar"), "id/valvobexTitleText"));
		ListView list = list(chat, "id/valvobexChatList");
		// The newest page (10), oldest on top under the day header and the load-earlier button.
		assertEquals(10, list.getAdapter().getCount());
		// Row 0 holds m3, the oldest of the newest ten, m3 to m12; the time header and
		// load-earlier button show only on this top row.
		View top = row(list, 0);
		assertEquals("m3", text(top, "id/valvobexChatItemMessage1"));
		assertTrue(shown(top, "id/valvobexChatItemTime"));
		assertTrue(shown(top, "id/valvobexChatLoadEarlier"));
		assertFalse(shown(row(list, 1), "id/valvobexChatItemTime"));
		assertFalse(shown(row(list, 1), "id/valvobexChatLoadEarlier"));

		// Earlier messages go above the loaded ones.
		top.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).performClick();
		// m1 and m2 go above, and all twelve then read in order, m1 to m12.
		await(() -> list.getAdapter().getCount() == 12);
		for (int i = 0; i < 12; i++) {
			assertEquals("m" + (i + 1), text(row(list, i), "id/valvobexChatItemMessage1"));
		}

		write(chat, "Sure, at eight");
		// The own message is row 12, in the right-hand layout, and on the server it is message 12,
		// after the twelve received, with type 0.
		await(() -> list.getAdapter().getCount() == 13);
		assertTrue(shown(row(list, 12), "id/valvobexChatItemRightLayout"));
		assertEquals("Sure, at eight", text(row(list, 12), "id/valvobexChatItemMessage2"));
		ChatCommands.Message sent = server.chatCommands.messages.get(12);
		assertEquals(me() + " " + adam.userId + " Sure, at eight 0", sent.sender.userId + " " + sent.to.userId + " " + sent.message + " " + sent.messageType);

		// A reply comes with the next poll, once.
		send(adam.userId, me(), "See you");
		// After the reply arrives, a further poll and settle must leave the count at 14, so the
		// same message is never added twice.
		idleFor(10);
		await(() -> list.getAdapter().getCount() == 14);
		idleFor(10);
		settle();
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("See you", text(row(list, 13), "id/valvobexChatItemMessage1"));

		((TextView) find(chat, "id/valvobexChatEditText")).setText("And then");
		// With a draft in the box, back asks first, and yes lets the chat finish.
		chat.onBackPressed();
		assertFalse(chat.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).performClick();
		assertTrue(chat.isFinishing());

		// A message written before the chat has loaded is sent and confirmed.
		server.command("getChat", call -> { throw new ValvobexServer.Refusal("not yet"); });
		// getChat is refused from here on, so this chat never loads; writing into it still sends,
		// and an alert confirms it.
		ValvobexChatActivity early = chat(inboxScreen.get(), 0);
		write(early, "On my way");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Message successfully sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Message 14 on the server, after the twelve, the own reply and the other's reply.
		assertEquals("On my way", server.chatCommands.messages.get(14).message);
	}

	@Test
	public void theSystemChatShowsTheAppAndConfirmsWhatIsSentToItsOwner() throws Exception {
		signIn();
		// As the feedback screen sends it.
		send(me(), "_OWNER", "Love the questions");
		// Sent from the device user to _OWNER before the inbox opens, so the owner chat is its
		// first row.
		ValvobexInboxActivity inbox = inbox();
		View row = row(list(inbox, "id/valvobexList"), 0);
		assertEquals("Rate Your Date", text(row, "id/valvobexText1"));
		// The row shows the app image in place of a user picture.
		assertTrue(shown(row, "id/valvobexInboxAppImage"));
		assertFalse(shown(row, "id/valvobexUserImage"));

		ValvobexChatActivity chat = chat(inbox, 0);
		assertEquals("Rate Your Date", text(find(chat, "id/valvobexTitleBar"), "id/valvobexTitleText"));
		write(chat, "And a bug");
		// Writing in this chat confirms with an alert; the server records it as message 1,
		// addressed to the owner account.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Message successfully sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ChatCommands.Message sent = server.chatCommands.messages.get(1);
		assertSame(server.chatCommands.owner, sent.to);
		assertEquals("And a bug", sent.message);
		assertEquals(1, list(chat, "id/valvobexChatList").getAdapter().getCount());
	}

	@Test
	public void thePanelBadgeCountsChatsWithNewMessagesAndFallsWhenOneIsRead() throws Exception {
		signIn();
		ValvobexServer.User adam = user("Adam", "Cohen");
		ValvobexServer.User maya = user("Maya", "Stern");
		send(adam.userId, me(), "First");
		send(adam.userId, me(), "Second");
		send(maya.userId, me(), "Hello");
		// The poll brings three messages from two senders.
		idleFor(10);
		View badge = find(home.get(), "id/valvobexActivationBadge");
		await(() -> badge.getVisibility() == View.VISIBLE);
		// The panel badge counts chats with unread messages, 2, not the 3 messages.
		assertEquals("2", ((TextView) badge).getText().toString());

		ValvobexInboxActivity inbox = inbox();
		ListView list = list(inbox, "id/valvobexList");
		assertEquals(2, list.getAdapter().getCount());
		// The chat with the newest message comes first, each with its own unread count.
		assertEquals("Maya S. 1", text(row(list, 0), "id/valvobexText1") + " " + text(row(list, 0), "id/valvobexBadge"));
		assertEquals("Adam C. 2", text(row(list, 1), "id/valvobexText1") + " " + text(row(list, 1), "id/valvobexBadge"));
		// Home is stopped as when the inbox covers it, and its badge is read again after it
		// resumes.
		home.pause().stop();

		ValvobexChatActivity chat = chat(inbox, 1);
		// Stopped as when the chat covers it; reading the chat clears that chat's unread state.
		inboxScreen.pause().stop();
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		// On restart the inbox shows no badge on the row just read.
		inboxScreen.restart().start().resume();
		settle();
		assertFalse(shown(row(list, 1), "id/valvobexBadge"));
		inbox.onBackPressed();
		// Home resumed and its looper run; the badge falls to 1, for the chat still unread.
		home.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((TextView) badge).getText().toString());
	}
}
