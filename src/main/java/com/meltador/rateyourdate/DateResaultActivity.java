/*
 * Shows the outcome of a date rating. It reads the gender, point total and display text from the
 * starting Intent, picks a verdict string by point thresholds, and puts it next to the display
 * text in the custom font. The only registered click target, the history button, leads to
 * HistoryActivity. The DatesDataSource is opened in onCreate and closed in onDestroy.
 */
package com.meltador.rateyourdate;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltador.rateyourdate.DAO.DatesDataSource;

public class DateResaultActivity extends BaseActivity{

	private Button rateDateHistorySubmit;
	private DatesDataSource datasource;
	private long genderType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set xml file name
		setContentViewBase(R.layout.date_resault, savedInstanceState);
		
		// The data source is opened here and closed in onDestroy.
		datasource = new DatesDataSource(this);
		datasource.open();

		addListenerOnButton();

		init();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		datasource.close();
	}
	@Override
	public void onClick(View v){
		super.onClick(v);
		
		Intent intentExplicit = new Intent(this, HistoryActivity.class);
		startActivity(intentExplicit);
	}

	public void addListenerOnButton(){

		// set findViewById
		rateDateHistorySubmit = (Button) findViewById(R.id.rateDateHistory);
		rateDateHistorySubmit.setOnClickListener(this);
	}

	public void init(){
		Resources res = getResources();
		// Missing extras fall back to gender 0 and 1 point, so an Intent without points always
		// gets the bad verdict.
		genderType = getIntent().getLongExtra("gender", 0);
		double sumDatePoints = getIntent().getDoubleExtra("sumDatePoints", 1);
		String resultForDisplay = getIntent().getStringExtra("resultForDisplay");
		String dateResult = "";
		// Thresholds are exclusive. For example, 25.5 gets the success text, female or general by
		// gender; 25 and 16.5 get the middle text; 16 gets the bad text. Any gender value other
		// than GENDER_FEMALE uses the general success string.
		if (sumDatePoints > 25) {
			if (genderType == StartActivity.GENDER_FEMALE) {
				dateResult +=  res.getString(R.string.date_result_secssesful_female);
			} else {
				dateResult +=  res.getString(R.string.date_result_secssesful);
			}
		} else if (sumDatePoints > 16) {
			dateResult +=  res.getString(R.string.date_result_middle);
		} else {
			dateResult +=  res.getString(R.string.date_result_bad);
		}
		Log.w(this.getLocalClassName(), " resultForDisplay: " + resultForDisplay + " dateResult: "+dateResult);
		TextView dateResultView = (TextView) findViewById(R.id.dateResultId);
		dateResultView.setText(dateResult);

		TextView dateResultPercentView = (TextView) findViewById(R.id.dateResultPercentTextView);
		dateResultPercentView.setText(resultForDisplay);
		addFonts();
	}

	public void addFonts(){
		Log.w(this.getLocalClassName(), "add fonts");
    	// The font file must be present under assets/fonts, or createFromAsset throws and onCreate
    	// fails.
    	Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/belligerent.ttf");
    	Button rateDateHistory = (Button) findViewById(R.id.rateDateHistory);
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		TextView dateResultPercent = (TextView) findViewById(R.id.dateResultPercentTextView);
		TextView dateResultInfo = (TextView) findViewById(R.id.dateResultId);
		
     
        rateDateHistory.setTypeface (typeface);
        textViewTitle.setTypeface (typeface);
        dateResultPercent.setTypeface (typeface);
        dateResultInfo.setTypeface (typeface);
    }

}
