/*
 * Collects a first name, a gender and an optional gallery picture. The picture is picked through
 * ACTION_PICK, and onActivityResult keeps both its Uri and its file path. The next button checks
 * the name with Utils and starts FirstActivity with the extras gender, firstName, picture (the
 * Uri) and strUri (the path). When no picture was picked, both picture extras are null.
 */
package com.meltador.rateyourdate;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.rateyourdate.Util.Utils;

/**
 * Collects the date's first name, gender and picture, then opens FirstActivity with them as the
 * extras every page passes on.
 */
public class StartActivity extends BaseActivity {

	/**
	 * The request code that onActivityResult matches, so results from any other request are
	 * ignored.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * The value that selects the female texts on every page.
	 */
	static final long GENDER_FEMALE = 2;
	private static final long GENDER_MALE = 1;

	private EditText firstNameEdit;
	private RadioGroup genderGroup;
	private Button choosePicture;
	private Uri selectedImageUri;
	private String strUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewBase(R.layout.activity_start, savedInstanceState);
		firstNameEdit = (EditText) findViewById(R.id.firstNameEditText);
		genderGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
		choosePicture = (Button) findViewById(R.id.choosePictureButton);
		// Both buttons use the activity as their listener, so their clicks reach onClick, which
		// first passes them on to BaseActivity.
		choosePicture.setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		// addFonts needs choosePicture to be found already, since it sets that button's typeface.
		addFonts();
	}

	public void addFonts() {
		Log.w(getLocalClassName(), "add fonts");
		Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		Button nextButton = (Button) findViewById(R.id.button1);
		textViewTitle.setTypeface(typeFace1);
		choosePicture.setTypeface(typeFace1);
		nextButton.setTypeface(typeFace1);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.choosePictureButton:
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pick, SELECT_PICTURE);
			break;
		case R.id.button1:
			String firstName = firstNameEdit.getText().toString();
			String message = Utils.validateLettersOnlyAndEmpty(this, firstName, getString(R.string.first_name));
			// A non-null message is shown as a toast and stops the move to FirstActivity.
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intentExplicit = new Intent(this, FirstActivity.class);
			intentExplicit.putExtra("gender",
					genderGroup.getCheckedRadioButtonId() == R.id.radioFemale ? GENDER_FEMALE : GENDER_MALE);
			intentExplicit.putExtra("firstName", firstName);
			// Both extras stay null when no picture was picked or the pick was cancelled.
			intentExplicit.putExtra("picture", selectedImageUri);
			intentExplicit.putExtra("strUri", strUri);
			startActivity(intentExplicit);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a null result keeps the previously chosen picture and path.
		if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
			selectedImageUri = data.getData();
			strUri = getPath(selectedImageUri);
			choosePicture.setTextColor(Color.BLUE);
		}
	}

	/**
	 * The file path of a gallery picture, which is what the history shows; a file Uri is its own
	 * path.
	 */
	private String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		// A cursor with no row also falls back to the Uri's own path. The cursor is closed in both
		// cases.
		String path = cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
		cursor.close();
		return path;
	}
}
