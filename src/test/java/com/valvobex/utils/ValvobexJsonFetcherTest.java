/*
 * Checks how the JSON fetcher treats a failed first try under each retry type. Four requests go
 * through the protocol wrapper to a loopback HTTP server that fails the first request of each
 * command with 500 and answers {} after that. The server address, app id, preferences and user id
 * are set before any request is sent. Each request's listener counts errors, warnings and
 * completions, and the per-command hit counts show which requests were tried again.
 */
package com.valvobex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValvobexJsonFetcherTest {

	private HttpServer server;

	/** What one request's listener heard; ended counts down on onDone or onError. */
	private static class Heard extends ValvobexEventListener {
		/**
		 * Callbacks run on fetch threads, so the latch lets the test thread wait for a request's
		 * end.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * volatile, so the test thread sees counts written on fetch threads.
		 */
		volatile int errors, warnings, done;

		@Override
		public void onError() {
			errors++;
			ended.countDown();
		}

		@Override
		public void onNetworkWarning() {
			warnings++;
		}

		@Override
		public void onDone() {
			done++;
			ended.countDown();
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void eachRetryTypeHandlesAFailedFirstTry() throws Exception {
		// The loopback server fails the first request of each command and answers {} after that.
		final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The command is the first query parameter with its command= prefix removed; a query
			// of command=getTopics&x=1 gives getTopics.
			String command = exchange.getRequestURI().getQuery().split("&")[0].substring("command=".length());
			byte[] body = "{}".getBytes();
			// merge returns the new count, so only a command's first hit gets 500, and later hits
			// get 200 with the same body.
			exchange.sendResponseHeaders(hits.merge(command, 1, Integer::sum) == 1 ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Commands are appended to this address, so every request's query starts with command= as
		// the handler expects.
		ValvobexConstants.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/api?command=");
		ValvobexPreferences.appId = "app";
		// Preferences are loaded from the app's PrefFile before the user id is set on them.
		ValvobexPreferences.instance.read(RuntimeEnvironment.getApplication().getSharedPreferences("PrefFile", 0));
		ValvobexPreferences.instance.userInfo.userId = "u1";

		Heard error = new Heard(), byDefault = new Heard(), retry = new Heard(), warn = new Heard();
		new ValvobexProtocolWrapper(error).createUser();
		new ValvobexProtocolWrapper(byDefault).getTopics();
		new ValvobexProtocolWrapper(retry).setDeviceToken("token");
		new ValvobexProtocolWrapper(warn).sendFeed("hi", null, 0, null, null, null, null, null);
		// Only the two retried requests are awaited. By then the single-try requests have ended,
		// so error is checked with a zero wait.
		assertTrue(retry.ended.await(10, TimeUnit.SECONDS));
		assertTrue(warn.ended.await(10, TimeUnit.SECONDS));

		// Error type, and requests that set none: reported once, never tried again.
		assertTrue(error.ended.await(0, TimeUnit.SECONDS));
		assertEquals(1, error.errors);
		assertEquals(1, (int) hits.get("createUser"));
		assertEquals(1, byDefault.errors);
		assertEquals(1, (int) hits.get("getTopics"));
		// Retry: tried again until done, with nothing reported.
		assertEquals(1, retry.done);
		assertEquals(0, retry.errors + retry.warnings);
		// Two hits: the failed first try and the retry that succeeded.
		assertEquals(2, (int) hits.get("setDeviceToken"));
		// Retry and warn: one warning for the failed try, then done.
		assertEquals(1, warn.done);
		assertEquals(1, warn.warnings);
		assertEquals(0, warn.errors);
		// sendFeed is sent under the command name sendFeed2, so its hits are counted under that
		// name.
		assertEquals(2, (int) hits.get("sendFeed2"));
	}
}
