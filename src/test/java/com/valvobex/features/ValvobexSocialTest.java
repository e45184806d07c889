/*
 * Runs the SDK's social features end to end under Robolectric: the home screen opens, waits for
 * the user and app data, opens the panel, and connects Facebook or Twitter through the profile
 * bridge. The tests then check panel text, the invite badge, friend lists and profiles held by the
 * server. Helpers chain together: open records every controller so tearDown can close it, next
 * opens whatever screen the last activity started, and connect walks the bridge (and for Twitter
 * the sign-in page) before handing RESULT_OK back. Tests change static settings on the Facebook
 * client and the Twitter server, and tearDown restores them. Agent listeners add to a blocking
 * queue, so asynchronous results are polled with a timeout.
 */
package com.valvobex.features;

import static com.valvobex.ValvobexTestServer.await;
import static com.valvobex.ValvobexTestServer.dialog;
import static com.valvobex.ValvobexTestServer.find;
import static com.valvobex.ValvobexTestServer.row;
import static com.valvobex.ValvobexTestServer.settle;
import static com.valvobex.ValvobexTestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltador.rateyourdate.MainActivity;
import com.valvobex.ValvobexTestServer;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.facebook.ValvobexAsyncFacebookRunner;
import com.valvobex.facebook.ValvobexFacebook;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.invite.ValvobexFindFriendsActivity;
import com.valvobex.features.invite.ValvobexInviteActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;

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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.twitter.TwitterServer;
import standin.valvobex.ValvobexServer;

