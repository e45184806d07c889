/*
 * Builds the feedback screen from four list rows: talk to us, rate us, share on Facebook and share
 * on Twitter. Each row gets its icon, texts and click action in onCreate, and the rate, Facebook
 * and Twitter rows are hidden when their application-data flags are off. The activity observes the
 * controller from onCreate until onDestroy, so gotUserData can rebuild the Facebook row after user
 * data changes. setFacebookButton is the one place that decides whether that row shows a connect
 * button or shares when tapped.
 */
package com.valvobex.features.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexImageRepositoryListener;

/**
 * The root activity of the feedback feature.
 */
public class ValvobexFeedbackRootActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {
/////////////////////////////////////////////
// Life Cycle Handlers
/////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the rows are set up so user-data callbacks that arrive while the
        // screen is built still reach gotUserData; onDestroy unregisters it.
        super.onCreate(savedInstanceState);
        // The casts and calls below assume this layout holds all four list item ids looked up by
        // name.
        setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_root"));

        ValvobexController.registerObserver(this);

        initTitleBar("feedback", "Feedback");

        final ValvobexListItem talkToUs = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTalkToUs"));
        talkToUs.setIsAppImage(true);
        // The fetch callback may run off the main thread, so the refresh is posted with
        // runOnUiThread; it passes null instead of a listener, so the refresh registers no further
        // callback.
        talkToUs.setAppImage(new ValvobexImageRepositoryListener() {
            public void onImageFetched() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        talkToUs.setAppImage(null);
                    }
                });
            }
        });
        talkToUs.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));
        talkToUs.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_description")));

        ValvobexListItem rateUs = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootRateUs"));
        rateUs.setImage(ValvobexResources.getResourceId("drawable/valvobex_rate_us_icon"), false);
        rateUs.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_title")));
        rateUs.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_description")));
        // A hidden row stays in the layout with View.GONE; its click listener is still attached
        // below but cannot be tapped.
        if (!ValvobexPreferences.instance.applicationData.enableRateUs) {
            rateUs.setVisibility(View.GONE);
        }

        final ValvobexListItem facebook = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
        facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
        facebook.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook")));
        facebook.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook_description")));
        // The Facebook row's button state is set before its visibility check, so a hidden row
        // still has its listener configured.
        setFacebookButton(facebook);
        if (!ValvobexPreferences.instance.applicationData.enableShareFacebook) {
            facebook.setVisibility(View.GONE);
        }

        ValvobexListItem twitter = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTwitter"));
        twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
        twitter.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_title")));
        twitter.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_description")));
        if (!ValvobexPreferences.instance.applicationData.enableShareTwitter) {
            twitter.setVisibility(View.GONE);
        }
        
        talkToUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ValvobexFeedbackRootActivity.this, ValvobexFeedbackActivity.class);
                // The general request code is also used for the profile screens opened from the chat
                // list.
                startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });
        rateUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String appPackageName   = getPackageName();
                Uri    uri                    = Uri.parse("market://details?id=" + appPackageName);
                Intent goToMarket             = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device: nothing opens and no moment is recorded.
                    return;
                }
                // Reached only after startActivity succeeded. The overridden isKiipEnabled below
                // also requires the rate flag in kiipData.
                if (isKiipEnabled()) {
					kiipPlugin.saveMoment("rate");
                }
            }
        });
        
        twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Sharing is delegated to the Twitter agent, with this activity as its context.
				ValvobexTwitterAgent.instance.share(ValvobexFeedbackRootActivity.this);
            }
        });
    }
    /**
     * Called from onCreate and again from gotUserData. The && short-circuits, so authenticate() is
     * attempted only when preferences report a Facebook connection.
     */
    private void setFacebookButton(final ValvobexListItem facebook) {
		// When not connected, the item shows a connect button and loses any share listener, so
		// tapping it does not share. Signed out, the user keeps the Facebook id but has no session.
		if (!(ValvobexPreferences.isConnectedToFacebook() && ValvobexFacebookAgent.instance.authenticate())) {
			facebook.setConnectButton(this, "facebook");
			facebook.setOnClickListener(null);
		} else {
			// Connected case: the connect button is set with null instead of "facebook", and
			// tapping the row shares through the Facebook agent.
			facebook.setConnectButton(this, null);
			facebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ValvobexFacebookAgent.instance.share(ValvobexFeedbackRootActivity.this);
				}
			});
		}
    }
/////////////////////////////////////////////
// Override Super Class Methods
/////////////////////////////////////////////

    @Override
    protected boolean isKiipEnabled() {
    	// Both the base-class check and the kiipData.rate flag must hold, so the "rate" moment is
    	// saved only when rating rewards are configured.
    	return super.isKiipEnabled() && ValvobexPreferences.instance.applicationData.kiipData.rate;
    }

/////////////////////////////////////////////
// Override Interface Methods
/////////////////////////////////////////////

    public void gotApplicationData() {
    }
    /**
     * isConnect is ignored: the row is rebuilt from the current preference and authentication
     * state. The work is posted to the UI thread because it touches views.
     */
    public void gotUserData(boolean isConnect) {
        runOnUiThread(new Runnable() {
            public void run() {
                ValvobexListItem facebook = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
                setFacebookButton(facebook);
            }
        });
    }
    /**
     * closeButtonClicked and userCreated need no action on this screen; their empty bodies satisfy
     * the observer interface.
     */
    public void closeButtonClicked() {
    }
	public void userCreated() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate, so the controller stops calling back into a
        // destroyed activity.
        ValvobexController.unregisterObserver(this);
	}

}
