/*
 * Home screen with four buttons leading to a new date rating (StartActivity), the history list,
 * sharing, and the rate-us screen. init wires every button to this activity's onClick, applies the
 * asset font, and shows a splash ad configured with the app logo and name. onClick dispatches on
 * view id; sharing goes through the inherited shareApp.
 */
package com.meltador.rateyourdate;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.splash.SplashConfig;

public class MainActivity extends BaseActivity {

	private Button rateDateSubmit;
	private Button rateDateHistorySubmit;
	private Button shareAppSubmit;
	private Button rateUsSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewBase(R.layout.activity_main, savedInstanceState);
		init(savedInstanceState);
	}

	/**
	 * Listeners and fonts are set before the splash is requested; the saved state is passed to the
	 * splash call.
	 */
	public void init(Bundle savedInstanceState){
		addListenerOnButton();
		addFonts();
		StartAppAd.showSplash(this, savedInstanceState,
        new SplashConfig()
                .setTheme(SplashConfig.Theme.SKY)
                .setLogo(R.drawable.icon_love)
                .setAppName(getResources().getString(R.string.app_name)));
	}

	public void addListenerOnButton() {
		rateDateSubmit = (Button) findViewById(R.id.rateDate);
		rateDateHistorySubmit = (Button) findViewById(R.id.rateDateHistory);
		shareAppSubmit = (Button) findViewById(R.id.shareAppButton);
		rateUsSubmit = (Button) findViewById(R.id.rateUsButton);
		rateDateSubmit.setOnClickListener(this);
		rateDateHistorySubmit.setOnClickListener(this);
		shareAppSubmit.setOnClickListener(this);
		rateUsSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rateDate:
			Intent intentExplicitStart = new Intent(this, StartActivity.class);
			startActivity(intentExplicitStart);
			break;
		case R.id.rateDateHistory:
			Intent intentExplicit = new Intent(this, HistoryActivity.class);
			startActivity(intentExplicit);
			break;
		case R.id.shareAppButton:
			// shareApp is not declared in this class, so it comes from BaseActivity.
			shareApp();
			break;
		case R.id.rateUsButton:
			Intent intentExplicitRateUs = new Intent(this, RateUsActivity.class);
			startActivity(intentExplicitRateUs);
			break;
		default:
			// Unknown ids fall back to starting a new rating, as rateDate does.
			Intent intentExplicitStartDefault = new Intent(this, StartActivity.class);
			startActivity(intentExplicitStartDefault);
			break;
		}
	}

	public void addFonts(){
		Log.w(getLocalClassName(), "add fonts");
		Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");
		Button rateUs=(Button) findViewById(R.id.rateUsButton);
		Button shareApp=(Button) findViewById(R.id.shareAppButton);
		Button startRateDate=(Button) findViewById(R.id.rateDate);
		Button history=(Button) findViewById(R.id.rateDateHistory);
		TextView textViewTitle=(TextView) findViewById(R.id.textViewTitle);
		rateUs.setTypeface(typeFace1);
		shareApp.setTypeface(typeFace1);
		startRateDate.setTypeface(typeFace1);
		history.setTypeface(typeFace1);
		textViewTitle.setTypeface(typeFace1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