/**
 * Facebook and Twitter connect and sign out, finding and inviting friends, and people nearby, from
 * the panel against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ValvobexSocialTest {

	/**
	 * The ids each network reports for the signed-in account, compared with the facebookId and
	 * twitterId the server stores in the profile.
	 */
	private static final long FACEBOOK_ME = 100000000000001L, TWITTER_ME = 4000000001L;
	/**
	 * Captured at class load so tearDown can put the default tables back after a test swaps in
	 * another account.
	 */
	private static final String[][] FACEBOOK_PEOPLE = ValvobexAsyncFacebookRunner.PEOPLE, TWITTER_PEOPLE = TwitterServer.PEOPLE;

	/**
	 * Replaced in every setUp; me(), user() and call() all read or write through it.
	 */
	private ValvobexServer server;
	private MainActivity home;
	/**
	 * Filled by open() only; tearDown closes each one, so screens from one test do not stay alive
	 * into the next.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Each test gets the server of a fresh install before any screen is opened.
		server = ValvobexTestServer.freshInstall();
	}

	@After
	public void tearDown() throws Exception {
		// The screens are closed and settle() runs before the static settings are reset, so the
		// reset comes after the screens are gone.
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		settle();
		// Every setting a test may change is reset here: offline mode, both people tables, the
		// Twitter page size and its call limit, which becomes unlimited again.
		ValvobexFacebook.offline = false;
		ValvobexAsyncFacebookRunner.PEOPLE = FACEBOOK_PEOPLE;
		TwitterServer.PEOPLE = TWITTER_PEOPLE;
		TwitterServer.idsPerPage = 5000;
		TwitterServer.callsLeft = Integer.MAX_VALUE;
	}

	/**
	 * The home screen with the panel open once the user and the app data are in; when asked,
	 * connected to Facebook from the panel's prompt.
	 */
	private void start(boolean facebook) throws Exception {
		home = open(MainActivity.class, null);
		// The panel is opened only after the preferences hold a user id and the controller reports
		// app data, so its rows reflect that state.
		await(() -> ValvobexPreferences.instance.user.userId != null && ValvobexController.isGotApplicationData());
		// Every later find on the home screen assumes the panel is open after this click.
		find(home, "id/valvobexActivationLayout").performClick();
		if (facebook) {
			find(home, "id/valvobexConnectFacebook").performClick();
			connect(home, "facebook");
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() moves the activity through create, start, resume and visible, so its views can
		// be found at once.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * The screen the activity started last, checked and brought up.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails fast if the tap started a screen other than the expected one, instead of failing
		// later on a missing view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/**
	 * Goes through the sign-in the activity started, as a user does, and hands it the result. On
	 * Twitter the browser follows the sign-in page, which redirects to the app's callback.
	 */
	private void connect(Activity from, String network) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The network extra decides which sign-in the bridge runs, so a button that starts the
		// wrong network fails here.
		assertEquals(network, intent.getStringExtra("network"));
		ValvobexProfileBridge bridge = open(ValvobexProfileBridge.class, intent);
		if (network.equals("twitter")) {
			Intent login = shadowOf(bridge).getNextStartedActivity();
			// For Twitter the bridge starts its own sign-in screen. signIn drives that screen to
			// its end, and its result code is fed back to the bridge as if the screen had
			// returned, with no data.
			shadowOf(bridge).receiveResult(login, shadowOf(signIn(login)).getResultCode(), null);
		}
		// RESULT_OK goes to the starting screen unconditionally, once the bridge has finished,
		// even when sign-in failed, as the Facebook failure test relies on.
		await(bridge::isFinishing);
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
	}

	/**
	 * The Twitter sign-in screen opened with that intent, once the browser has followed its page.
	 */
	private ValvobexTwitterActivity signIn(Intent login) throws Exception {
		ValvobexTwitterActivity twitter = open(ValvobexTwitterActivity.class, login);
		WebView page = (WebView) find(twitter, "id/valvobexTwitterWebView");
		// The page loads after the screen is up, so this waits until a URL has been requested.
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The page is fetched over HTTP with redirects turned off, so the Location header, which
		// holds the app's callback URL, can be read instead of followed.
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		browser.setInstanceFollowRedirects(false);
		// The callback goes to the page's client as the browser would send it. The client must
		// claim it by returning true, and the screen is then expected to finish.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browser.getHeaderField("Location")));
		await(twitter::isFinishing);
		return twitter;
	}

	/**
	 * A listener that queues what it gets: the number of users, or "error".
	 */
	private static ValvobexEventListener queue(BlockingQueue<Object> got) {
		// Both user callbacks add only the list size and onError adds the string "error", so tests
		// compare results with equals after poll.
		return new ValvobexEventListener() {
			@Override
			public void gotUsers(List<ValvobexUser> users) {
				got.add(users.size());
			}

			@Override
			public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {
				got.add(users.size());
			}

			@Override
			public void onError() {
				got.add("error");
			}
		};
	}

	private ValvobexServer.User me() {
		// Uses the id held in userInfo, so it follows whichever server user the client is signed
		// in as at that moment.
		return server.user(ValvobexPreferences.instance.userInfo.userId);
	}

	private ValvobexServer.User user(String firstName) {
		// Linear scan on the profile's firstName. If nothing matches, a new server user is created
		// and returned rather than null, so a check such as following.contains(user(name)) just
		// stays false.
		for (ValvobexServer.User user : server.users()) {
			if (firstName.equals(user.profile.optString("firstName"))) {
				return user;
			}
		}
		return server.newUser();
	}

	/**
	 * A call from that user's client.
	 */
	private void call(ValvobexServer.User user, String command, String params) throws Exception {
		// Request is server address + command + appId + userId + params, so params must start with
		// "&". Any reply containing "error" fails the test.
		try (InputStream in = new URL(server.address() + command + "&appId=" + server.appId + "&userId=" + user.userId + params).openStream()) {
			assertFalse(new String(in.readAllBytes()).contains("error"));
		}
	}

	/**
	 * The panel's row, tapped.
	 */
	private void tapRow(int position) {
		((ListView) find(home, "id/valvobexPanelLayout")).performItemClick(null, position, 0);
	}

	/**
	 * The panel's find-friends row tapped, and the screen it opens.
	 */
	private ValvobexFindFriendsActivity findFriends() {
		// Row 3 is the find-friends row, the same row whose badge inviteBadge reads.
		tapRow(3);
		return next(home, ValvobexFindFriendsActivity.class);
	}

	/**
	 * A network's row ("id/valvobexFacebook") of the find-friends screen tapped, and the invite list
	 * it opens.
	 */
	private ValvobexInviteActivity invite(ValvobexFindFriendsActivity root, String network) {
		// The network id names a container; the click goes to the list item layout inside it.
		find(root, network).findViewById(ValvobexResources.getResourceId("id/valvobexListItemLayout")).performClick();
		return next(root, ValvobexInviteActivity.class);
	}

	/**
	 * Started anonymous, then signed in with Twitter from the panel, once its one app-using friend
	 * is counted.
	 */
	private void startOnTwitter() throws Exception {
		start(false);
		find(home, "id/valvobexPanelProfileTwitterConnect").performClick();
		connect(home, "twitter");
		// Waiting for a badge of 1 makes sure the app-friends count has arrived before the test
		// goes on.
		await(() -> inviteBadge().equals("1"));
	}

	private String inviteBadge() {
		ListView panel = (ListView) find(home, "id/valvobexPanelLayout");
		View badge = row(panel, 3).findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
		// A hidden badge reads as "", so "" means no count is shown, which is what an account with
		// no app-using friends is expected to give.
		return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
	}

	private static int search(ListView list, EditText box, String text) {
		// The count is read straight after setText, so the assertions need the filter to have been
		// applied by then.
		box.setText(text);
		return list.getAdapter().getCount();
	}

	@Test
	public void theHeaderConnectsEachNetworkKeepingANamedUsersDetailsUnlessAskedPostsTheJoinOnceAndSignsOutAfterAsking() throws Exception {
		start(true);
		// Facebook names the anonymous user, on the server too, with the joined post.
		assertEquals("Dana L.", text(home, "id/valvobexPanelUserName"));
		assertEquals("Dana", me().profile.getString("firstName"));
		assertEquals(FACEBOOK_ME, me().profile.getLong("facebookId"));
		assertEquals(1, me().profile.getInt("feeds"));
		assertEquals("Dana Levin", text(home, "id/valvobexPanelProfileFacebookSignedText"));
		assertTrue(find(home, "id/valvobexPanelProfileFacebookSignOut").isShown());
		assertEquals("Twitter", text(home, "id/valvobexPanelProfileTwitterSignedText"));

		find(home, "id/valvobexPanelProfileTwitterConnect").performClick();
		connect(home, "twitter");
		// Linking Twitter is only done when the server stores the Twitter id and the badge has
		// moved from 2 to 3.
		await(() -> me().profile.optLong("twitterId") == TWITTER_ME && inviteBadge().equals("3"));
		assertEquals("Dee Levin", text(home, "id/valvobexPanelProfileTwitterSignedText"));
		assertEquals("Dana L.", text(home, "id/valvobexPanelUserName"));
		assertEquals("Dana", me().profile.getString("firstName"));

		find(home, "id/valvobexPanelProfileTwitterSignOut").performClick();
		// Signing out asks first; answering no leaves the sign-out button in place.
		assertEquals("Sign out of Twitter?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexYesNoString"));
		dialog("id/valvobexYesNoNo").performClick();
		assertTrue(find(home, "id/valvobexPanelProfileTwitterSignOut").isShown());
		find(home, "id/valvobexPanelProfileTwitterSignOut").performClick();
		dialog("id/valvobexYesNoYes").performClick();
		assertTrue(find(home, "id/valvobexPanelProfileTwitterConnect").isShown());
		// With Twitter signed out, the badge falls back to the Facebook count alone.
		assertEquals("2", inviteBadge());
		assertEquals("Twitter", text(home, "id/valvobexPanelProfileTwitterSignedText"));
		assertTrue(find(home, "id/valvobexPanelProfileFacebookSignOut").isShown());

		// Asked to, a new sign-in replaces the details; the join is not posted again.
		home.startActivityForResult(new Intent(home, ValvobexProfileBridge.class).putExtra("network", "twitter"), 102);
		connect(home, "twitter");
		await(() -> "Dee L.".equals(text(home, "id/valvobexPanelUserName")));
		assertEquals("Dee Levin", me().profile.getString("firstName"));
		assertEquals(1, me().profile.getInt("feeds"));
		await(() -> inviteBadge().equals("3"));
	}

	@Test
	public void facebookFailuresReachTheListenerAndASignInThatFailsStillEnds() throws Exception {
		start(false);
		// Offline mode makes Facebook calls fail.
		ValvobexFacebook.offline = true;
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		ValvobexFacebookAgent.instance.getFriends(queue(got));
		ValvobexFacebookAgent.instance.getAppFriends(queue(got));
		// Checked without polling, so both errors must be queued before the calls return.
		assertEquals("[error, error]", got.toString());
		// The sign-in dialog fails; signed in, the profile request fails.
		find(home, "id/valvobexPanelProfileFacebookConnect").performClick();
		connect(home, "facebook");
		// The failed sign-in still ended, because connect waits for the bridge to finish, but
		// Facebook is left unconnected.
		assertFalse(ValvobexPreferences.isConnectedToFacebook());
		ValvobexFacebook.offline = false;
		find(home, "id/valvobexPanelProfileFacebookConnect").performClick();
		connect(home, "facebook");
		// Going offline after a successful connect makes the next sign-in through the bridge fail
		// at the profile request; connect must still return.
		ValvobexFacebook.offline = true;
		home.startActivityForResult(new Intent(home, ValvobexProfileBridge.class).putExtra("network", "facebook"), 102);
		connect(home, "facebook");
		// The invite list's requests fail: its progress stops.
		ValvobexInviteActivity invite = invite(findFriends(), "id/valvobexFacebook");
		// The check is only that the progress view hides once the requests fail.
		await(() -> !find(invite, "id/valvobexProgress").isShown());
	}

	@Test
	public void anotherFacebookAccountWithNoFriendsListsNoneAndKeepsNoneOfTheFirstOnesAppUsers() throws Exception {
		start(true);
		await(() -> inviteBadge().equals("2"));
		// Another account, with no friends, connects without signing out.
		ValvobexAsyncFacebookRunner.PEOPLE = new String[][] {{"100000000000009", "Ada", "Lind", "female", ""}};
		home.startActivityForResult(new Intent(home, ValvobexProfileBridge.class).putExtra("network", "facebook"), 102);
		connect(home, "facebook");
		// An empty badge shows that none of the first account's app users were carried over.
		await(() -> inviteBadge().equals(""));
		ValvobexInviteActivity invite = invite(findFriends(), "id/valvobexFacebook");
		await(() -> !find(invite, "id/valvobexProgress").isShown());
		assertEquals(0, ((ListView) find(invite, "id/valvobexList")).getAdapter().getCount());
	}

	@Test
	public void findFriendsSuggestsAndListsFacebookFriendsToFollowOrInviteFilteredByNamePrefix() throws Exception {
		start(true);
		await(() -> inviteBadge().equals("2"));
		ValvobexFindFriendsActivity root = findFriends();
		ListView suggestions = (ListView) find(root, "id/valvobexSuggestions");
		// The third suggestion is followed; the test waits until the server's following list
		// contains that user.
		await(() -> suggestions.getAdapter().getCount() == 3);
		assertEquals("Tom R.", text(row(suggestions, 2), "id/valvobexListItemText1"));
		row(suggestions, 2).findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow")).performClick();
		await(() -> me().following.contains(user("Tom")));

		ValvobexInviteActivity invite = invite(root, "id/valvobexFacebook");
		ListView list = (ListView) find(invite, "id/valvobexList");
		// Waits for the follow labels as well as the rows, since the labels decide the Follow or
		// Invite text checked below.
		await(() -> list.getAdapter().getCount() == 4 && text(row(list, 0), "id/valvobexFollowText").equals("Follow"));
		String[] rows = {"Adam Cohen: Follow", "Lea Marlow: Invite", "Maya Stern: Follow", "Noam Baker: Invite"};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], text(row(list, i), "id/valvobexListItemText1") + ": " + text(row(list, i), "id/valvobexFollowText"));
		}
		View adam = row(list, 0);
		adam.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow")).performClick();
		// The label changes on click, before the server shows the follow.
		assertEquals("Following", text(adam, "id/valvobexFollowText"));
		// Following an app-using friend lowers the badge from 2 to 1.
		await(() -> me().following.contains(user("Adam")) && inviteBadge().equals("1"));
		// The last row is an invite. Tapping it posts to that friend's feed, which is reported in
		// a toast naming the friend's id.
		row(list, 3).findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow")).performClick();
		assertEquals("Posted to 100000000000004: Rate Your Date", ShadowToast.getTextOfLatestToast());

		EditText box = (EditText) find(invite, "id/valvobexSearch");
		// The filter matches the start of either name and ignores case: "m" starts two names, "ST"
		// starts one, and "ar" appears inside a name but starts none. An empty search restores all
		// four rows.
		assertEquals(2, search(list, box, "m"));
		assertEquals("Lea Marlow", text(row(list, 0), "id/valvobexListItemText1"));
		assertEquals(1, search(list, box, "ST"));
		assertEquals(0, search(list, box, "ar"));
		assertEquals(4, search(list, box, ""));

		// A second visit lists them all again.
		ListView again = (ListView) find(invite(root, "id/valvobexFacebook"), "id/valvobexList");
		await(() -> again.getAdapter().getCount() == 4);
	}

	@Test
	public void twitterFriendsConnectFirstThenFollowOrInvite() throws Exception {
		start(true);
		// The Twitter row of an account not yet on Twitter opens the invite list, which starts the
		// sign-in; connect runs it from the invite screen.
		ValvobexInviteActivity invite = invite(findFriends(), "id/valvobexTwitter");
		connect(invite, "twitter");
		ListView list = (ListView) find(invite, "id/valvobexList");
		await(() -> list.getAdapter().getCount() == 3 && text(row(list, 2), "id/valvobexFollowText").equals("Follow"));
		assertEquals("Ben Fox: Invite", text(row(list, 0), "id/valvobexListItemText1") + ": " + text(row(list, 0), "id/valvobexFollowText"));
		assertEquals("Tom Reed", text(row(list, 2), "id/valvobexListItemText1"));
		await(() -> inviteBadge().equals("3"));
		// Tapping an invite row starts a chooser wrapping a share intent whose text begins with
		// the friend's handle.
		row(list, 0).findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow")).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("@benfox Join me on Rate Your Date https://play.google.com/store/apps/details?id=com.meltador.rateyourdate via @rateyourdate",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterFriendsComePageByPageAnyRefusalReachesTheListenerAndTheNextWalkStartsAtTheFirstPage() throws Exception {
		startOnTwitter();
		// With one id per page, the three friends take three pages to walk.
		TwitterServer.idsPerPage = 1;
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		ValvobexTwitterAgent.instance.getFriends(queue(got));
		assertEquals(3, got.poll(10, TimeUnit.SECONDS));
		// Refused at the first page's ids, then at the second page's lookup.
		TwitterServer.callsLeft = 0;
		ValvobexTwitterAgent.instance.getFriends(queue(got));
		assertEquals("error", got.poll(10, TimeUnit.SECONDS));
		TwitterServer.callsLeft = 3;
		ValvobexTwitterAgent.instance.getFriends(queue(got));
		assertEquals("error", got.poll(10, TimeUnit.SECONDS));
		TwitterServer.callsLeft = Integer.MAX_VALUE;
		// Without a limit the walk counts 3 again, so it starts from the first page rather than
		// where the refused walk stopped.
		ValvobexTwitterAgent.instance.getFriends(queue(got));
		assertEquals(3, got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void anotherTwitterUserSigningInAgainGetsOnlyTheirOwnAppUsingFriends() throws Exception {
		startOnTwitter();
		// Another user, with no friends, signs in again without signing out.
		TwitterServer.PEOPLE = new String[][] {{"4000000009", "Ada Lind", "adalind", "Acre"}};
		// The relogin extra runs the sign-in screen without going through the bridge or the panel.
		signIn(new Intent(home, ValvobexTwitterActivity.class).putExtra("relogin", true));
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		TwitterServer.callsLeft = 0;
		ValvobexTwitterAgent.instance.getAppFriends(queue(got));
		assertEquals("error", got.poll(10, TimeUnit.SECONDS));
		TwitterServer.callsLeft = Integer.MAX_VALUE;
		ValvobexTwitterAgent.instance.getAppFriends(queue(got));
		// A count of 0 shows that the previous account's app-using friend is not returned for the
		// new one.
		assertEquals(0, got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void peopleNearbyAsksAnAnonymousUserToConnectThenListsNamedUsersNearestFirst() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(34.78);
		here.setLatitude(32.08);
		here.setTime(System.currentTimeMillis());
		// Coarse location permission, an enabled GPS provider and a simulated fix give the radar a
		// current position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
		// Two named users are placed nearby, an unnamed new user even closer, and a named user far
		// away. Only the two named nearby users are expected in the list.
		call(user("Adam"), "update", "&longitude=34.79&latitude=32.08");
		call(user("Maya"), "update", "&longitude=34.785&latitude=32.08");
		call(server.newUser(), "update", "&longitude=34.78&latitude=32.081");
		ValvobexServer.User far = server.newUser();
		far.profile.put("firstName", "Far");
		call(far, "update", "&longitude=35.2&latitude=31.77");

		start(false);
		// Row 4 of the panel opens people nearby.
		tapRow(4);
		ValvobexRadarActivity radar = next(home, ValvobexRadarActivity.class);
		// An anonymous user gets a sign-in dialog instead of the list.
		assertEquals("Connect to see people nearby", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "id/valvobexSigninMessage"));
		dialog("id/valvobexConnectFacebook").performClick();
		connect(radar, "facebook");
		ListView list = (ListView) find(radar, "id/valvobexList");
		await(() -> list.getAdapter().getCount() == 2 && inviteBadge().equals("2"));
		// The list is sorted nearest first. At latitude 32.08 one degree of longitude is about
		// 94.3 km, so 0.005 degrees is about 0.47 km and 0.01 degrees about 0.94 km. The shown 0.4
		// is below a rounded 0.5.
		assertEquals("Maya S. 0.4 km", text(row(list, 0), "id/valvobexUserItemUserName") + " " + text(row(list, 0), "id/valvobexUserItemDistance"));
		assertEquals("Adam C. 0.9 km", text(row(list, 1), "id/valvobexUserItemUserName") + " " + text(row(list, 1), "id/valvobexUserItemDistance"));
		// Tapping a listed user starts the profile screen.
		list.performItemClick(null, 1, 0);
		Intent profile = shadowOf(radar).getNextStartedActivity();
		assertEquals(ValvobexProfileActivity.class.getName(), profile.getComponent().getClassName());
	}
}
