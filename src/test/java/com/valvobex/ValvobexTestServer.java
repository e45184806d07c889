package com.valvobex;

import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUserRepository;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.kiip.sdk.Kiip;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.twitter.TwitterServer;
import standin.valvobex.ValvobexServer;

/**
 * The stand-in server for tests: started once per Robolectric sandbox, emptied for each test; with
 * the waits and view lookups the tests share.
 */
public final class ValvobexTestServer {

	/**
	 * Call first in each test (@Before), before anything starts the SDK: empties the server and
	 * starts a new process. Robolectric itself clears preferences and files between tests, so the
	 * SDK then starts as a fresh install.
	 */
	public static ValvobexServer freshInstall() throws Exception {
		// newProcess settles first, so the last test's calls end before the server is emptied.
		ValvobexServer server = newProcess();
		server.reset();
		return server;
	}

	/**
	 * The app's process killed and started again: the SDK's statics as a new process has them,
	 * pointed at the server; preferences, files and the server's users stay. Calls the last
	 * process (or test) left out end first, so their replies reach its statics, not the new ones.
	 */
	public static ValvobexServer newProcess() throws Exception {
		settle();
		// Before the Twitter agent, whose client reads twitter4j's properties once.
		TwitterServer.start();
		ValvobexServer server = ValvobexServer.start();
		ValvobexHelper.setServerAddress(server.address());
		ValvobexConstants.setFacebookGraphAddress(server.facebookGraphAddress());
		// Each process starts at ERROR; a host may raise the level, as Host does.
		ValvobexLogger.logLevel = ValvobexLogger.ValvobexLogLevel.VALVOBEX_LOG_LEVEL_ERROR;
		// fresh() calls the class's no-argument constructor, even when it is private.
		ValvobexPreferences.instance = fresh(ValvobexPreferences.class);
		// These statics are cleared as a new process has them.
		ValvobexPreferences.appId = null;
		ValvobexPreferences.packageName = null;
		ValvobexResources.instance = new ValvobexResources();
		ValvobexEventLogger.instance = new ValvobexEventLogger();
		ValvobexUserRepository.instance = new ValvobexUserRepository();
		ValvobexImageRepository.instance = fresh(ValvobexImageRepository.class);
		ValvobexController.instance = new ValvobexController();
		ValvobexFeedController.instance = new ValvobexFeedController();
		ValvobexInboxController.instance = new ValvobexInboxController();
		ValvobexChatroomController.instance = new ValvobexChatroomController();
		ValvobexFriendsController.instance = new ValvobexFriendsController();
		ValvobexSuggestionsController.instance = new ValvobexSuggestionsController();
		ValvobexAppAdsController.instance = new ValvobexAppAdsController();
		// The social agents read their keys when made, which a new process does after the SDK has
		// read its properties.
		ValvobexProperties.instance = new ValvobexProperties();
		// Read now, because the agents made below take their keys from it.
		ValvobexProperties.instance.read(RuntimeEnvironment.getApplication());
		ValvobexFacebookAgent.instance = fresh(ValvobexFacebookAgent.class);
		ValvobexTwitterAgent.instance = new ValvobexTwitterAgent();
		// The Kiip plugin's private static flag and Kiip's instance are cleared, so Kiip is set up
		// again as in a new process.
		Field kiipInitialized = ValvobexKiipPlugin.class.getDeclaredField("initialized");
		kiipInitialized.setAccessible(true);
		kiipInitialized.setBoolean(null, false);
		Kiip.setInstance(null);
		return server;
	}

	/**
	 * Runs the main looper, where the replies that come on fetch threads are handed on, until the
	 * condition holds; fails after 10 s.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// A real-time deadline of 10 s, checked before each round.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs the looper once more after the condition holds, so what the last reply posted is
		// handled too.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until no call is out, then hands on what came back.
	 */
	public static void settle() throws Exception {
		// Runs what is already posted first, since that can start a fetch thread.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		await(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// A call counts as out while any ValvobexJsonFetcher thread is alive.
				if (thread instanceof ValvobexJsonFetcher && thread.isAlive()) {
					return false;
				}
			}
			return true;
		});
		// Hands on the replies of the calls that just ended.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock on, running what falls due; the retries and timers wait on it.
	 */
	public static void idleFor(int seconds) {
		// Runs only what falls due on the main looper within that time; fetch threads are not
		// waited for.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The view with that SDK id name ("id/valvobexList") in the view or the activity.
	 */
	public static View find(View view, String id) {
		// Looks up the SDK's resource id for the name; the result is null when the view has no
		// such child.
		return view.findViewById(ValvobexResources.getResourceId(id));
	}

	public static View find(Activity activity, String id) {
		return activity.findViewById(ValvobexResources.getResourceId(id));
	}

	public static String text(View view, String id) {
		return ((TextView) find(view, id)).getText().toString();
	}

	public static String text(Activity activity, String id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The list's row as its adapter makes it.
	 */
	public static View row(ListView list, int position) {
		// A null convertView gives a new row on each call, not the one on screen; clicks on it
		// still go through the adapter's listeners.
		return list.getAdapter().getView(position, null, list);
	}

	public static View dialog(String id) {
		return ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId(id));
	}

	private static <T> T fresh(Class<T> type) throws Exception {
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
