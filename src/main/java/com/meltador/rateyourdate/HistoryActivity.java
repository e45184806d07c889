/*
 * Shows every stored date as a row built in code, with the picture on the left and the first name
 * above the comment on the right. When none are stored it instead shows a no-data message and a
 * button leading to StartActivity. onCreate wires that button, starts the survey SDK and loads the
 * font before building rows, because each row reuses the typeface that addFonts stores in
 * typeFace1. Every click routed to onClick opens StartActivity.
 */
package com.meltador.rateyourdate;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;
import com.meltador.rateyourdate.Base.Date;
import com.meltador.rateyourdate.DAO.DatesDataSource;

import java.util.List;

public class HistoryActivity extends BaseActivity {

	/**
	 * Set by addFonts and read by every history row and the no-data text.
	 */
	private Typeface typeFace1;
	private DatesDataSource datasource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewBase(R.layout.dates_history, savedInstanceState);
		addListenerOnButton();
		initPollfish();
		// Must run before the row loop below; otherwise typeFace1 would still be null when the
		// rows are styled.
		addFonts();

		datasource = new DatesDataSource(this);
		// The data source is open only for this single read and closed at once; the returned list
		// is used after closing.
		datasource.open();
		List<Date> values = datasource.getAllDates();
		datasource.close();
		LinearLayout subLineLayoutList1 = (LinearLayout) findViewById(R.id.LinearLayoutList1);
		TextView noDataHistoryText = (TextView) findViewById(R.id.noDataHisId);
		Button rateDateSubmit = (Button) findViewById(R.id.rateDateFromHis);
		Resources res = getResources();
		// A non-empty list hides both the message and the button; an empty one shows them instead
		// and adds no rows.
		if (values.size() != 0) {
			noDataHistoryText.setVisibility(View.GONE);
			rateDateSubmit.setVisibility(View.GONE);
			Log.w(getLocalClassName(), "History dates: ");
			for (int i = 0; i < values.size(); i++) {
				Log.w(getLocalClassName(), "Date " + i + " :");
				Log.w(getLocalClassName(), values.get(i).toString());

				TextView name = new TextView(this);
				name.setText(values.get(i).getFirstName());
				name.setBackgroundColor(Color.WHITE);
				name.setTextSize(20);
				name.setTypeface(typeFace1);
				name.setTextColor(res.getColor(R.color.blue));
				name.setPadding(30, 30, 0, 0);
				// Weight 1 shares the vertical column's space between the name and the comment
				// below it.
				LayoutParams layoutParamsName = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1f);
				name.setLayoutParams(layoutParamsName);
				String imageUri = values.get(i).getPicture();
				ImageView myImage = new ImageView(this);
				// Fixed 350 by 250 pixel slot, left-aligned; the max width and height repeat the
				// same bounds.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(350, 250);
				layoutParams.gravity = Gravity.LEFT;
				myImage.setLayoutParams(layoutParams);
				myImage.setPadding(10, 0, 0, 0);
				myImage.setMaxHeight(250);
				myImage.setMaxWidth(350);
				// Options are built per row: no memory or disk cache, RGB_565 bitmaps, exact
				// scaling to the view, and the app icon while loading.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(false)
						.cacheOnDisk(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.imageScaleType(ImageScaleType.EXACTLY)
						.showImageOnLoading(R.drawable.icon_love)
						.build();
				ImageLoader.getInstance().displayImage("file:///" + imageUri, myImage, options);
				TextView resultPercent = new TextView(this);
				// Shows the stored comment text of the date.
				resultPercent.setText(values.get(i).getComment());
				resultPercent.setBackgroundColor(Color.WHITE);
				resultPercent.setTextSize(20);
				resultPercent.setTypeface(typeFace1);
				resultPercent.setTextColor(res.getColor(R.color.blue));
				resultPercent.setPadding(30, 0, 0, 30);
				LinearLayout emptyLinerLayoutLeft = new LinearLayout(this);
				emptyLinerLayoutLeft.setOrientation(LinearLayout.VERTICAL);
				emptyLinerLayoutLeft.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 30, 1f));
				LinearLayout emptyLinerLayoutRight = new LinearLayout(this);
				emptyLinerLayoutRight.setOrientation(LinearLayout.VERTICAL);
				emptyLinerLayoutRight.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 30, 1f));
				LinearLayout emptyLinerLayoutBelow = new LinearLayout(this);
				emptyLinerLayoutBelow.setOrientation(LinearLayout.HORIZONTAL);
				// A 25 pixel spacer added after each row separates entries in the list.
				emptyLinerLayoutBelow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 25, 1f));
				// Each entry is a 250 pixel high white horizontal row: image first, then a
				// vertical column of name over comment.
				LinearLayout linearLayoutHisNameAndGrade = new LinearLayout(this);
				linearLayoutHisNameAndGrade.setOrientation(LinearLayout.VERTICAL);
				linearLayoutHisNameAndGrade.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 250, 1f));
				LinearLayout linearLayoutHis = new LinearLayout(this);
				linearLayoutHis.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutHis.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 250, 1f));
				linearLayoutHis.setBackgroundColor(Color.WHITE);
				linearLayoutHis.addView(myImage);
				linearLayoutHisNameAndGrade.addView(name);
				linearLayoutHisNameAndGrade.addView(resultPercent);
				linearLayoutHis.addView(linearLayoutHisNameAndGrade);
				subLineLayoutList1.addView(linearLayoutHis);
				subLineLayoutList1.addView(emptyLinerLayoutBelow);
			}
			// Same view as subLineLayoutList1; centers the built rows.
			LinearLayout mainLineLayout = (LinearLayout) findViewById(R.id.LinearLayoutList1);
			mainLineLayout.setGravity(Gravity.CENTER);
		} else {
			rateDateSubmit.setVisibility(View.VISIBLE);
			noDataHistoryText.setVisibility(View.VISIBLE);
			noDataHistoryText.setTypeface(typeFace1);
			noDataHistoryText.setPadding(30, 30, 0, 60);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.first_level, menu);
		return true;
	}

	public void addListenerOnButton() {
		Button rateDateSubmit = (Button) findViewById(R.id.rateDateFromHis);
		rateDateSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rateDateFromHis:
			Intent intentExplicitStart = new Intent(this, StartActivity.class);
			startActivity(intentExplicitStart);
			break;
		// Any other id also opens StartActivity, so every click handled here leads there.
		default:
			Intent intentExplicitStartDefault = new Intent(this, StartActivity.class);
			startActivity(intentExplicitStartDefault);
			break;
		}
	}

	public void addFonts() {
		Log.w(getLocalClassName(), "add fonts");
		typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(typeFace1);
	}

	public void initPollfish() {
		try {
			Log.w(getLocalClassName(), "start pollfish");
			// Failure to start the survey SDK is logged and swallowed, so the history still
			// displays.
			PollFish.customInit(this, "YOUR_POLLFISH_API_KEY", Position.BOTTOM_LEFT, 5);
			Log.w(getLocalClassName(), "end pollfish");
		} catch (Exception e) {
			Log.d("main", "cant open pollfish", e);
		}
	}
}
