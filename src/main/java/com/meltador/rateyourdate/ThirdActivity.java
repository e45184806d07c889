/*
 * Runs the final level of the questionnaire: it collects three more list answers, combines them
 * with the two earlier level totals into a percentage, saves that through DatesDataSource and
 * opens DateResaultActivity. onCreate reads the extras sent by SecondActivity, opens the data
 * source, resets the answers, applies the font and wires the buttons to onClick. onDestroy closes
 * the data source. Each question button stores a 1-based answer picked from a dialog, and the
 * submit button refuses to continue until all three answers are set.
 */
package com.meltador.rateyourdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.rateyourdate.Base.Date;
import com.meltador.rateyourdate.DAO.DatesDataSource;

public class ThirdActivity extends BaseActivity {

    private Button firstQuestionButtonLevelThird;
    private Button SecondQuestionButtonLevelThird;
    private Button thirdQuestionButtonLevelThird;
    private Button firstPageSubmit;

    private String[] firstArrayAnswers;
    private String[] secondArrayAnswers;
    private String[] thirdArrayAnswers;

    /**
     * Divisor for the percentage, evaluated as 34.0, so a total of exactly 34 points shows as
     * 100%.
     */
    private double MAX_POINTS = 17 * 2;
    /**
     * Compared against each answer on submit. init sets it to 0, which no stored answer can equal
     * because answers are item + 1.
     */
    private int NOT_SELECTED;

    private int firstAnswer;
    private int secondAnswer;
    private int thirdAnswer;

    private long sumFirstLevel;
    private long sumSecondLevel;
    private long sumThirdLevel;

    private String firstName;

    private long genderType;

    private String strUri;
    private Uri selectedImageUri;

    /**
     * Opened in onCreate and closed in onDestroy. It is used only when a completed submit inserts
     * a row.
     */
    private DatesDataSource datasource;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewBase(R.layout.third_level, savedInstanceState);

        genderType = getIntent().getLongExtra("gender", 0);
        firstName = getIntent().getStringExtra("firstName");
        // Missing level sums fall back to 1 each. The keys match those SecondActivity puts.
        sumFirstLevel = getIntent().getLongExtra("sumFirstLevel", 1);
        sumSecondLevel = getIntent().getLongExtra("sumSecondLevel", 1);
        selectedImageUri = getIntent().getParcelableExtra("picture");
        strUri = getIntent().getStringExtra("strUri");
        
        // The source is opened before any click can happen, so createDate on submit finds it open.
        datasource = new DatesDataSource(this);
        datasource.open();

