/*
 * Lets the user write a suggestion, bug report or comment and hands it to an email app. A radio
 * group keeps feedBackType in step with the selected button, and onCreate derives a premium or
 * free tag from the application. The send button either warns about empty text, or builds a
 * message from the type, the text and device details, starts a mailto intent and closes the
 * screen. The button slides in shortly after creation and is retinted on every resume, and
 * onDestroy dismisses any warning dialog that is still open.
 */
package com.ixlavan.callreminder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class FeedbackForm extends BaseActivity {

    Toolbar toolbar;
    FloatingActionButton sendBtn;
    RadioGroup radioGroup;
    RadioButton suggestionBtn, bugBtn,questionBtn;
    EditText feedbackText;

    /**
     * This value is used when the user never touches the radios, because the listener below only
     * fires on a change.
     */
    String feedBackType = "Suggestion";
    AlertDialog alertDialog;
    /**
     * Appended straight after the version in the email subject. It stays empty when the package
     * name differs from the one checked in onCreate.
     */
    String appVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_form);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        suggestionBtn = (RadioButton) findViewById(R.id.suggestionRdBtn);
        bugBtn = (RadioButton) findViewById(R.id.bugRdBtn);
        questionBtn = (RadioButton) findViewById(R.id.questionRdBtn);

        sendBtn = (FloatingActionButton) findViewById(R.id.fabBtn);
        feedbackText = (EditText) findViewById(R.id.feedbackText);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The question button maps to the type "Comment", and that label becomes the first
                // line of the message.
                switch (i){
                    case R.id.suggestionRdBtn:
                        feedBackType = "Suggestion";
                        break;
                    case R.id.bugRdBtn:
                        feedBackType = "Bug";
                        break;
                    case R.id.questionRdBtn:
                        feedBackType  = "Comment";
                        break;
                }
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismiss keyboard if open
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dialog or the email app appears. The tapped
                // button's window token works because it belongs to the same window as the text
                // field.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Only a zero-length text is refused; text made only of spaces passes and is sent.
                if (feedbackText.getText().toString().isEmpty()){
                    showDialogWarning();
                }
                else{
                    sendMessage();
                    // The form closes right after sendMessage even if no email app was found,
                    // because sendMessage catches that failure itself.
                    FeedbackForm.this.finish();
                }
            }
        });


        // The tag is set only for this exact package name, compared without regard to case. myApp
        // is an inherited field.
        if (getPackageName().equalsIgnoreCase("com.ixlavan.callreminder")) {
            if (myApp.isPro()){
                appVersion = "(premium)";
            }
            else{
                appVersion = "(free)";
            }
        }

        // Starts the slide-in 350 ms after onCreate rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateInLeft(sendBtn);
            }
        },350);

    }

    private void animateInLeft(View view){
        Animation anim = AnimationUtils.loadAnimation( this, R.anim.right_to_left_in);
        view.startAnimation(anim);
        // The button becomes visible here, so its first appearance comes with this animation.
        view.setVisibility(View.VISIBLE);
    }

    private void sendMessage(){

        // App
        String packageName = "", version = "";
        // If the package lookup fails, both strings stay empty and the subject reduces to the tag,
        // for example " (free)" with a leading space.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            packageName = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Phone
        String model = Build.MODEL;
        String build = Build.ID;
        String phoneVersion = Build.VERSION.RELEASE;
        String phoneBrand = Build.BRAND;
        String phoneProduct = Build.PRODUCT;

        // Message
        String feedbackMessage = "";
        // The body is laid out as the type, a blank line, the user's text, a blank line, a dotted
        // separator, then one line each for the model with its product in parentheses, the Android
        // release, the build id and the brand.
        feedbackMessage += feedBackType;
        feedbackMessage += "\n";
        feedbackMessage += "\n";
        feedbackMessage += feedbackText.getText().toString();
        feedbackMessage += "\n";
        feedbackMessage += "\n";
        feedbackMessage += "..............................";
        feedbackMessage += "\n";
        feedbackMessage += "Model: " + model + "(" + phoneProduct + ")";
        feedbackMessage += "\n";
        feedbackMessage += "Software: " + phoneVersion;
        feedbackMessage += "\n";
        feedbackMessage += "Build: " + build;
        feedbackMessage += "\n";
        feedbackMessage += "Brand: " + phoneBrand;

        // Send email intent
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@mail.example", null));
        // Example subject: "com.ixlavan.callreminder 2.1(premium)", with no space before the tag.
        intent.putExtra(Intent.EXTRA_SUBJECT, packageName + " " + version + appVersion);
        // The body travels in EXTRA_TEXT. ACTION_SENDTO with a mailto URI means only apps that
        // handle mailto can receive it.
        intent.putExtra(Intent.EXTRA_TEXT, feedbackMessage);
        try {
            startActivity(intent);
            // Replaces the default transition: the email app slides up while this screen stays in
            // place.
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        } catch (ActivityNotFoundException e) {
            // When no app handles mailto, the trace is logged and the user sees nothing.
            e.printStackTrace();
        }

    }

    private void showDialogWarning(){
        // The positive button has an empty listener, so tapping it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackForm.this,R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.feedback_empty));
        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog= builder.create();
        alertDialog.show();
    }


    @Override
    protected void onResume() {
        // Picks up the current theme color each time the screen returns to the foreground, not
        // just on creation.
        sendBtn.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if(alertDialog != null && alertDialog.isShowing() ){
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up closes the form without sending anything. The call still falls through to
                // super.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


}
