/*
 * Collects three multiple-choice answers for the second level of a questionnaire and passes them
 * on to ThirdActivity, along with the data received from the previous screen. onCreate reads the
 * incoming extras. init then resets the answers and applies the font, and addListener binds the
 * four buttons to this activity's onClick. Each question button opens a list dialog, and the row
 * picked there is stored in a field as a 1-based answer. The submit button checks that all three
 * answers are non-zero, sums them into sumSecondLevel and starts the next screen with every value
 * put into the Intent.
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

public class SecondActivity extends BaseActivity {

    private Button firstQuestionButtonLevelTwo;
    private Button SecondQuestionButtonLevelTwo;
    private Button thirdQuestionButtonLevelTwo;
    private Button firstPageSubmit;

    private String[] firstArrayAnswers;
    private String[] secondArrayAnswers;
    private String[] thirdArrayAnswers;

    /**
     * Sentinel that each answer is compared against on submit. init sets it to 0, which works
     * because stored answers are item + 1 and so start at 1.
     */
    private int NOT_SELECTED;

    /**
     * Each holds the chosen list position plus one, or 0 while unanswered. A later pick in the
     * same dialog overwrites an earlier one.
     */
    private int firstAnswer;
    private int secondAnswer;
    private int thirdAnswer;

    private String firstName;

    private long genderType;

    /**
     * sumFirstLevel is passed through unchanged from the previous screen, while sumSecondLevel is
     * only filled in on a successful submit.
     */
    private long sumFirstLevel;
    private long sumSecondLevel;

    private String strUri;
    private Uri selectedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewBase(R.layout.second_level, savedInstanceState);

        // A missing sumFirstLevel extra falls back to 1 and a missing gender to 0. These keys must
        // match the ones the sending screen puts.
        sumFirstLevel = getIntent().getLongExtra("sumFirstLevel", 1);
        genderType = getIntent().getLongExtra("gender", 0);
        firstName = getIntent().getStringExtra("firstName");
        selectedImageUri = getIntent().getParcelableExtra("picture");
        strUri = getIntent().getStringExtra("strUri");



        // The button fields are only assigned in addListener, so the gender check below must come
        // after both calls or the fields would still be null.
        init();
        addListener();

        // Only the first two button texts get female variants. The third dialog takes its title
        // from a fixed string in onClick instead.
        if(genderType == StartActivity.GENDER_FEMALE){
            android.content.res.Resources res = getResources();
            firstQuestionButtonLevelTwo.setText(res.getString(R.string.page_two_first_question_female));
            SecondQuestionButtonLevelTwo.setText(res.getString(R.string.page_two_second_question_female));
        }


    }

    /**
     * Resets the level total and all three answers to the unselected value 0, then applies the
     * font. It leaves the button fields untouched.
     */
    public void init(){

        sumSecondLevel = 0;

        firstAnswer = 0;
        secondAnswer = 0;
        thirdAnswer = 0;

        NOT_SELECTED = 0;

        addFonts();

    }

    /**
     * Looks the views up by id itself rather than using the fields, so it can run before
     * addListener. It relies on the layout passed to setContentViewBase already being in place.
     */
    public void addFonts() {
        Log.w(getLocalClassName(), "add fonts");

        Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "fonts/belligerent.ttf");

        Button firstQuestion = (Button) findViewById(R.id.first_question_button_level_two);
        Button secondQuestion = (Button) findViewById(R.id.second_question_button_level_two);
        Button thirdQuestion = (Button) findViewById(R.id.third_question_button_level_two);
        Button nextButton = (Button) findViewById(R.id.button1);
        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        firstQuestion.setTypeface(typeFace1);
        secondQuestion.setTypeface(typeFace1);
        thirdQuestion.setTypeface(typeFace1);
        nextButton.setTypeface(typeFace1);
        textViewTitle.setTypeface(typeFace1);
    }

    /**
     * Stores the four buttons in fields and routes all their clicks to onClick, which tells them
     * apart by view id.
     */
    public void addListener(){
        firstQuestionButtonLevelTwo = (Button) findViewById(R.id.first_question_button_level_two);
        firstQuestionButtonLevelTwo.setOnClickListener(this);

        SecondQuestionButtonLevelTwo = (Button) findViewById(R.id.second_question_button_level_two);
        SecondQuestionButtonLevelTwo.setOnClickListener(this);

        thirdQuestionButtonLevelTwo = (Button) findViewById(R.id.third_question_button_level_two);
        thirdQuestionButtonLevelTwo.setOnClickListener(this);

        firstPageSubmit = (Button) findViewById(R.id.button1);
        firstPageSubmit.setOnClickListener(this);
    }

