/*
 * Asks for a star rating of the app. Four stars or more opens a dialog offering the app's store
 * page; any lower rating shows a thank-you toast and closes the screen. Both dialog buttons also
 * finish the activity, so every completed path ends it.
 */
package com.meltador.rateyourdate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class RateUsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewBase(R.layout.rate_us, savedInstanceState);
		addFonts();

		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		LayerDrawable ratingLayerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
		// Tints layer 2 of the rating bar's layer drawable, the filled-star progress layer in
		// RatingBar's default layer list.
		ratingLayerDrawable.getDrawable(2).setColorFilter(Color.parseColor("#FFCBA4"), PorterDuff.Mode.SRC_ATOP);


		// Capture button clicks
		Button submitButton = (Button) findViewById(R.id.rate_us_google_play);
		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Get the rating
				float rating = ratingBar.getRating();

				// Threshold is inclusive: 4.0 opens the dialog, while 3.5 falls through to the
				// toast.
				if (rating>=4){
					AlertDialog.Builder builder = new AlertDialog.Builder(RateUsActivity.this);
					builder.setTitle(getString(R.string.thank_you));
					builder.setMessage(getString(R.string.rate_us_info));
					builder.setPositiveButton(getString(R.string.go),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// Store URI built from this app's package name; when no activity
							// handles it, the exception is caught and the screen still finishes.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
									+ getPackageName()));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// No app store on the device: the screen just closes.
							}
							finish();
						}
					});
					builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					// Shown through the application context, which stays valid after finish() on
					// the next line.
					Toast.makeText(getApplicationContext() , getString(R.string.thank_you_for_your_rating), Toast.LENGTH_LONG).show();
					finish();
				}
			}

		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_us, menu);
		return true;
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		Log.w(getLocalClassName(), "event 'onBackPressed' on FirstActivity");
		super.onBackPressed();
	}

	public void addFonts(){
		Log.w(getLocalClassName(), "add fonts");
		Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");
		TextView rateUsTitle=(TextView) findViewById(R.id.textViewTitle);
		TextView rateUsInfo=(TextView) findViewById(R.id.textViewInfo);
		// The store button is read as a TextView, which works because Button extends TextView.
		TextView rateUsGooglePlay=(TextView) findViewById(R.id.rate_us_google_play);
		rateUsTitle.setTypeface(typeFace1);
		rateUsInfo.setTypeface(typeFace1);
		rateUsGooglePlay.setTypeface(typeFace1);
	}

}
