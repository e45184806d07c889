/*
 * Base activity for the app's screens. A subclass calls setContentViewBase from onCreate, which
 * inflates the given layout, adds a StartApp banner to the layout's LinearLayoutTop container,
 * creates and starts the Valvobex helper, and configures the shared ImageLoader. The lifecycle
 * overrides then forward onStart, onStop, onPause, onResume and back presses to the Valvobex and
 * StartApp objects made in that call. The first_level options menu opens the home, history or
 * rate-us screen, or a share chooser.
 */
package com.meltador.rateyourdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.valvobex.Valvobex;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Activities call setContentViewBase instead of setContentView so ads, Valvobex and the image
 * loader are set up together.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {


	private Valvobex valvobex;
	private Banner adStartApp;
	private StartAppAd startAppAd;
	private String shareMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * initStartApp has to run first because it is the step that calls setContentView, and the
	 * banner lookup inside it needs the inflated layout.
	 */
	protected void setContentViewBase(int id, Bundle savedInstanceState) {
		initStartApp(id, savedInstanceState);
		initValvobex(id);
		initImageLoader();
	}

	private void initStartApp(int id, Bundle savedInstanceState) {
		// initializing StartApp
		try {
			
			Log.w(this.getLocalClassName(), "init: StartAppAd and StartAppSearch");
			StartAppAd.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
			// The layout is inflated inside the try, so an exception from StartAppAd.init is
			// logged and the activity is left without its layout.
			setContentView(id);
			
			startAppAd = new StartAppAd(this);
			adStartApp = new Banner(this);
			Log.w(this.getLocalClassName(), "addView: adStartApp");
			// Every layout passed to setContentViewBase needs a LinearLayout with this id; without
			// one, addView throws, the catch logs it, and no banner or slider is shown.
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.LinearLayoutTop);

			LinearLayout.LayoutParams bannerParameters =
			        new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// LayoutParams margins are in pixels, so the gap varies with screen density.
			bannerParameters.bottomMargin = 50;
			mainLayout.addView(adStartApp,bannerParameters);
			
			// creating the slider
			StartAppAd.showSlider(this);
		} catch (Exception e) {
			Log.e(this.getLocalClassName(), "can not start startapp search and ads:  "+e.getMessage(), e);
		}
	}


	public void initValvobex(int id) {
		valvobex = new Valvobex(this);
		valvobex.init();
		addFacebook();
	}

	public void initImageLoader(){
		StorageUtils.getCacheDirectory(getApplicationContext());
		// Decoded images are capped at 350x250 pixels in the memory cache and when written to the
		// disk cache, with three loader threads.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCacheExtraOptions(350, 250) // default = device screen dimensions
		.diskCacheExtraOptions(350, 250, null)
		.threadPoolSize(3) // default
		.build();

		// Initialize ImageLoader with created configuration. Do it once.
		ImageLoader.getInstance().init(config);
	}


	public void addFacebook(){
		// Digest the app signatures; the result is not used
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.meltador.rateyourdate", 
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("no such an algorithm", e.toString());
		} catch (Exception e){
			Log.e("exception", e.toString());
		}
	} 

	public void onClick(View v) {
		switch (v.getId()) {
		}

	}

	/**
	 * Returns true for the four app items; any other id goes to the Activity default so the
	 * framework can still handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home_page:
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			break;
		case R.id.menu_list_his:
			startActivity(new Intent(getApplicationContext(), HistoryActivity.class));
			break;
		case R.id.menu_rate:
			startActivity(new Intent(getApplicationContext(), RateUsActivity.class));
			break;
		case R.id.menu_share:
			shareApp();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}





	/**
	 * Sends a plain-text ACTION_SEND intent through a chooser, so the user picks the target app;
	 * the message is also kept in shareMessage.
	 */
	public void shareApp(){

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Rate Date");
		shareMessage = "New application for rate your date, https://play.google.com/store/apps/details?id=com.meltador.rateyourdate";
		shareIntent.putExtra(Intent.EXTRA_TEXT,shareMessage);

		startActivity(Intent.createChooser(shareIntent, "Share"));

	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requires setContentViewBase to have run in onCreate; otherwise valvobex is null here.
		valvobex.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		valvobex.onStop();
	}

	@Override
	public void onBackPressed() {
		// Valvobex gets the back press first; the ad and default handling run only when it does not
		// consume it.
		if (!valvobex.onBackPressed()) {
			Log.w(this.getLocalClassName(), "event 'valvobex.onBackPressed' on BaseActivity");
			startAppAd.onBackPressed();
			super.onBackPressed();
		}
	}

	/**
	 * Returning true makes the inflated menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first_level, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			startAppAd.onResume();
		} catch (Exception ex) {
			Log.w(this.getLocalClassName(), "can not resume start app ad", ex);
		}
	}
}
