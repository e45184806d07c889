package com.valvobex.features.feedback;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * The feedback form: pick feedback, bug report or feature request, write, rate with stars and
 * send it to the app owner. Afterwards a popup offers rating the app.
 */
public class ValvobexFeedbackActivity extends ValvobexFeatureActivity {
/////////////////////////////////////////////
// Properties
/////////////////////////////////////////////

	// Feedback, bug report and feature request go to the server as message types 1 to 3; 0 stays a
	// plain chat message.
	private static final String[] KIND_IDS = {"id/valvobexFeedbackSendFeedback",
			"id/valvobexFeedbackReportBug", "id/valvobexFeedbackFeatureRequest"};
	/**
	 * Every KIND_ array is indexed by kind and must keep the order of KIND_IDS.
	 */
	private static final String[] KIND_ARROW_IDS = {"id/valvobexFeedbackSendFeedbackArrow",
			"id/valvobexFeedbackReportBugArrow", "id/valvobexFeedbackFeatureRequestArrow"};
	private static final String[] KIND_ICON_IDS = {"id/valvobexFeedbackSendFeedbackIcon",
			"id/valvobexFeedbackReportBugIcon", "id/valvobexFeedbackFeatureRequestIcon"};
	private static final String[] KIND_ICONS = {"drawable/valvobex_feedback_message_icon_normal",
			"drawable/valvobex_feedback_bug_icon_normal", "drawable/valvobex_feedback_idea_icon_normal"};
	private static final String[] KIND_SELECTED_ICONS = {"drawable/valvobex_feedback_message_icon_pressed",
			"drawable/valvobex_feedback_bug_icon_pressed", "drawable/valvobex_feedback_idea_icon_pressed"};
	/**
	 * Index i is the star for a rating of i + 1.
	 */
	private static final String[] STAR_IDS = {"id/valvobexRateUsStar1", "id/valvobexRateUsStar2",
			"id/valvobexRateUsStar3", "id/valvobexRateUsStar4", "id/valvobexRateUsStar5"};

	/**
	 * Index into KIND_IDS; 0, feedback, is chosen when the form opens.
	 */
	private int kind = 0;
	// 0 until a star is tapped
	private int rating = 0;
	private EditText editText;

/////////////////////////////////////////////
// Life Cycle Handlers
/////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback"));

		initTitleBar().setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));

		editText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"));

		for (int i = 0; i < KIND_IDS.length; i++) {
			// Copied to a final local so each listener keeps its own index.
			final int index = i;
			findViewById(ValvobexResources.getResourceId(KIND_IDS[i])).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setKind(index);
				}
			});
		}
		// Draws the initial kind's arrow and icon before any tap.
		setKind(kind);

		for (int i = 0; i < STAR_IDS.length; i++) {
			final int stars = i + 1;
			findViewById(ValvobexResources.getResourceId(STAR_IDS[i])).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setRating(stars);
				}
			});
		}
		setRating(rating);

		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * The chosen kind shows its arrow and its pressed icon.
	 */
	private void setKind(int newKind) {
		kind = newKind;
		for (int i = 0; i < KIND_IDS.length; i++) {
			findViewById(ValvobexResources.getResourceId(KIND_ARROW_IDS[i])).setVisibility(i == kind ? View.VISIBLE : View.INVISIBLE);
			((ImageView)findViewById(ValvobexResources.getResourceId(KIND_ICON_IDS[i]))).setImageResource(
					ValvobexResources.getResourceId(i == kind ? KIND_SELECTED_ICONS[i] : KIND_ICONS[i]));
		}
	}

	private void setRating(int stars) {
		rating = stars;
		// i < rating lights the first rating stars: rating 3 lights indices 0 to 2, and 0 lights
		// none.
		for (int i = 0; i < STAR_IDS.length; i++) {
			((ImageView)findViewById(ValvobexResources.getResourceId(STAR_IDS[i]))).setImageResource(
					ValvobexResources.getResourceId(i < rating ? "drawable/valvobex_rate_us_on" : "drawable/valvobex_rate_us_off"));
		}
	}

	/**
	 * Sends the text, with the kind and the rating, to the app's "_OWNER" user. A blank text is
	 * not sent; the text is kept until the server confirms.
	 */
	private void send() {
		String message = editText.getText().toString();
		if (message.trim().equals("")) {
			return;
		}

		ValvobexUser owner = new ValvobexUser();
		owner.appId = ValvobexPreferences.appId;
		owner.userId = ValvobexConstants.VALVOBEX_OWNER_USER_ID;

		// Captured for the popup, so it shows the rating that was sent even if a star is tapped
		// before the reply.
		final int sentRating = rating;
		// The kind goes as kind + 1: feedback at index 0 is type 1, feature request at index 2 is
		// type 3.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			public void onDone() {
				runOnUiThread(new Runnable() {
					public void run() {
						editText.setText("");
						// The moment is saved only when Kiip is on and the app's kiipData enables
						// it for feedback.
						if (isKiipEnabled() && ValvobexPreferences.instance.applicationData.kiipData.feedback) {
							kiipPlugin.saveMoment("feedback");
						}
						showPostFeedbackPopup(sentRating);
					}
				});
			}
		}).sendMessage(owner, message, kind + 1, rating);
	}

	/**
	 * Thanks the user, with its own text for five stars, and offers rating the app in the market;
	 * either answer closes the form.
	 */
	private void showPostFeedbackPopup(int sentRating) {
		ValvobexDisplayUtils.displayYesNoDialog(this,
				getString(ValvobexResources.getResourceId("string/valvobex_text_post_feedback_popup_title")),
				getString(ValvobexResources.getResourceId(sentRating == 5 ?
						"string/valvobex_text_post_feedback_popup_message_5stars" :
						"string/valvobex_text_post_feedback_popup_message")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_button")),
				getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_later_button")),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							try {
								// Opens the store listing of this app's own package.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							} catch (ActivityNotFoundException e) {
								// No app store on the device: the form just closes.
							}
						}
						// Runs for both buttons, and also after a failed store launch.
						finish();
					}
				});
	}

/////////////////////////////////////////////
// Override Super Class Methods
/////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		// Leaving with a draft asks first.
		confirmBack(editText.getText().toString(),
				"string/valvobex_text_feedback_cancel_title",
				"string/valvobex_text_feedback_cancel_message");
	}
}
