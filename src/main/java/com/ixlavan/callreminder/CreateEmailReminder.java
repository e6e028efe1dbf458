/*
 * Screen that collects an email recipient, a note and a reminder time, then inserts one reminder
 * row through DBProvider and schedules its alarm through myApp. The recipient comes from chip
 * autocomplete, the system email picker or CreateFromCallLog. The note comes from typing, stored
 * note suggestions or speech recognition. The time comes either from date and time pickers that
 * edit reminderCal in place, or from a quick offset chosen from TIME_VALUES rows. Whichever of
 * dateTimeContainer and quickTimeContainer is visible is the mode flag that addToDatabase and
 * onSaveInstanceState read. onResume must load the quick offsets before setDateTime indexes into
 * them.
 */
package com.ixlavan.callreminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.ixlavan.callreminder.drawable.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own listener for the date, time and recurrence picker fragments, so onDateSet,
 * onTimeSet and onRecurrenceSet write straight into reminderCal or rrule and then refresh the
 * visible text.
 */
public class CreateEmailReminder extends BaseActivity implements CalendarDatePickerDialogFragment.OnDateSetListener,
        RadialTimePickerDialogFragment.OnTimeSetListener, RecurrencePickerDialogFragment.OnRecurrenceSetListener{

    public CreateEmailReminder(){}

    /**
     * Request code for the ringtone picker; onActivityResult switches on it, so it must stay
     * distinct from CONTACT_PICKER, CALL_LOG_PICKER and RESULT_SPEECH.
     */
    private final int RINGTONE_PICKER = 101;
    /** DATE_TIME and QUICK_TIME are the codes passed to toggleDateTime. */
    private final int DATE_TIME = 10;
    private final int QUICK_TIME = 11;
    /**
     * One instance is reused across calls: each onRecurrenceSet overwrites it with parse before it
     * is formatted into repeatString.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();
    /**
     * Tag under which the recurrence picker is shown; the repeat click handler looks it up to
     * dismiss any earlier copy before showing a new one.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    private final int CONTACT_PICKER = 100;
    private final int CALL_LOG_PICKER = 103;
    private final int RESULT_SPEECH = 104;

    LinearLayout dateTimeContainer;
    LinearLayout quickTimeContainer;
    TextView quickTime;
    CheckBox confirmBeforeSending;
    LinearLayout timeToggleContainer;
    RadioButton quickTimeBtn;
    RadioButton dateTimeBtn;
    AutoCompleteTextView noteInput;
    RoundImageView contactPhoto;
    TextView dateText;
    TextView timeText;
    LinearLayout repeatContainer;
    TextView repeatText;
    LinearLayout ringtoneContainer;
    TextView ringtoneText;
    RecipientEditTextView nameInput;
    EditText numberInput;
    /**
     * Contacts row id as a string, or null when no contact was matched; stored in the contact_id
     * column and kept across recreation.
     */
    String contactId = null;
    String phoneLabel = null;
    /**
     * Target time of the reminder. The pickers change its fields in place, and in quick mode
     * addToDatabase replaces it with now plus the chosen offset just before the insert.
     */
    Calendar reminderCal;
    /**
     * Readable form of rrule shown in repeatText and stored as repeat_text; it is reset to the
     * no_repeat string when the rule is cleared.
     */
    String repeatString;
    /**
     * Recurrence rule text from the picker, or null for a one-off reminder; it is passed back into
     * the picker so the picker opens with the current rule.
     */
    String rrule = null;
    RecurrencePickerDialogFragment rpd;
    ImageView contactPicker;
    ImageView callLogPicker;
    ImageView microphone;

    /**
     * Ringtone URI held as a string so it can go directly into the picker intent and the ringtone
     * column; setDefaultValues fills it from preferences when it is null or empty.
     */
    String ringtone = null;
    ImageView ringtoneInfo;
    Ringtone mRingtone;

    /**
     * Contact URI loaded into contactPhoto; addToDatabase stores its string form, or an empty
     * string when it is null.
     */
    Uri photoUri = null;
    FloatingActionButton save;
    ScrollView scrollView;
    /**
     * Taken from myApp.getCount() when saving; the same value goes into the row's count column and
     * is the second argument to setReminderAlarm.
     */
    int count;
    /**
     * Parallel to remindInValues: entry x is the text that Utils.timeConversion produced for
     * remindInValues[x].
     */
    String[] remindInValueLabels;
    int[] remindInValues;
    /**
     * Index into remindInValues, not an offset; it starts at the quick_time_default preference
     * (default 2) and populateRemindInValues clamps it to the loaded list.
     */
    int quickTimeSelection;
    /**
     * Read only while onCreate chooses which radio button to check; after that, the visibility of
     * quickTimeContainer is the live mode.
     */
    boolean quickTimeIsVisible = false;
    Toolbar toolbar;

    /**
     * Recognizer language reported by LanguageDetailsChecker; while it is null, the speech intent
     * carries no language extra.
     */
    String languagePref;

    /**
     * Dialog listing the speech results; kept as a field so onStop can dismiss it.
     */
    Dialog match_text_dialog;
    ListView textlist;
    ArrayList<String> matches_text;
    ArrayList<String> matches;
    /**
     * Stored note texts used for autocomplete on noteInput; null when the table has no rows.
     */
    String[] noteSuggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the screen up on entry; finishFancy pairs it with a slide down on exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        setContentView(R.layout.activity_create_email_reminder);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preference default 2 is an index into the loaded list of quick offsets.
        quickTimeSelection = myApp.getInt("quick_time_default", 2);

        quickTimeIsVisible = myApp.getBoolean("show_quicktime_as_default", false);

        // Starting repeat text; onSaveInstanceState and onRecurrenceSet can replace it.
        repeatString = getString(R.string.no_repeat);

        contactPicker = (ImageView)findViewById(R.id.contactPicker);
        callLogPicker = (ImageView)findViewById(R.id.callLogPicker);
        microphone = (ImageView)findViewById(R.id.microphone);

        nameInput = (RecipientEditTextView)findViewById(R.id.nameEntry);

        numberInput = (EditText)findViewById(R.id.numberEntry);
        noteInput = (AutoCompleteTextView)findViewById(R.id.noteEntry);
        contactPhoto = (RoundImageView)findViewById(R.id.contactPhoto);
        dateText = (TextView)findViewById(R.id.dateText);
        timeText = (TextView)findViewById(R.id.timeText);
        repeatContainer = (LinearLayout)findViewById(R.id.repeatContainer);
        repeatText = (TextView)findViewById(R.id.repeatText);
        ringtoneText = (TextView)findViewById(R.id.ringtoneText);
        ringtoneContainer = (LinearLayout)findViewById(R.id.ringtoneContainer);
        confirmBeforeSending = (CheckBox)findViewById(R.id.confirmBeforeSending);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        ringtoneInfo = (ImageView)findViewById(R.id.ringtoneInfo);
        save = (FloatingActionButton)findViewById(R.id.fabBtn);
        dateTimeContainer = (LinearLayout)findViewById(R.id.dateTimeContainer);
        quickTimeContainer = (LinearLayout)findViewById(R.id.quickTimeContainer);
        quickTime = (TextView)findViewById(R.id.quickTime);
        timeToggleContainer = (LinearLayout)findViewById(R.id.timeToggleContainer);
        quickTimeBtn = (RadioButton)findViewById(R.id.quickTimeBtn);
        dateTimeBtn = (RadioButton)findViewById(R.id.dateTimeBtn);

        // These listeners are attached before a radio button is checked further down, so checking
        // it in onCreate already runs toggleDateTime and sets which container is visible. Only the
        // checked transition acts; the button that becomes unchecked does nothing.
        dateTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    toggleDateTime(DATE_TIME);
                }
            }
        });

        quickTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    toggleDateTime(QUICK_TIME);
                }
            }
        });

        // Picking an entry updates only the label and quickTimeSelection, then reruns setDateTime;
        // the offset itself is applied when saving, in addToDatabase.
        quickTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateEmailReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.reminder_in));
                builder.setSingleChoiceItems(remindInValueLabels, quickTimeSelection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                quickTime.setText(remindInValueLabels[which]);
                                quickTimeSelection = which;
                                setDateTime();
                                // The shared alertDialog field points at this dialog by the time
                                // an item can be tapped, because it is assigned right after create
                                // below.
                                alertDialog.dismiss();
                            }
                        });
                builder.setNeutralButton(getString(R.string.edit_values), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Opens TimeValues with value_type 2, the same type that
                        // populateRemindInValues filters on, so the edited list is reloaded by
                        // onResume on return.
                        Intent edit = new Intent(CreateEmailReminder.this, TimeValues.class);
                        edit.putExtra("value_type", 2);
                        startActivity(edit);
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

            }
        });

        ringtoneInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateEmailReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.ringtone_info_title));
                builder.setMessage(getString(R.string.ringtone_info));
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The comma tokenizer lets several recipients be typed as chips, and the adapter suggests
        // email addresses rather than phone numbers.
        nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        nameInput.setAdapter(new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_EMAIL, this) {});
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion's text has the form Name <addr>; the address is the text after
                // the first < and up to the next >, so "Name <addr>" yields "addr".
                String mContact = parent.getItemAtPosition(position).toString();

                String number = mContact;
                number = number.substring(number.indexOf("<") + 1);
                number = number.substring(0, number.indexOf(">"));

                numberInput.setText(number);
                // Splitting on < keeps everything before it as the name, trailing space included
                // ("Name <addr>" gives "Name "); that same text is the key for the contact id
                // lookup.
                String[] getName = mContact.split("<");

                nameInput.setText(getName[0]);
                contactId = Utils.getContactIdFromName(CreateEmailReminder.this, getName[0]);

                // The photo is shown only when the name resolves to a contact; otherwise the
                // previous photo state stays as it was.
                if(contactId != null){
                    photoUri = Utils.getLookUpUri(Long.valueOf(contactId));
                    Picasso.with(CreateEmailReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                    contactPhoto.setVisibility(View.VISIBLE);
                }

                // Hides the keyboard once a recipient is chosen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

            }
        });

        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking from the Email content URI returns one email data row, which
                // onActivityResult reads under CONTACT_PICKER.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                startActivityForResult(intent, CONTACT_PICKER);
            }
        });

        callLogPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreateFromCallLog returns a contact_name extra, handled under CALL_LOG_PICKER.
                Intent callLogPickerIntent = new Intent(CreateEmailReminder.this, CreateFromCallLog.class);
                startActivityForResult(callLogPickerIntent, CALL_LOG_PICKER);
            }
        });

        microphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ordered broadcast is answered later in LanguageDetailsChecker, while the
                // recognizer below starts right away. A language reported for this tap therefore
                // reaches the intent only on a later tap, and the first tap runs without the
                // language extra.
                Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(),
                        null, Activity.RESULT_OK, null, null);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                if(languagePref != null){
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
                }
                // ActivityNotFoundException is thrown when no app handles the recognize action; a
                // toast replaces the voice input.
                try {
                    startActivityForResult(intent, RESULT_SPEECH);
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(getApplicationContext(),
                            "Oops! Your device doesn't support Speech to Text",
                            Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on reminderCal's current date. The month goes in as Calendar's
                // value and comes back unchanged through onDateSet, so both sides use one
                // numbering.
                CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(
                        CreateEmailReminder.this,
                        reminderCal.get(Calendar.YEAR),
                        reminderCal.get(Calendar.MONTH),
                        reminderCal.get(Calendar.DAY_OF_MONTH)
                );

                boolean startOnMonday = myApp.getBoolean("startMonday", false);
                if(startOnMonday){
                    // Without the preference, the picker's own default applies.
                    calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
                }

                calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clock face follows the device's 24-hour setting and starts at reminderCal's
                // hour and minute; the result arrives in onTimeSet.
                RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(
                        CreateEmailReminder.this,
                        reminderCal.get(Calendar.HOUR_OF_DAY),
                        reminderCal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(CreateEmailReminder.this)
                );

                timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
            }
        });

        ringtoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The silent entry is hidden and the default entry is offered. The current
                // ringtone, or the default ringtone URI when none is set, is preselected, and the
                // picked URI comes back under RINGTONE_PICKER.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                if(ringtone == null){
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
                }

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(intent, RINGTONE_PICKER);
            }
        });

        repeatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                Bundle b = new Bundle();

                // Time converts reminderCal's millis and supplies the zone name, giving the picker
                // a start instant and zone that match the reminder.
                Time t = new Time();
                t.set(reminderCal.getTimeInMillis());
                b.putLong(RecurrencePickerDialogFragment.BUNDLE_START_TIME_MILLIS, t.toMillis(false));
                b.putString(RecurrencePickerDialogFragment.BUNDLE_TIME_ZONE, t.timezone);
                b.putString(RecurrencePickerDialogFragment.BUNDLE_RRULE, rrule);

                // Any picker still registered under the tag is dismissed first, so at most one
                // recurrence dialog is open; rpd keeps the new one so onPause can dismiss it.
                rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
                if (rpd!= null) {
                    rpd.dismiss();
                }

                rpd = new RecurrencePickerDialogFragment();
                rpd.setArguments(b);

                rpd.setOnRecurrenceSetListener(CreateEmailReminder.this);

                rpd.show(fm, FRAG_TAG_RECUR_PICKER);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, address and note must all be non-empty; numberInput holds the email
                // address here. Otherwise a dialog explains what is required and nothing is saved.
                if(!nameInput.getText().toString().isEmpty() &&
                        !numberInput.getText().toString().isEmpty() &&
                            !noteInput.getText().toString().isEmpty()) {
                    // The save work is posted to run 100 ms later on the looper of the thread that
                    // created the Handler, the UI thread here.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // count is read before the insert so the stored row and the alarm
                            // share one value.
                            count = myApp.getCount();

                            // addToDatabase must run before the alarm call: in quick mode it moves
                            // reminderCal to now plus the offset, and setReminderAlarm reads that
                            // updated time.
                            addToDatabase();

                            if(noteInput.getText().length() > 0){
                                // Apostrophes are stripped before the text is checked against and
                                // stored in the suggestions table.
                                addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));
                            }

                            // Type code 4 matches the reminder_type value written by
                            // addToDatabase.
                            myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 4);
                            finishFancy();
                        }
                    }, 100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateEmailReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_email_message_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // Default time is now with seconds zeroed plus the time_picker_advance minutes, for
        // example 10:07:42 with "15" gives 10:22:00. A saved state overwrites it below.
        reminderCal = Calendar.getInstance();
        reminderCal.set(Calendar.SECOND, 0);
        reminderCal.add(Calendar.MINUTE, Integer.valueOf(myApp.getString("time_picker_advance", "15")));

        // Keys here mirror those written in onSaveInstanceState; values missing from the bundle
        // fall back to null, false or 0.
        if(savedInstanceState != null){
            confirmBeforeSending.setChecked(savedInstanceState.getBoolean("confirm_sms"));

            contactId = savedInstanceState.getString("contact_id");

            if(savedInstanceState.getString("photo_uri") != null){
                photoUri = Uri.parse(savedInstanceState.getString("photo_uri"));
                Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
            }

            // The restored time replaces the fresh now-plus-advance value, so a rotation keeps the
            // chosen date and time.
            reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));
            repeatString = savedInstanceState.getString("repeat_string");
            rrule = savedInstanceState.getString("rrule");
            ringtone = savedInstanceState.getString("ringtone");
            quickTimeIsVisible = savedInstanceState.getBoolean("quickTimeIsVisible");
            quickTimeSelection = savedInstanceState.getInt("quick_time_selection");
        }

        // Checking a button fires its listener above, which sets the container visibility that
        // later code treats as the mode.
        if(quickTimeIsVisible){
            quickTimeBtn.setChecked(true);
        } else {
            dateTimeBtn.setChecked(true);
        }

        // Runs after the restore, so a restored ringtone is kept because setDefaultValues fills
        // ringtone only when it is null or empty.
        setDefaultValues();
        setRepeatText();
        setRingtoneText();

        // The save button slides in 350 ms after creation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateInLeft(save);
            }
        }, 350);

        // Autocomplete is attached only when stored suggestions exist, and it starts suggesting
        // after two typed characters.
        noteSuggestions = getNoteSuggestions();

        if (noteSuggestions != null){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, noteSuggestions);
            noteInput.setThreshold(2);
            noteInput.setAdapter(adapter);
        }

    }

    /**
     * Removes every apostrophe, so "don't call" becomes "dont call".
     */
    String removeApostrophe(String suggestion) {
        String suggest = suggestion.replaceAll("'", "");
        return suggest;
    }

    /**
     * Shows the soft keyboard for nameInput when the show_keyboard_on_create_reminders preference
     * is true, its default.
     */
    private void showKeyboard(){
        if(myApp.getBoolean("show_keyboard_on_create_reminders", true)){
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Setting VISIBLE together with starting the animation makes the view appear even if it
     * started hidden.
     */
    private void animateInLeft(View view){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Loads rows whose time_value_type is 2, sorted by time_value, into remindInValues and their
     * labels. addToDatabase adds these values to the clock as seconds.
     */
    private void populateRemindInValues() {
        String[] projection = new String[]{
                "time_value",
                "time_value_type",
        };

        String selection = "time_value_type=?";
        String[] args = new String[]{
                String.valueOf(2),
        };

        Cursor cursor = this.getContentResolver().query(
                DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");

        // When the query returns no rows, the arrays keep whatever they held before this call.
        if(cursor.moveToFirst()){
            remindInValueLabels = new String[cursor.getCount()];
            remindInValues = new int[cursor.getCount()];

            for(int x = 0; x < cursor.getCount(); x++){
                remindInValues[x] = (cursor.getInt(cursor.getColumnIndex("time_value")));
                remindInValueLabels[x] = Utils.timeConversion(remindInValues[x]);
                cursor.moveToNext();
            }
        }
        // Values deleted in TimeValues can leave the choice past the end; the last value is taken.
        quickTimeSelection = Math.min(quickTimeSelection, remindInValues.length - 1);

        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Shows one container and hides the other; codes other than DATE_TIME and QUICK_TIME change
     * nothing.
     */
    private void toggleDateTime(int which){
        switch (which){
            case DATE_TIME:
                dateTimeContainer.setVisibility(View.VISIBLE);
                quickTimeContainer.setVisibility(View.GONE);
                break;

            case QUICK_TIME:
                dateTimeContainer.setVisibility(View.GONE);
                quickTimeContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Checks confirmBeforeSending when the confirm_sms preference is true (default true), and
     * takes the ringtone from ringtone_email_reminders, falling back to the default ringtone URI.
     */
    private void setDefaultValues(){
        if(myApp.getBoolean("confirm_sms", true)){
            confirmBeforeSending.setChecked(true);
        }

        if(ringtone == null || ringtone.isEmpty()){
            ringtone = myApp.getString("ringtone_email_reminders", RingtoneManager.getDefaultUri
                    (RingtoneManager.TYPE_RINGTONE).toString());
        }
    }

    /**
     * Resolves the stored URI to a Ringtone to show its title; a null ringtone leaves the text
     * unchanged.
     */
    private void setRingtoneText(){
        if(ringtone != null){
            mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));

            ringtoneText.setText(mRingtone.getTitle(this));
        }
    }

    /**
     * Date and time are formatted separately from one instant. The quick label indexes
     * remindInValueLabels, so that array must already be loaded, as onResume ensures.
     */
    private void setDateTime(){
        dateText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        timeText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        quickTime.setText(remindInValueLabels[quickTimeSelection]);
    }

    private void setRepeatText(){
        repeatText.setText(repeatString);
    }

    /**
     * The transition is set after finish so the screen slides down on exit, mirroring the slide up
     * in onCreate.
     */
    void finishFancy(){
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Rebuilt on every addToDatabase call; it holds only the last inserted row's values.
     */
    ContentValues values;

    private void addToDatabase(){
        String mUri = "";

        // No photo is stored as an empty string rather than null.
        if(photoUri != null){
            mUri = photoUri.toString();
        }

        int reminderType = 4;

        // Quick mode: with quickTimeSelection 1 and remindInValues {300, 900, 3600}, the reminder
        // becomes now plus 900 seconds, computed at save time rather than when the offset was
        // picked.
        if(quickTimeContainer.getVisibility() == View.VISIBLE){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, remindInValues[quickTimeSelection]);
            reminderCal.setTimeInMillis(cal.getTimeInMillis());
        }

        values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("reminder_type", reminderType);
        // reminder_time, sort_time and created_at all receive reminderCal's millis.
        values.put("reminder_time", reminderCal.getTimeInMillis());
        values.put("sort_time", reminderCal.getTimeInMillis());
        values.put("count", count);
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("ringtone", ringtone);
        values.put("persistent_ringtone", false);
        values.put("rrule", rrule);
        values.put("repeat_text", repeatString);
        values.put("confirm_before_sending", true);
        values.put("show_on_call_screen", false);
        values.put("created_at", reminderCal.getTimeInMillis());
        // Inserts a single row; the returned URI is not used.
        CreateEmailReminder.this.getContentResolver().insert(DBProvider.CONTENT_URI, values);
    }

    /**
     * Reads every note_suggestion value in the provider's order; returns null instead of an empty
     * array when there are no rows, which onCreate checks.
     */
    private String[] getNoteSuggestions(){
        String[] suggestions = null;

        Cursor cursor = this.getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, null, null, null, null);

        if(cursor.moveToFirst()){
            suggestions = new String[cursor.getCount()];

            for(int x = 0; x < cursor.getCount(); x++){
                suggestions[x] = cursor.getString(cursor.getColumnIndex("note_suggestion"));
                cursor.moveToNext();
            }
        }

        if(cursor != null){
            cursor.close();
        }

        return suggestions;
    }

    /**
     * Adds the note unless a stored suggestion contains it: with "call mom later" stored, a new
     * "call mom" matches %call mom% and is not inserted.
     */
    void addNoteSuggestionToDatabase(String note){
        String[] projection = new String[]{
                "note_suggestion",
        };

        String selection = "note_suggestion LIKE ?";
        String[] selectionArgs = new String[]{
                "%" + note + "%",
        };

        Cursor cursor = CreateEmailReminder.this.getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, projection, selection, selectionArgs, null);

        if(cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("note_suggestion", note);
            CreateEmailReminder.this.getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
        }

        if(cursor != null){
            cursor.close();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs finishFancy for the slide-down exit and still passes the key to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishFancy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismisses the recurrence picker when the screen is paused; a new one is built on the
        // next tap of the repeat row.
        if(rpd != null){
            rpd.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The save button is re-tinted on every resume, so a theme colour changed elsewhere shows
        // on return.
        save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));
        // Reloading before setDateTime lets changes made in TimeValues appear and keeps
        // quickTimeSelection inside the new list.
        populateRemindInValues();
        setDateTime();

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu resource named for the SMS reminder screen.
        getMenuInflater().inflate(R.menu.menu_create_sms_reminder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean value;

        switch (id){
            // The toolbar's up arrow closes the screen with the same animation as back.
            case android.R.id.home:
                finishFancy();
                value = true;
                break;

            default:
                value = super.onOptionsItemSelected(item);
                break;
        }

        return value;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // photo_uri is written only when present, matching the null check on restore.
        if(photoUri != null){
            outState.putString("photo_uri", photoUri.toString());
        }

        outState.putString("contact_id", contactId);
        outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
        outState.putString("repeat_string", repeatString);
        outState.putString("rrule", rrule);
        outState.putBoolean("confirm_sms", confirmBeforeSending.isChecked());
        outState.putString("ringtone", ringtone);
        outState.putInt("quick_time_selection", quickTimeSelection);
        // Saves the live mode from container visibility, not the flag read at start.
        outState.putBoolean("quickTimeIsVisible", quickTimeContainer.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    AlertDialog alertDialog;

    @Override
    protected void onStop() {

        // Showing dialogs are dismissed before stop so their windows are not left attached to an
        // activity that may be destroyed.
        if(alertDialog != null){
            if(alertDialog.isShowing()){
                alertDialog.dismiss();
            }
        }

        if(match_text_dialog != null){
            if(match_text_dialog.isShowing()){
                match_text_dialog.dismiss();
            }
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored for every request code.
        if(resultCode == RESULT_OK && data != null){

            switch (requestCode){
                case CONTACT_PICKER:
                    if (data != null) {
                        // Data holds the URI of the picked email entry
                        Uri contact = data.getData();
                        // Access Content Provider.
                        Cursor cursor = getContentResolver().query(contact, null, null, null, null);
                        cursor.moveToFirst();
                        // For email rows DATA1 is the address, DATA2 the type code and DATA3 the
                        // custom label.
                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                        int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2);
                        int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA3);
                        int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

                        String phoneNo = null;
                        String name = null;

                        phoneLabel = cursor.getString(labelIndex);

                        // A custom label is preferred; otherwise the type code is mapped by
                        // getPhoneType, and codes it does not list become the "other" string.
                        if(phoneLabel == null){
                            phoneLabel = getPhoneType(cursor.getInt(typeIndex));
                        }

                        phoneNo = cursor.getString(phoneIndex);
                        name = cursor.getString(nameIndex);
                        contactId = cursor.getString(idIndex);

                        // photoUri ends up as the contact's URI, the same one Picasso loads here
                        // and addToDatabase stores.
                        photoUri = getPhotoUri(Long.valueOf(contactId));

                        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));

                        photoUri = person;

                        Picasso.with(CreateEmailReminder.this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                        contactPhoto.setVisibility(View.VISIBLE);

                        // Each value is set only when present, with the cursor placed at the end
                        // of the text.
                        if (name != null) {
                            nameInput.setText(name);
                            nameInput.setSelection(name.length());
                        }

                        if(phoneNo != null){
                            numberInput.setText(phoneNo);
                            numberInput.setSelection(phoneNo.length());
                        }

                        if(cursor != null){
                            cursor.close();
                        }

                    }
                    break;

                case RINGTONE_PICKER:
                    if(data != null){
                        // Takes the picked URI as a string and refreshes the shown title.
                        ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
                        setRingtoneText();
                    }
                    break;

                case CALL_LOG_PICKER:
                    if (data != null){
                        nameInput.setText(data.getStringExtra("contact_name"));
                        // The call log holds a phone number, not an email address, so the address
                        // is left for the user to enter.
                        numberInput.setText("");

                        // The contact is found by display name. When no match is found, the id,
                        // photo URI and photo view are cleared so an earlier contact's photo does
                        // not stay.
                        String mContactId = Utils.getContactIdFromName(this, data.getStringExtra("contact_name"));

                        if(mContactId != null){
                            contactId = mContactId;
                            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                            photoUri = person;
                            Picasso.with(this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                            contactPhoto.setVisibility(View.VISIBLE);
                        } else {
                            contactId = null;
                            photoUri = null;
                            contactPhoto.setVisibility(View.GONE);
                        }
                    }
                    break;

                case RESULT_SPEECH:
                    // Builds a dialog listing the recognizer's results; choosing one updates
                    // noteInput.
                    matches = new ArrayList<String>();
                    match_text_dialog = new Dialog(this);
                    match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                    match_text_dialog.setTitle(getString(R.string.select_matching_text));
                    textlist = (ListView)match_text_dialog.findViewById(R.id.list);

                    matches_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    for(int x = 0; x < matches_text.size(); x++){
                        // Only the first character is upper-cased: "call back later" becomes "Call
                        // back later".
                        String tempMatch = Character.toUpperCase(matches_text.get(x).charAt(0)) + matches_text.get(x).substring(1);
                        matches.add(tempMatch);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.voice_input_list_item, matches);
                    textlist.setAdapter(adapter);

                    textlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                        {
                            // A pick is appended after a space when the note already has text and
                            // replaces it when empty; the cursor then moves to the end.
                            if(noteInput.getText().length() > 0){
                                noteInput.setText(noteInput.getText() + " " + matches.get(position));
                            } else {
                                noteInput.setText(matches.get(position));
                            }
                            noteInput.setSelection(noteInput.getText().length());
                            match_text_dialog.dismiss();
                        }
                    });
                    match_text_dialog.show();
                    break;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change; hour and minute keep their earlier values.
        reminderCal.set(Calendar.YEAR, year);
        reminderCal.set(Calendar.MONTH, monthOfYear);
        reminderCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setDateTime();

        // The show_time_picker_after_date_picker preference (default true) chains the time picker
        // straight after a date is chosen.
        boolean showAfterDate = myApp.getBoolean("show_time_picker_after_date_picker", true);

        if(showAfterDate){
            RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(
                    CreateEmailReminder.this,
                    reminderCal.get(Calendar.HOUR_OF_DAY),
                    reminderCal.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this)
            );

            timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
        }
    }

    @Override
    public void onRecurrenceSet(String rule) {
        // Receives the picker's rule; null means the user chose no repetition and resets the
        // repeat text.
        rrule = rule;

        if(rrule != null){
            mEventRecurrence.parse(rrule);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reminderCal.getTimeInMillis());

            // The start date is built from reminderCal's day, month and year in the default zone
            // and normalized, then given to mEventRecurrence for formatting.
            Time startDate = new Time(TimeZone.getDefault().getID());
            startDate.set(cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.YEAR));
            startDate.normalize(true);

            mEventRecurrence.setStartDate(startDate);

            String until = mEventRecurrence.until;

            if(until != null){
                Time t = new Time();
                t.parse(mEventRecurrence.until);
                long endTime = t.toMillis(false);
                System.out.println(DateUtils.formatDateTime(this, endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            }

            String[] entries = rrule.split(";");


            for (int x = 0; x < entries.length; x++){
                System.out.println("Entry = " + entries[x]);
                if(entries[x].startsWith("UNTIL=")){
                    Time mTime = new Time();
                    mTime.parse(entries[x].substring(6));
                    mTime.toMillis(false);
                }
            }

            Resources r = getResources();
            // The formatter turns the parsed rule into readable text, for example a weekly rule
            // into a sentence naming the day; an empty rule leaves repeatString as it was.
            if (!TextUtils.isEmpty(rrule)) {
                repeatString = EventRecurrenceFormatter.getRepeatString(this, r, mEventRecurrence, true);
                setRepeatText();
            }
        } else {
            repeatString = getString(R.string.no_repeat);
            setRepeatText();
            rrule = null;
        }

        // Hides the keyboard that the dialog may have left open.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

    }


    @Override
    public void onTimeSet(RadialTimePickerDialogFragment radialTimePickerDialog, int hourOfDay, int minute) {
        // Only hour and minute change; seconds stay as set in onCreate.
        reminderCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        reminderCal.set(Calendar.MINUTE, minute);

        setDateTime();
    }

    /**
     * Builds the contact URI for the id and appends the photo directory, giving
     * contacts/<id>/photo.
     */
    public Uri getPhotoUri(long contactId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        return Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Looks a phone number up through PhoneLookup and returns the first match's id; a null or
     * empty number, or no match, returns null.
     */
    public String getContactId(String number) {
        String id = null;

        if (number != null && !number.isEmpty()){
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID
            };

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        int idIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
                        id = cursor.getString(idIndex);

                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Maps ContactsContract phone type constants to local strings; any other code, including
     * custom types, becomes the "other" string.
     */
    private String getPhoneType(int type){
        String mType;

        switch (type){
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                mType = getString(R.string.assistant);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                mType = getString(R.string.car);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                mType = getString(R.string.company);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                mType = getString(R.string.home_fax);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                mType = getString(R.string.work_fax);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                mType = getString(R.string.home);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                mType = getString(R.string.mms);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                mType = getString(R.string.mobile);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                mType = getString(R.string.pager);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                mType = getString(R.string.radio);
                break;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                mType = getString(R.string.work);
                break;

            default:
                mType = getString(R.string.other);
                break;
        }
        return mType;
    }

    /**
     * Receives the result of the language-details broadcast and stores the recognizer's preferred
     * language in languagePref for later speech requests.
     */
    class LanguageDetailsChecker extends BroadcastReceiver {
        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) returns an empty bundle rather than null when no extras were
            // set, so containsKey can be called directly.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {

                languagePref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
        }
    }
}
