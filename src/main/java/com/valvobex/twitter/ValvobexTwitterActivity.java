/*
 * Runs the Twitter sign-in screen. If a stored access token exists, the activity finishes at once
 * with RESULT_OK. Otherwise a background thread fetches a request token, and a WebView shows the
 * authentication page. When the page redirects to the callback URL, the oauth_verifier is taken
 * from the query and handed to the agent on another thread, which exchanges it and finishes the
 * activity through the listener. Network calls stay off the UI thread, while view and toast work
 * goes through runOnUiThread.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexLogger;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterActivity extends Activity {
	/**
	 * The WebView client compares redirects against this prefix, so it must be the same value the
	 * request token is asked for with.
	 */
	private static final String CALLBACK_URL = "valvobex:///";
	private boolean replaceDetails;
	/**
	 * Written by the login thread and read later by saveUserDetails, once the verifier arrives.
	 */
	private RequestToken reqToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ValvobexController.init(this, false);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_twitter"));

		// Defaults to true when the extra is absent, and is passed unchanged to the agent when
		// details are saved.
		replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		boolean relogin = getIntent().getBooleanExtra("relogin", false);
		
		// Clearing the stored token and secret first makes authenticate return false, so the login
		// page is shown even for a signed-in user.
		if (relogin) {
			ValvobexTwitterAgent.instance.cancelAuth();
		}
		
		if (ValvobexTwitterAgent.instance.authenticate()) {
			doFinish();
		} else {
			// getRequestToken makes a network request, so it runs on its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					launchLoginWebView();
				}
			}).start();
		}
	}
	
	private void launchLoginWebView() {
		try {
			reqToken = ValvobexTwitterAgent.instance.getRequestToken(CALLBACK_URL);
			// The WebView is used on the UI thread only.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView webView = (WebView) findViewById(ValvobexResources.getResourceId("id/valvobexTwitterWebView"));
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Returning true keeps the WebView from loading the callback URL
							// itself, and other URLs load normally.
							boolean result = false;
							// Intercept the OAuth callback redirect and complete the login
							if (url.startsWith(CALLBACK_URL) ) {
								final String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
								new Thread(new Runnable() {
									@Override
									public void run() {
										saveUserDetails(oauthVerifier);
									}
								}).start();
								result = true;
							}

							return result;
						}
					
					});
					webView.loadUrl(reqToken.getAuthenticationURL());
				}
			});
		} catch (TwitterException e) {
			// On failure no page is loaded, and the activity stays open with an empty WebView.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ValvobexTwitterActivity.this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
				}
			});
			ValvobexLogger.e("Valvobex Twitter error: Did you configure the Callback URL in your Twitter app settings page (dev.twitter.com)");
		}	
	}

	private void doFinish() {
		setResult(RESULT_OK);
		finish();		
	}

	/**
	 * Runs on the worker thread started for the callback. A failed token exchange leaves the
	 * activity open and only shows a toast.
	 */
	private void saveUserDetails(final String oauthVerifier) {
		try {
			ValvobexTwitterAgent.instance.saveUserDetails(replaceDetails, oauthVerifier, reqToken, new ValvobexTwitterAgent.ValvobexTwitterAgentListener() {
				@Override
				public void onUserDetailsSaved() {
					doFinish();
				}
			});
		} catch (TwitterException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ValvobexTwitterActivity.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
