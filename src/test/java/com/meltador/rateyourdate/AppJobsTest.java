/*
 * Each test drives the app's screens under Robolectric as a user would and checks what they show,
 * start and store. Screens are not linked by a running system: a click only records the intent it
 * starts, and next takes that recorded intent, checks its target class and builds that screen from
 * it, so every next call must follow the click that started that screen. Dialogs are answered
 * through the shadow of the latest AlertDialog, pictures are written as small PNG files, and
 * stored dates are read back through a new DatesDataSource. setUp calls
 * ValvobexTestServer.freshInstall before every test.
 */
package com.meltador.rateyourdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meltador.rateyourdate.Base.Date;
import com.meltador.rateyourdate.DAO.DatesDataSource;
import com.valvobex.ValvobexTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's jobs as a new user meets them: screens built from the intents the app starts,
 * buttons clicked, dialogs answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * Question pages in the order a rating walks through them; index i here matches row i of
	 * QUESTIONS and FEMALE_ANSWERS.
	 */
	private static final Class<?>[] PAGES = { FirstActivity.class, SecondActivity.class, ThirdActivity.class };
	/**
	 * Button ids of the three questions on each page, one row per page; answer clicks them from
	 * left to right.
	 */
	private static final int[][] QUESTIONS = {
			{ R.id.first_question_button_level_one, R.id.second_question_button_level_one, R.id.third_question_button_level_one },
			{ R.id.first_question_button_level_two, R.id.second_question_button_level_two, R.id.third_question_button_level_two },
			{ R.id.first_question_button_level_third, R.id.second_question_button_level_third, R.id.third_question_button_level_third } };
	/**
	 * The string arrays a gender-2 user must see as each question's dialog items, laid out like
	 * QUESTIONS.
	 */
	private static final int[][] FEMALE_ANSWERS = {
			{ R.array.page_one_first_answer_female, R.array.page_one_second_answer_female, R.array.page_one_third_answer_female },
			{ R.array.page_two_first_answer_female, R.array.page_two_second_answer_female, R.array.page_two_third_answer_female },
			{ R.array.page_third_first_answer_female, R.array.page_third_second_answer_female, R.array.page_third_third_answer_female } };

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one begins from the state freshInstall sets up rather
		// than one an earlier test left.
		ValvobexTestServer.freshInstall();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start and resume and makes it visible, so its
		// views can be found and clicked at once.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Activity open(Class<?> type, long gender) {
		// asSubclass fails straight away if type is not an Activity; gender goes in as a long, the
		// type the rating test reads back with getLongExtra.
		return open(type.asSubclass(Activity.class), new Intent(context, type).putExtra("gender", gender));
	}

	/**
	 * The screen that from started last, built from its intent as the system would.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each call consumes the next recorded intent; when none is left it returns null and the
		// next line fails with a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Compared by class name, since the intent only names its component.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/**
	 * Picks the given items for the page's first questions, in order, then presses next.
	 */
	private static void answer(Activity page, int[] questions, int... items) {
		// items may be shorter than questions, which leaves the later questions unanswered, as the
		// unanswered-question test needs.
		for (int i = 0; i < items.length; i++) {
			page.findViewById(questions[i]).performClick();
			// Each question click opens a new dialog, so the latest one is this question's list;
			// clickOnItem picks the item at the given index.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items[i]);
		}
		// Next is pressed even after a skipped question, so the page's own check decides whether
		// it moves on.
		page.findViewById(R.id.button1).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A picture file, as the gallery hands one on.
	 */
	private File picture(String name) throws Exception {
		// Written into the app's files directory so the app can read it back through a file Uri.
		File picture = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 20 by 30 PNG; the history test tells the loaded picture from the icon by
			// these two sizes.
			Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	private List<Date> storedDates() {
		// The data source is opened on the app's context, so it reads the rows the screens wrote.
		DatesDataSource dates = new DatesDataSource(context);
		dates.open();
		return dates.getAllDates();
	}

	@Test
	public void homeScreenButtonsOpenTheirScreens() throws Exception {
		Activity home = StartRun.launch();
		assertEquals(MainActivity.class, home.getClass());
		assertEquals(context.getString(R.string.app_name), text(home, R.id.textViewTitle));
		// Each click is followed by next, which consumes its intent, so the three checks never see
		// each other's intents.
		home.findViewById(R.id.rateDate).performClick();
		next(home, StartActivity.class);
		home.findViewById(R.id.rateDateHistory).performClick();
		next(home, HistoryActivity.class);
		home.findViewById(R.id.rateUsButton).performClick();
		next(home, RateUsActivity.class);
	}

	@Test
	public void shareOffersTheAppTextInAChooser() throws Exception {
		Activity home = StartRun.launch();
		home.findViewById(R.id.shareAppButton).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Only the end of the text is fixed: it must close with the app's store link.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.meltador.rateyourdate"));
	}

	@Test
	public void ratingADateShowsAndStoresItsResult() throws Exception {
		Activity home = StartRun.launch();
		home.findViewById(R.id.rateDate).performClick();
		StartActivity start = next(home, StartActivity.class);
		((EditText) start.findViewById(R.id.firstNameEditText)).setText("Dana");
		start.findViewById(R.id.radioFemale).performClick();
		// The pick request is answered through receiveResult as a gallery would, with the
		// picture's file Uri as data.
		start.findViewById(R.id.choosePictureButton).performClick();
		Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = picture("dana.png");
		shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		start.findViewById(R.id.button1).performClick();

		// 1 + 3 + 2, 2 + 3 + 1 and 4 + 2 + 1 points: 19 of 34.
		Activity page = next(start, FirstActivity.class);
		// Choosing the female radio button reaches the first page as gender 2.
		assertEquals(2, page.getIntent().getLongExtra("gender", 0));
		answer(page, QUESTIONS[0], 0, 2, 1);
		page = next(page, SecondActivity.class);
		answer(page, QUESTIONS[1], 1, 2, 0);
		page = next(page, ThirdActivity.class);
		answer(page, QUESTIONS[2], 3, 1, 0);
		Activity result = next(page, DateResaultActivity.class);
		assertEquals("55%", text(result, R.id.dateResultPercentTextView));
		// The sum of 19 lies above 16 and at most 25, the middle band the verdict test pins down.
		assertEquals(context.getString(R.string.date_result_middle), text(result, R.id.dateResultId));
		// get(0) is the date this run stored; its toString is the name, the percentage and the
		// picture path joined by spaces.
		assertEquals("Dana 55% " + picture.getPath(), storedDates().get(0).toString());
		result.findViewById(R.id.rateDateHistory).performClick();
		next(result, HistoryActivity.class);
	}

	@Test
	public void historyShowsARowPerStoredDate() throws Exception {
		DatesDataSource dates = new DatesDataSource(context);
		dates.open();
		// Both dates are stored before the screen is set up, so the list it builds must already
		// show them.
		dates.createDate("55%", "Dana", picture("dana.png").getPath());
		dates.createDate("82%", "Noam", picture("noam.png").getPath());
		HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
		assertEquals(View.GONE, history.findViewById(R.id.noDataHisId).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.rateDateFromHis).getVisibility());
		ViewGroup list = (ViewGroup) history.findViewById(R.id.LinearLayoutList1);
		// Two stored dates give four children, and the child at index 2 is the row for the second
		// stored date, Noam.
		assertEquals(4, list.getChildCount());
		// A laid-out parent with a height shows the rows are on screen, not only added.
		assertTrue(((View) list.getParent()).getHeight() > 0);
		ViewGroup row = (ViewGroup) list.getChildAt(2);
		ImageView image = (ImageView) row.getChildAt(0);
		// The stored picture (20 x 30), loaded on the image loader's threads in place of the icon.
		for (int i = 0; i < 50 && image.getDrawable().getIntrinsicWidth() != 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checking the height too tells the 20 by 30 picture apart from any other drawable that
		// happens to be 20 wide.
		assertEquals(30, image.getDrawable().getIntrinsicHeight());
		ViewGroup texts = (ViewGroup) row.getChildAt(1);
		assertEquals("Noam", ((TextView) texts.getChildAt(0)).getText().toString());
		// Beside the 350 px picture on a phone's screen.
		assertTrue(texts.getChildAt(0).getWidth() > 0);
		assertEquals("82%", ((TextView) texts.getChildAt(1)).getText().toString());
	}

	@Test
	public void emptyHistoryOffersARating() {
		HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
		assertEquals(View.VISIBLE, history.findViewById(R.id.noDataHisId).getVisibility());
		// An empty database gives no rows, and the prompt button hidden in the filled history is
		// shown and leads to a rating.
		assertEquals(0, ((ViewGroup) history.findViewById(R.id.LinearLayoutList1)).getChildCount());
		history.findViewById(R.id.rateDateFromHis).performClick();
		next(history, StartActivity.class);
	}

	private RateUsActivity rate(float stars) {
		// The stars are set before the store button is pressed, so the click sees the chosen
		// rating.
		RateUsActivity rateUs = Robolectric.setupActivity(RateUsActivity.class);
		((RatingBar) rateUs.findViewById(R.id.ratingBar)).setRating(stars);
		rateUs.findViewById(R.id.rate_us_google_play).performClick();
		return rateUs;
	}

	@Test
	public void fourStarsOfferTheMarket() {
		RateUsActivity rateUs = rate(4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.rate_us_info), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs what the button click posted to the main thread before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(rateUs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.meltador.rateyourdate", market.getDataString());
		assertTrue(rateUs.isFinishing());

		// With no app store on the device the screen just closes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rateUs = rate(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rateUs.isFinishing());
	}

	@Test
	public void fewerStarsThank() {
		RateUsActivity rateUs = rate(3);
		// Three stars open no dialog; the thanks toast shows and the screen closes.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(context.getString(R.string.thank_you_for_your_rating), ShadowToast.getTextOfLatestToast());
		assertTrue(rateUs.isFinishing());
	}

	@Test
	public void optionsMenuOpensHomeHistoryRateAndShare() {
		HistoryActivity screen = Robolectric.setupActivity(HistoryActivity.class);
		// onCreateOptionsMenu fills the RoboMenu, so findItem returns the items the screen itself
		// defines.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		int[] items = { R.id.menu_home_page, R.id.menu_list_his, R.id.menu_rate };
		Class<?>[] screens = { MainActivity.class, HistoryActivity.class, RateUsActivity.class };
		for (int i = 0; i < items.length; i++) {
			// Each of the first three items must report it was handled and start its own screen,
			// checked in turn.
			assertTrue(screen.onOptionsItemSelected(menu.findItem(items[i])));
			next(screen, screens[i].asSubclass(Activity.class));
		}
		// Share's return value is not checked, only that it starts a chooser.
		screen.onOptionsItemSelected(menu.findItem(R.id.menu_share));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void nameMustBeGivenInLetters() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		EditText name = (EditText) start.findViewById(R.id.firstNameEditText);
		// An empty name and one holding a digit each give their own message, with the field's name
		// filled in, and start nothing.
		String[] names = { "", "Dana2" };
		int[] messages = { R.string.error_single_required, R.string.error_letters_only };
		for (int i = 0; i < names.length; i++) {
			name.setText(names[i]);
			start.findViewById(R.id.button1).performClick();
			assertEquals(String.format(context.getString(messages[i]), context.getString(R.string.first_name)),
					ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(start).getNextStartedActivity());
		}
	}

	@Test
	public void pageWithAnUnansweredQuestionGoesNowhere() {
		for (int i = 0; i < PAGES.length; i++) {
			// Gender 1, and only the first two of the three questions answered.
			Activity page = open(PAGES[i], 1);
			answer(page, QUESTIONS[i], 0, 0);
			assertEquals("missed question.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(page).getNextStartedActivity());
		}
		// No page moved on, so nothing reached the database.
		assertTrue(storedDates().isEmpty());
	}

	@Test
	public void genderTwoGetsTheFemaleTexts() {
		for (int i = 0; i < PAGES.length; i++) {
			Activity page = open(PAGES[i], 2);
			for (int q = 0; q < 3; q++) {
				page.findViewById(QUESTIONS[i][q]).performClick();
				assertArrayEquals(context.getResources().getStringArray(FEMALE_ANSWERS[i][q]),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
			}
		}
		// On the second page the first two questions also show the female wording on their button
		// and as the dialog title; with gender 1 the first button keeps the plain wording.
		Activity second = open(SecondActivity.class, 2);
		for (int q = 0; q < 2; q++) {
			second.findViewById(QUESTIONS[1][q]).performClick();
			String question = context.getString(q == 0 ? R.string.page_two_first_question_female
					: R.string.page_two_second_question_female);
			assertEquals(question, text(second, QUESTIONS[1][q]));
			assertEquals(question, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		assertEquals(context.getString(R.string.page_two_first_question), text(open(SecondActivity.class, 1), QUESTIONS[1][0]));
	}

	@Test
	public void verdictBandsChangeAbove16AndAbove25() {
		// Each band's top, 16 and 25, is paired with the next point up; the last case repeats 26
		// with gender 2 for the female wording of success.
		double[] points = { 16, 17, 25, 26, 26 };
		long[] genders = { 1, 1, 1, 1, 2 };
		int[] verdicts = { R.string.date_result_bad, R.string.date_result_middle, R.string.date_result_middle,
				R.string.date_result_secssesful, R.string.date_result_secssesful_female };
		for (int i = 0; i < points.length; i++) {
			// Opened straight from an intent carrying the point sum as a double and the gender as
			// a long, with no pages before it.
			Activity result = open(DateResaultActivity.class, new Intent(context, DateResaultActivity.class)
					.putExtra("sumDatePoints", points[i]).putExtra("gender", genders[i]));
			assertEquals(context.getString(verdicts[i]), text(result, R.id.dateResultId));
		}
	}
}
