/*
 * Base activity for the feature screens. In onCreate it hides the window title, initializes
 * ValvobexController and, when Kiip is enabled, initializes the Kiip plugin; onStart and onStop
 * start and stop a ValvobexAgent and a Kiip session. onActivityResult records a Kiip "connect"
 * moment after a successful connect, and after a successful general result it finishes this
 * activity with RESULT_OK. Every result is also passed to the Facebook agent. Subclasses also get
 * a back-confirmation dialog and title-bar setup helpers.
 */
package com.valvobex.features;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Window;

import com.valvobex.controller.ValvobexController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;
import com.valvobex.plugins.kiip.ValvobexKiipPluginChecker;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUtils;

public abstract class ValvobexFeatureActivity extends FragmentActivity {

	public final static int VALVOBEX_GENERAL_REQUEST_CODE = 101;
	public final static int VALVOBEX_CONNECT_REQUEST_CODE = 102;
	public final static int VALVOBEX_TWITTER_REQUEST_CODE = 103;

	protected LayoutInflater inflater;
	protected ValvobexAgent valvobexAgent = new ValvobexAgent();

	// plugins
	protected ValvobexKiipPlugin kiipPlugin;

	/**
	 * The plugin is created only here, so if the checker fails, kiipPlugin stays null for the
	 * activity's whole life and every later use must guard against null.
	 */
	public ValvobexFeatureActivity() {
		if (ValvobexKiipPluginChecker.isValid()) {
			kiipPlugin = new ValvobexKiipPlugin();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, which subclasses call after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ValvobexController.init(this, false);

		if (isKiipEnabled()) {
			kiipPlugin.init(this, savedInstanceState);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Beyond isKiipEnabled, this also needs the Kiip data's connect flag, so a connect moment
		// can be turned off on its own while other moments still fire.
		if (requestCode == VALVOBEX_CONNECT_REQUEST_CODE
				&& resultCode == RESULT_OK && kiipPlugin != null
				&& ValvobexPreferences.instance.applicationData.kiipEnabled
				&& ValvobexPreferences.instance.applicationData.kiipData != null
				&& ValvobexPreferences.instance.applicationData.kiipData.connect) {
			kiipPlugin.saveMoment("connect");
		}
		// Feature screens open each other with the general code, so when a child finishes with
		// RESULT_OK, this screen does the same and the result passes down the stack.
		if (requestCode == VALVOBEX_GENERAL_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}

		// Results are forwarded even when handled above, because Facebook authorization results
		// also come back through this method.
		ValvobexFacebookAgent.instance.authorizeCallback(requestCode,
				resultCode, data);

	}

	@Override
	protected void onStart() {
		super.onStart();
		valvobexAgent.start(this);
		if (kiipPlugin != null) {
			kiipPlugin.startSession();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		valvobexAgent.stop();
		if (kiipPlugin != null) {
			kiipPlugin.endSession();
		}
	}

	/**
	 * This is true only when the plugin exists, Kiip is switched on in preferences and Kiip data
	 * is present; the connect flag is not checked here.
	 */
	protected boolean isKiipEnabled() {
		return kiipPlugin != null
				&& ValvobexPreferences.instance.applicationData.kiipEnabled
				&& ValvobexPreferences.instance.applicationData.kiipData != null;
	}

	/**
	 * Saves a Kiip moment when Kiip is enabled, for helpers that hold only the activity.
	 */
	public void saveMoment(String moment) {
		if (isKiipEnabled()) {
			kiipPlugin.saveMoment(moment);
		}
	}

	/**
	 * Goes back at once when draft is empty; otherwise asks first with the given title and message
	 * strings, and goes back on yes.
	 */
	protected void confirmBack(String draft, String titleName, String messageName) {
		// Only an exact empty string skips the dialog; a draft of spaces still asks, and draft
		// must not be null.
		if (draft.equals("")) {
			super.onBackPressed();
			return;
		}

		// The title and message names are resource names such as "string/..." and are resolved
		// through ValvobexResources.
		ValvobexDisplayUtils.displayYesNoDialog(this,
				getString(ValvobexResources.getResourceId(titleName)),
				getString(ValvobexResources.getResourceId(messageName)),
				getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case DialogInterface.BUTTON_POSITIVE: //yes button clicked
							// The qualified super call skips any subclass override of
							// onBackPressed, so an override that calls confirmBack does not call
							// itself again.
							ValvobexFeatureActivity.super.onBackPressed();
							break;
						case DialogInterface.BUTTON_NEGATIVE: //no button clicked
							break;
						}
					}
				});
	}

	/**
	 * The title bar is looked up in the current content view, so setContentView must have been
	 * called first.
	 */
	protected ValvobexTitleBar initTitleBar() {
		ValvobexTitleBar titleBar = (ValvobexTitleBar) findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleBar"));
		titleBar.setCloseButton(this);
		return titleBar;
	}

	protected ValvobexTitleBar initTitleBar(String featureId,
			String defaultTitle) {
		ValvobexTitleBar titleBar = initTitleBar();
		String title = null;
		// The title is the feature name for featureId when it resolves to non-null, otherwise
		// defaultTitle; for example, the chatroom passes "blog" and gets "Chatroom" if no name is
		// found.
		if (featureId != null) {
			title = ValvobexUtils.getFeatureName(featureId);
		}
		if (title == null) {
			title = defaultTitle;
		}
		titleBar.setTitle(title);
		return titleBar;
	}
}
