/*
 * Collects answers to three multiple-choice questions and passes their total, with the caller's
 * data, to SecondActivity. init reads gender, first name, picture Uri and Uri string from the
 * launching intent, applies the asset font, and registers this activity as click listener for all
 * four buttons, so onClick dispatches on view id. Each question button opens a list dialog whose
 * choice stores a 1-based answer and turns that button's text blue. The submit button advances
 * only when every answer is non-zero.
 */
package com.meltador.rateyourdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class FirstActivity extends BaseActivity {

	private Button firstQuestionButtonLevelOne;
	private Button SecondQuestionButtonLevelOne;
	private Button thirdQuestionButtonLevelOne;
	private Button firstPageSubmit;
	private String[] firstArrayAnswers;
	private String[] secondArrayAnswers;
	private String[] thirdArrayAnswers;
	/**
	 * Held as a long, so the extra is written through putExtra(String, long) under
	 * "sumFirstLevel".
	 */
	private long sumFirstLevel;
	private long genderType;
	/**
	 * Each answer holds the 1-based position of the chosen item, or 0 while the question is
	 * unanswered.
	 */
	private int firstAnswer;
	private int secondAnswer;
	private int thirdAnswer;
	private String firstName;
	/**
	 * Set to 0 in init to match the initial answers; a chosen answer is at least 1, so equality
	 * means the question was never answered.
	 */
	private int NOT_SELECTED;
	private Uri selectedImageUri;
	private String strUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewBase(R.layout.first_level, savedInstanceState);
		init();
	}

	public void init(){
		sumFirstLevel = 0;
		firstAnswer = 0;
		secondAnswer = 0;
		thirdAnswer = 0;
		NOT_SELECTED = 0;
		// Defaults to 0 when the extra is absent; onClick compares it with
		// StartActivity.GENDER_FEMALE to pick the answer arrays.
		genderType = getIntent().getLongExtra("gender", 0);
		firstName = getIntent().getStringExtra("firstName");
		// The picture Uri and strUri are not used here, only forwarded unchanged to
		// SecondActivity.
		selectedImageUri=getIntent().getParcelableExtra("picture");
		strUri = getIntent().getStringExtra("strUri");
		addFonts();
		addListener();
	}

	public void addFonts(){
		Log.w(getLocalClassName(), "add fonts");
		Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");
		Button firstQuestion=(Button) findViewById(R.id.first_question_button_level_one);
		Button secondQuestion=(Button) findViewById(R.id.second_question_button_level_one);
		Button thirdQuestion=(Button) findViewById(R.id.third_question_button_level_one);
		Button nextButton=(Button) findViewById(R.id.button1);
		TextView textViewTitle=(TextView) findViewById(R.id.textViewTitle);
		firstQuestion.setTypeface(typeFace1);
		secondQuestion.setTypeface(typeFace1);
		thirdQuestion.setTypeface(typeFace1);
		nextButton.setTypeface(typeFace1);
		textViewTitle.setTypeface(typeFace1);
	}

	public void addListener(){
		firstQuestionButtonLevelOne = (Button) findViewById(R.id.first_question_button_level_one);
		firstQuestionButtonLevelOne.setOnClickListener(this);
		SecondQuestionButtonLevelOne = (Button) findViewById(R.id.second_question_button_level_one);
		SecondQuestionButtonLevelOne.setOnClickListener(this);
		thirdQuestionButtonLevelOne = (Button) findViewById(R.id.third_question_button_level_one);
		thirdQuestionButtonLevelOne.setOnClickListener(this);
		firstPageSubmit = (Button) findViewById(R.id.button1);
		firstPageSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Resources res = getResources();
		// Answer arrays are reloaded on every click, with the female variants replacing the
		// defaults when genderType matches, so the dialogs always reflect the current gender.
		firstArrayAnswers = res.getStringArray(R.array.page_one_first_answer);
		secondArrayAnswers = res.getStringArray(R.array.page_one_second_answer);
		thirdArrayAnswers = res.getStringArray(R.array.page_one_third_answer);
		if (genderType == StartActivity.GENDER_FEMALE) {
			firstArrayAnswers = res.getStringArray(R.array.page_one_first_answer_female);
			secondArrayAnswers = res.getStringArray(R.array.page_one_second_answer_female);
			thirdArrayAnswers = res.getStringArray(R.array.page_one_third_answer_female);
		}
		AlertDialog.Builder firstBuilder = new AlertDialog.Builder(this);
		AlertDialog.Builder secondBuilder = new AlertDialog.Builder(this);
		AlertDialog.Builder thirdBuilder = new AlertDialog.Builder(this);
		switch (v.getId()) {
		case R.id.first_question_button_level_one:
			firstBuilder.setTitle(res.getString(R.string.page_one_first_question));
			firstBuilder.setItems(firstArrayAnswers, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					firstQuestionButtonLevelOne.setTextColor(Color.BLUE);
					// item is the 0-based list position; adding 1 keeps a chosen answer distinct
					// from NOT_SELECTED, e.g. picking the third entry stores 3. Choosing again
					// overwrites the earlier value.
					firstAnswer = (item + 1);
				}
			});
			AlertDialog firstAlert = firstBuilder.create();
			firstAlert.show();
			break;
		case R.id.second_question_button_level_one:
			secondBuilder.setTitle(res.getString(R.string.page_one_second_question));
			secondBuilder.setItems(secondArrayAnswers, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					SecondQuestionButtonLevelOne.setTextColor(Color.BLUE);
					secondAnswer = (item + 1);
				}
			});
			AlertDialog secondAlert = secondBuilder.create();
			secondAlert.show();
			break;
		case R.id.third_question_button_level_one:
			thirdBuilder.setTitle(res.getString(R.string.page_one_third_question));
			thirdBuilder.setItems(thirdArrayAnswers, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					thirdQuestionButtonLevelOne.setTextColor(Color.BLUE);
					thirdAnswer = (item + 1);
				}
			});
			AlertDialog thirdAlert = thirdBuilder.create();
			thirdAlert.show();
			break;
		case R.id.button1:
			if (firstAnswer != NOT_SELECTED && secondAnswer != NOT_SELECTED &&
					thirdAnswer != NOT_SELECTED) {
				// The int sum is widened to long; e.g. answers 2, 1 and 3 give sumFirstLevel = 6.
				sumFirstLevel = firstAnswer + secondAnswer + thirdAnswer;
				// Extras go forward under the same keys this activity read, plus the new sum.
				Intent intentExplicit = new Intent(this, SecondActivity.class);
				intentExplicit.putExtra("gender", genderType);
				intentExplicit.putExtra("firstName", firstName);
				intentExplicit.putExtra("sumFirstLevel", sumFirstLevel);
				intentExplicit.putExtra("picture", selectedImageUri);
				intentExplicit.putExtra("strUri", strUri);
				startActivity(intentExplicit);
			} else {
				// Any answer still 0 blocks navigation and only shows a short toast.
				Toast.makeText(v.getContext(), "missed question.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
