/*
 * Connects a social-network account without showing any screen of its own, then returns. It reads
 * the "network" extra and the "replaceDetails" extra, which defaults to true. For Facebook it
 * calls the agent with a listener; for Twitter it launches the Twitter screen for a result. Each
 * path ends in onDone, which asks the friends controller for unfollowed friends, sets RESULT_OK
 * and finishes. A missing network finishes at once without setting a result.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.twitter.ValvobexTwitterActivity;

public class ValvobexProfileBridge extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final boolean replaceDetails =
				getIntent().getBooleanExtra("replaceDetails", true);
		
		String network = getIntent().getStringExtra("network");
		if (network == null) {
			finish();
			return;
		}

		if (network.equals("facebook")) {
			ValvobexFacebookAgent.instance.connectAndSaveDetails(this, replaceDetails, 
					new ValvobexFacebookListener() {
				@Override
				public void onConnected() {
					// Success and error end the same way, on the UI thread, so the caller receives
					// RESULT_OK either way.
					runOnUiThread(new Runnable() {
						public void run() {
							ValvobexProfileBridge.this.onDone();
						}
					});
				}
				@Override
				public void onError() {
					runOnUiThread(new Runnable() {
						public void run() {
							ValvobexProfileBridge.this.onDone();
						}
					});
				}
			});			
		}
		else if (network.equals("twitter")) {
			Intent i = new Intent(this, ValvobexTwitterActivity.class);
			i.putExtra("replaceDetails", replaceDetails);
	        startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
		}
	}
	
    /**
     * The Twitter request code is the Twitter screen's return. Every other result is handed to the
     * Facebook agent to finish its login flow.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE) {
        	onDone();
        }
        else {
        	// Lets the Facebook agent finish a login whose result comes back to this activity.
        	ValvobexFacebookAgent.instance.authorizeCallback(requestCode, resultCode, data);
        }
    }
	
    private void onDone()
    {
		ValvobexFriendsController.instance.getUnfollowedFriends();
        setResult(RESULT_OK);
        finish();
    }
}