        init();
        addListener();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the source opened in onCreate, once per activity instance.
        datasource.close();
    }

    /**
     * Resets this level's total and all three answers to 0, then applies the font.
     */
    public void init(){

        sumThirdLevel = 0;

        firstAnswer = 0;
        secondAnswer = 0;
        thirdAnswer = 0;

        NOT_SELECTED = 0;

        addFonts();


    }

    /**
     * Looks the views up by id on its own, so it does not depend on addListener having run first.
     */
    public void addFonts() {
        Log.w(getLocalClassName(), "add fonts");

        Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");

        Button firstQuestion = (Button) findViewById(R.id.first_question_button_level_third);
        Button secondQuestion = (Button) findViewById(R.id.second_question_button_level_third);
        Button thirdQuestion = (Button) findViewById(R.id.third_question_button_level_third);
        Button nextButton = (Button) findViewById(R.id.button1);
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        firstQuestion.setTypeface(typeFace1);
        secondQuestion.setTypeface(typeFace1);
        thirdQuestion.setTypeface(typeFace1);
        nextButton.setTypeface(typeFace1);
        textViewTitle.setTypeface(typeFace1);
    }
    /**
     * Stores the four buttons in fields and sends every click to onClick, which picks a branch by
     * view id.
     */
    public void addListener(){
        firstQuestionButtonLevelThird = (Button) findViewById(R.id.first_question_button_level_third);
        firstQuestionButtonLevelThird.setOnClickListener(this);

        SecondQuestionButtonLevelThird = (Button) findViewById(R.id.second_question_button_level_third);
        SecondQuestionButtonLevelThird.setOnClickListener(this);

        thirdQuestionButtonLevelThird = (Button) findViewById(R.id.third_question_button_level_third);
        thirdQuestionButtonLevelThird.setOnClickListener(this);

        firstPageSubmit = (Button) findViewById(R.id.button1);
        firstPageSubmit.setOnClickListener(this);
    }

    public void onClick(View v) {

        // The base class handles each click first, then the switch below acts on this screen's
        // buttons.
        super.onClick(v);

        android.content.res.Resources res = getResources();
        firstArrayAnswers = res.getStringArray(R.array.page_third_first_answer);
        secondArrayAnswers = res.getStringArray(R.array.page_third_second_answer);
        thirdArrayAnswers = res.getStringArray(R.array.page_third_third_answer);

        // The female lists replace the defaults on every click, so each dialog matches genderType.
        if(genderType == StartActivity.GENDER_FEMALE){
            firstArrayAnswers = res.getStringArray(R.array.page_third_first_answer_female);
            secondArrayAnswers = res.getStringArray(R.array.page_third_second_answer_female);
            thirdArrayAnswers = res.getStringArray(R.array.page_third_third_answer_female);
        }

        final AlertDialog.Builder firstBuilder = new AlertDialog.Builder(this);
        final AlertDialog.Builder secondBuilder = new AlertDialog.Builder(this);
        final AlertDialog.Builder thirdBuilder = new AlertDialog.Builder(this);
        switch (v.getId()) {
            case R.id.first_question_button_level_third:
                // All three dialog titles on this level come from fixed strings, not from the
                // button text.
                firstBuilder.setTitle(res.getString(R.string.page_third_first_question));
                firstBuilder.setItems(firstArrayAnswers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        firstQuestionButtonLevelThird.setTextColor(Color.BLUE);
                        // The 0-based row plus one: the first row stores 1, so 0 stays reserved
                        // for "unanswered".
                        firstAnswer = item + 1;


                    }
                });
                AlertDialog firstAlert = firstBuilder.create();
                firstAlert.show();


                break;
            case R.id.second_question_button_level_third:

                secondBuilder.setTitle(res.getString(R.string.page_third_second_question));
                secondBuilder.setItems(secondArrayAnswers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        SecondQuestionButtonLevelThird.setTextColor(Color.BLUE);
                        secondAnswer = item + 1;



                    }
                });
                AlertDialog secondAlert = secondBuilder.create();
                secondAlert.show();


                break;
            case R.id.third_question_button_level_third:


                thirdBuilder.setTitle(res.getString(R.string.page_third_third_question));
                thirdBuilder.setItems(thirdArrayAnswers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        thirdQuestionButtonLevelThird.setTextColor(Color.BLUE);
                        thirdAnswer = item + 1;


                    }
                });
                AlertDialog thirdAlert = thirdBuilder.create();
                thirdAlert.show();


                break;
            case R.id.button1:
                // Navigation is blocked while any of the three answers is still 0.
                if(firstAnswer == NOT_SELECTED || secondAnswer == NOT_SELECTED || thirdAnswer == NOT_SELECTED) {

                    Toast.makeText(v.getContext(), "missed question.", Toast.LENGTH_SHORT).show();

                }else{

                        // sumDatePoints is a double, so the division is floating point and the int
                        // cast truncates. Levels of 6, 6 and 5 give 17 / 34 * 100 = 50, shown as
                        // "50%". A total of 21 gives 61.76…, shown as "61%".
                        sumThirdLevel = firstAnswer + secondAnswer +  thirdAnswer;
                        double sumDatePoints = sumFirstLevel + sumSecondLevel + sumThirdLevel;
                        int percent = (int) (sumDatePoints / MAX_POINTS * 100);
                        String resultForDisplay = percent + "%";

                        Log.w(getLocalClassName(), "About to insert date...");

                    // Saves the percentage text, the first name and the image URI string. The
                    // returned Date is only logged here.
                    Date date = datasource.createDate(resultForDisplay, firstName,strUri );

                    Log.w(getLocalClassName(), date.toString());

                        // Passes on the three level sums, the double total, the display text, the
                        // image and the gender.
                        Intent intentExplicit = new Intent(ThirdActivity.this, DateResaultActivity.class);
                        intentExplicit.putExtra("sumFirstLevel", sumFirstLevel);
                        intentExplicit.putExtra("sumSecondLevel", sumSecondLevel);
                        intentExplicit.putExtra("sumThirdLevel", sumThirdLevel);

                        intentExplicit.putExtra("sumDatePoints", sumDatePoints);
                        intentExplicit.putExtra("resultForDisplay", resultForDisplay);
                        intentExplicit.putExtra("picture", selectedImageUri);
                        intentExplicit.putExtra("strUri", strUri);
                        intentExplicit.putExtra("gender", genderType);
                        startActivity(intentExplicit);
                    }
                break;
        }
    }

}