public void onClick(View v) {

    // The base class receives every click before the switch below runs.
    super.onClick(v);

        android.content.res.Resources res = getResources();
        firstArrayAnswers = res.getStringArray(R.array.page_two_first_answer);
        secondArrayAnswers = res.getStringArray(R.array.page_two_second_answer);
        thirdArrayAnswers = res.getStringArray(R.array.page_two_third_answer);

        // Female answer lists replace the default ones. They are reloaded on every click, so each
        // dialog shows the set that matches genderType.
        if(genderType == StartActivity.GENDER_FEMALE){
            firstArrayAnswers = res.getStringArray(R.array.page_two_first_answer_female);
            secondArrayAnswers = res.getStringArray(R.array.page_two_second_answer_female);
            thirdArrayAnswers = res.getStringArray(R.array.page_two_third_answer_female);
        }

    final AlertDialog.Builder firstBuilder = new AlertDialog.Builder(this);
    final AlertDialog.Builder secondBuilder = new AlertDialog.Builder(this);
    final AlertDialog.Builder thirdBuilder = new AlertDialog.Builder(this);
    switch (v.getId()) {
        case R.id.first_question_button_level_two:

                    firstBuilder.setTitle(firstQuestionButtonLevelTwo.getText());
                    firstBuilder.setItems(firstArrayAnswers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            firstQuestionButtonLevelTwo.setTextColor(Color.BLUE);
                            // item is the 0-based row tapped. Adding 1 keeps a real answer
                            // distinct from NOT_SELECTED, so the third row stores 3. The blue text
                            // marks the question as answered.
                            firstAnswer = item  + 1;


                        }
                    });
                    AlertDialog firstAlert = firstBuilder.create();
                    firstAlert.show();


            break;
        case R.id.second_question_button_level_two:

                    secondBuilder.setTitle(SecondQuestionButtonLevelTwo.getText());
                    secondBuilder.setItems(secondArrayAnswers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                                SecondQuestionButtonLevelTwo.setTextColor(Color.BLUE);
                                secondAnswer = item  + 1;



                        }
                    });
                    AlertDialog secondAlert = secondBuilder.create();
                    secondAlert.show();


            break;
        case R.id.third_question_button_level_two:


                    // This title comes from a fixed string rather than from the button text,
                    // unlike the first two dialogs.
                    thirdBuilder.setTitle(res.getString(R.string.page_two_third_question));
                    thirdBuilder.setItems(thirdArrayAnswers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                                thirdQuestionButtonLevelTwo.setTextColor(Color.BLUE);
                                thirdAnswer = item + 1;


                        }
                    });
                    AlertDialog thirdAlert = thirdBuilder.create();
                    thirdAlert.show();


            break;
        case R.id.button1:
            // Any answer still at 0 blocks navigation, and the toast is the only feedback.
            if(firstAnswer == NOT_SELECTED || secondAnswer == NOT_SELECTED || thirdAnswer == NOT_SELECTED) {

                Toast.makeText(v.getContext(), "missed question.", Toast.LENGTH_SHORT).show();

            }else{
                        // Example: picks in rows 2, 3 and 1 give 2 + 3 + 1 = 6. The int sum is
                        // widened to long for the extra.
                        sumSecondLevel = firstAnswer + secondAnswer + thirdAnswer ;

                        // These keys match the ones ThirdActivity reads in onCreate. sumFirstLevel
                        // is forwarded so the last screen can total all levels.
                        Intent intentExplicit = new Intent(SecondActivity.this, ThirdActivity.class);
                        intentExplicit.putExtra("gender", genderType);
                        intentExplicit.putExtra("firstName", firstName);
                        intentExplicit.putExtra("sumFirstLevel", sumFirstLevel);
                        intentExplicit.putExtra("sumSecondLevel", sumSecondLevel);
                        intentExplicit.putExtra("picture", selectedImageUri);
                        intentExplicit.putExtra("strUri", strUri);
                        startActivity(intentExplicit);
                    }
            break;
    }


}
}
