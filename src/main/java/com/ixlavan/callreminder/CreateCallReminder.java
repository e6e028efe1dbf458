/*
 * Runs the screen that builds one call reminder from a contact, a time, an optional repeat rule, a
 * ringtone and a few flags. It saves the reminder as a row through DBProvider, schedules its alarm
 * and can also add a calendar event. Contact details come from four places: the recipient
 * autocomplete, the system contact picker, the call-log screen, or launch extras. Speech
 * recognition can add text to the note. The time lives in reminderCal, which the date and time
 * pickers edit; in quick-time mode it is replaced at save time by now plus a "remind in" offset
 * taken from the time-values table. Form state goes out in onSaveInstanceState and comes back in
 * onCreate, and onResume must reload the remind-in arrays before setDateTime reads them by index.
 */
package com.ixlavan.callreminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the date, time and recurrence picker callbacks so each dialog writes its result
 * straight back into reminderCal or rrule on this activity.
 */
public class CreateCallReminder extends BaseActivity
        implements CalendarDatePickerDialogFragment.OnDateSetListener,
        RadialTimePickerDialogFragment.OnTimeSetListener, RecurrencePickerDialogFragment.OnRecurrenceSetListener {

    /**
     * One tag serves both to look up any recurrence picker already showing and to show the new
     * one, so at most one is attached at a time.
     */
    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    /**
     * Request code for the system ringtone picker. CONTACT_PICKER, CALL_LOG_PICKER and
     * RESULT_SPEECH are also request codes, and all four must stay distinct because
     * onActivityResult switches on them.
     */
    private final int RINGTONE_PICKER = 101;
    /**
     * DATE_TIME and QUICK_TIME are not request codes. They are the two modes the radio buttons
     * pass to toggleDateTime.
     */
    private final int DATE_TIME = 10;
    private final int QUICK_TIME = 11;
    /**
     * Reused on every onRecurrenceSet call; each parse refills it from the new rule string before
     * the repeat label is formatted.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();
    private final int CONTACT_PICKER = 100;
    private final int CALL_LOG_PICKER = 103;
    private final int RESULT_SPEECH = 104;
    ImageView contactPicker, callLogPicker, ringtoneIcon, repeatIcon, calendarIcon, microphone, ringtoneInfo;
    RoundImageView contactPhoto;
    TextView dateText, timeText, repeatText, ringtoneText, cancel, quickTime;
    RadioButton dateTimeBtn, quickTimeBtn;
    CheckBox persistentRingtone, addToCalendar, showOnCallScreen;
    AutoCompleteTextView noteInput;
    /**
     * contactId stays null when no contact matched. In that case null is stored in the contact_id
     * column and addToCalendar skips the email lookup. A null rrule means no repeat. A null or
     * empty ringtone is replaced in setDefaultValues.
     */
    String contactId = null, phoneLabel = null, rrule = null, ringtone = null;
    Uri photoUri = null;
    /**
     * Holds the reminder time. The date and time pickers set its fields, and addToDatabase
     * overwrites it when the quick-time container is visible.
     */
    Calendar reminderCal;
    Toolbar toolbar;
    LinearLayout repeatContainer, dateTimeContainer, quickTimeContainer, ringtoneContainer, timeToggleContainer;
    /**
     * Rebuilt from scratch on each addToDatabase call, so nothing from an earlier save carries
     * over.
     */
    ContentValues values;
    AlertDialog alertDialog;
    FloatingActionButton save;
    EditText numberInput;
    /**
     * Read from myApp.getCount() when the user saves. The same number is written to the row's
     * count column, passed to setReminderAlarm and used as the WHERE key when addToCalendar stores
     * the event id.
     */
    int count;
    ScrollView scrollView;
    Ringtone mRingtone;
    RecipientEditTextView nameInput;
    /**
     * The repeat label the user sees; it is also stored as repeat_text next to rrule.
     */
    String repeatString;
    /**
     * Filled in later by LanguageDetailsChecker, so it can still be null when the first recognizer
     * intent is built; the EXTRA_LANGUAGE extra is then left off.
     */
    String languagePref;
    RecurrencePickerDialogFragment rpd;
    /**
     * Only picks which radio button starts checked. After that, quickTimeContainer's visibility
     * decides the mode: both addToDatabase and onSaveInstanceState read the visibility.
     */
    boolean quickTimeIsVisible = false;
    /**
     * Parallel to remindInValueLabels, one entry per row at the same index. addToDatabase adds
     * each value as seconds.
     */
    int[] remindInValues;
    String[] remindInValueLabels;
    /**
     * Index shared by remindInValues and remindInValueLabels. The default comes from the
     * quick_time_default preference (2), and a saved state or the quick-time dialog replaces it.
     */
    int quickTimeSelection;
    String[] noteSuggestions;
    Dialog match_text_dialog;
    ListView textlist;
    /**
     * matches_text holds the raw recognizer results; matches holds copies with the first letter
     * capitalised, and the list dialog shows and returns those.
     */
    ArrayList<String> matches_text, matches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Enter animation; finishFancy plays the matching slide-out on exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

        // Both the show_on_lock_screen preference (default true) and the wake_screen extra must be
        // true before the window may show over the lock screen and turn the display on.
        if (myApp.getBoolean("show_on_lock_screen", true) && getIntent().getBooleanExtra("wake_screen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_create_call_reminder);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // These preference defaults are read before the saved-state restore below, which replaces
        // them when a bundle exists.
        quickTimeSelection = myApp.getInt("quick_time_default", 2);
        quickTimeIsVisible = myApp.getBoolean("show_quicktime_as_default", false);
        repeatString = getString(R.string.no_repeat);
        contactPicker = (ImageView) findViewById(R.id.contactPicker);
        callLogPicker = (ImageView) findViewById(R.id.callLogPicker);
        microphone = (ImageView) findViewById(R.id.microphone);
        nameInput = (RecipientEditTextView) findViewById(R.id.nameEntry);
        numberInput = (EditText) findViewById(R.id.numberEntry);
        noteInput = (AutoCompleteTextView) findViewById(R.id.noteEntry);
        contactPhoto = (RoundImageView) findViewById(R.id.contactPhoto);
        dateText = (TextView) findViewById(R.id.dateText);
        timeText = (TextView) findViewById(R.id.timeText);
        repeatContainer = (LinearLayout) findViewById(R.id.repeatContainer);
        repeatText = (TextView) findViewById(R.id.repeatText);
        ringtoneText = (TextView) findViewById(R.id.ringtoneText);
        ringtoneContainer = (LinearLayout) findViewById(R.id.ringtoneContainer);
        persistentRingtone = (CheckBox) findViewById(R.id.persistentRingtone);
        addToCalendar = (CheckBox) findViewById(R.id.addToCalendar);
        ringtoneInfo = (ImageView) findViewById(R.id.ringtoneInfo);
        showOnCallScreen = (CheckBox) findViewById(R.id.showOnCallScreen);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        save = (FloatingActionButton) findViewById(R.id.fabBtn);
        dateTimeContainer = (LinearLayout) findViewById(R.id.dateTimeContainer);
        quickTimeContainer = (LinearLayout) findViewById(R.id.quickTimeContainer);
        quickTime = (TextView) findViewById(R.id.quickTime);
        timeToggleContainer = (LinearLayout) findViewById(R.id.timeToggleContainer);
        quickTimeBtn = (RadioButton) findViewById(R.id.quickTimeBtn);
        dateTimeBtn = (RadioButton) findViewById(R.id.dateTimeBtn);
        calendarIcon = (ImageView) findViewById(R.id.calendarIcon);
        repeatIcon = (ImageView) findViewById(R.id.repeatIcon);
        ringtoneIcon = (ImageView) findViewById(R.id.ringtoneIcon);

        // Free users cannot type notes; the microphone handler shows a premium dialog for them
        // instead of voice input.
        if (!myApp.isPro()) {
            noteInput.setEnabled(false);
        }

        // Only a check acts. When the radio group unchecks the other button, its false callback is
        // ignored. Both listeners are attached before setChecked runs later in onCreate, so the
        // first check already shows the right container.
        dateTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleDateTime(DATE_TIME);
                }
            }
        });

        quickTimeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleDateTime(QUICK_TIME);
                }
            }
        });

        quickTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single-choice list opens on the current quickTimeSelection. Picking a row
                // stores the index and calls setDateTime, which refreshes the label from
                // remindInValueLabels. The dialog is kept in alertDialog so this handler can close
                // it and onStop can dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.reminder_in));
                builder.setSingleChoiceItems(remindInValueLabels, quickTimeSelection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        quickTime.setText(remindInValueLabels[which]);
                        quickTimeSelection = which;
                        setDateTime();
                        alertDialog.dismiss();
                    }
                });

                // Opens TimeValues with value_type 2, the same type populateRemindInValues
                // queries, so after editing, onResume reloads the changed list.
                builder.setNeutralButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent edit = new Intent(CreateCallReminder.this, TimeValues.class);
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
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.ringtone_info_title));
                builder.setMessage(getString(R.string.ringtone_info));
                builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

            }
        });


        // CommaTokenizer splits the chip text at commas, so each recipient token is completed on
        // its own.
        nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // The adapter suggests phone-number recipients from contacts. The empty anonymous subclass
        // changes no behaviour.
        BaseRecipientAdapter recipientAdapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, CreateCallReminder.this) {
        };
        nameInput.setAdapter(recipientAdapter);

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item text is read as "Name <number>": the number is the text between the
                // first '<' and the next '>'. For "Ann <555 1234>" the number is "555 1234" and
                // the name is "Ann " with its trailing space; addToDatabase trims both.
                String mContact = parent.getItemAtPosition(position).toString();
                String number = mContact;
                number = number.substring(number.indexOf("<") + 1);
                number = number.substring(0, number.indexOf(">"));
                numberInput.setText(number);

                String[] getName = mContact.split("<");
                nameInput.setText(getName[0]);

                // Contact id and photo URI are looked up from the number alone. Picasso shows the
                // gray placeholder until the photo loads, or keeps it if none loads.
                contactId = Utils.getContactId(CreateCallReminder.this, number);
                Log.d("CallReminder", "Id: " + contactId);
                photoUri = Utils.getLookUpUri(CreateCallReminder.this, number);
                Picasso.with(CreateCallReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
                // Hides the keyboard once a suggestion is chosen so the rest of the form is
                // visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

            }
        });


        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard before the contact picker opens.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                boolean isIntentSafe;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                // Verify that the intent will resolve to an activity
                final PackageManager packageManager = getPackageManager();
                // Checks that some activity resolves the pick intent before starting it, so a
                // device without one gets a toast instead of an ActivityNotFoundException.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                isIntentSafe = list.size() > 0;

                if (isIntentSafe) {
                    startActivityForResult(intent, CONTACT_PICKER);
                } else {
                    myApp.longToast("Could not access contacts");
                }

            }
        });

        callLogPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result comes back in onActivityResult under CALL_LOG_PICKER, with
                // contact_name and contact_number extras.
                startActivityForResult(new Intent(CreateCallReminder.this, CreateFromCallLog.class), CALL_LOG_PICKER);

            }
        });

        microphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (myApp.isPro()) {

                    // The ordered broadcast asks the speech service for its language details, and
                    // LanguageDetailsChecker stores the preferred language. The reply arrives
                    // asynchronously, so the intent built just below may still go without it;
                    // later taps use the stored value.
                    Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                    sendOrderedBroadcast(
                            detailsIntent, null, new LanguageDetailsChecker(),
                            null, Activity.RESULT_OK, null, null);

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    if (languagePref != null) {
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
                    }

                    // Devices with no speech recogniser throw ActivityNotFoundException here; that
                    // case shows a short toast.
                    try {
                        startActivityForResult(intent, RESULT_SPEECH);
                    } catch (ActivityNotFoundException a) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Oops! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // Without pro, the user gets a dialog whose positive button opens PremiumTour.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.premium_feature_attach_notes_by_voice));
                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(CreateCallReminder.this, PremiumTour.class));
                        }
                    });

                    builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The date picker opens on reminderCal's date. Calendar.MONTH is zero-based and
                // goes in unchanged, and onDateSet writes it back the same way.
                CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(
                        CreateCallReminder.this, reminderCal.get(Calendar.YEAR), reminderCal.get(Calendar.MONTH), reminderCal.get(Calendar.DATE));

                // The startMonday preference only changes how the picker lays out weeks, not the
                // stored date.
                if (myApp.getBoolean("startMonday", false))
                    calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);

                calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");

            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on reminderCal's hour and minute and follows the system
                // 12/24-hour setting.
                RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(
                        CreateCallReminder.this, reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(CreateCallReminder.this));
                timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");

            }
        });

        repeatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker gets the start time, time zone and current rrule, so it opens on the
                // existing rule, and a rule end date can be checked against the start.
                FragmentManager fm = getSupportFragmentManager();
                Bundle args = new Bundle();
                Time t = new Time();
                t.set(reminderCal.getTimeInMillis());
                args.putLong("bundle_event_start_time", t.toMillis(false));
                args.putString("bundle_event_time_zone", t.timezone);
                args.putString("bundle_event_rrule", rrule);

                // Dismisses any recurrence picker already attached under the tag before adding a
                // new one, so two never stack.
                rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
                if (rpd != null) {
                    rpd.dismiss();
                }
                rpd = new RecurrencePickerDialogFragment();
                rpd.setArguments(args);
                rpd.setOnRecurrenceSetListener(CreateCallReminder.this);
                rpd.show(fm, FRAG_TAG_RECUR_PICKER);
            }
        });

        ringtoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The system ringtone picker lists every sound type and offers a default entry but
                // no silent entry.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                // Preselects the current choice, or the system default ringtone URI when none is
                // set yet.
                if (ringtone == null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(intent, RINGTONE_PICKER);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both name and number are required. If either field is empty, a dialog explains
                // why and the handler returns without saving anything.
                if (nameInput.getText().toString().isEmpty() || numberInput.getText().toString().isEmpty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_number_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }

                // The save work runs 100 ms later on the main thread, in a fixed order. count is
                // read first. addToDatabase inserts the row with that count. The alarm uses the
                // same count. addToCalendar updates the row found by count, so it must come after
                // the insert. finishFancy closes the screen last.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        count = myApp.getCount();

                        addToDatabase();

                        if (noteInput.getText().length() > 0) {
                            // Apostrophes are removed before the note is offered as a future
                            // suggestion; the note saved with the reminder keeps them.
                            addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));
                        }
                        // reminderCal is read after addToDatabase, which may already have moved it
                        // to now plus the quick-time offset, so the alarm and the stored
                        // reminder_time agree.
                        myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 1);

                        //Add reminder to calendar
                        if (addToCalendar.isChecked()) {
                            addToCalendar();
                        }

                        finishFancy();

                    }
                }, 100);

            }
        });

        // The default time is now with seconds zeroed plus the time_picker_advance preference in
        // minutes (default "15"). For example, 10:07:42 becomes 10:22:00.
        reminderCal = Calendar.getInstance();
        reminderCal.set(Calendar.SECOND, 0);
        reminderCal.add(Calendar.MINUTE, (Integer.valueOf(myApp.getString("time_picker_advance", "15"))));

        // Restoring overrides the defaults just computed. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            contactId = savedInstanceState.getString("contact_id");

            // The photo is restored only when one was saved. quickTimeSelection is also read here
            // and again a few lines down.
            if (savedInstanceState.getString("photo_uri") != null) {
                photoUri = Uri.parse(savedInstanceState.getString("photo_uri"));
                Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
                quickTimeSelection = savedInstanceState.getInt("quick_time_selection");
            }

            // Replaces the default time with the saved reminder time.
            reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));
            repeatString = savedInstanceState.getString("repeat_string");
            rrule = savedInstanceState.getString("rrule");
            ringtone = savedInstanceState.getString("ringtone");
            quickTimeIsVisible = savedInstanceState.getBoolean("quickTimeIsVisible");
            quickTimeSelection = savedInstanceState.getInt("quick_time_selection");

        } else {

            // On a fresh start the launching intent can prefill the contact. The photo, name and
            // number are loaded only when both name and number extras are present.
            contactId = getIntent().getStringExtra("contact_id");
            String name = getIntent().getStringExtra("contact_name");
            String number = getIntent().getStringExtra("contact_number");
            if (name != null && number != null) {
                loadContactPhoto(contactId, name, number);
            }

            // Text shared into the app lands in the note field.
            String sharedText = getIntent().getStringExtra("shared_text");
            if (sharedText != null) {
                noteInput.setText(sharedText);
            }

        }

        // setChecked fires the radio listeners above, which show the matching time container.
        if (quickTimeIsVisible) {
            quickTimeBtn.setChecked(true);
        } else {
            dateTimeBtn.setChecked(true);
        }

        // setDefaultValues must run first: it fills ringtone when unset, and setRingtoneText reads
        // ringtone to show its title.
        setDefaultValues();
        setRepeatText();
        setRingtoneText();

        // Runs after setDefaultValues so that, for free users, these boxes end up unchecked and
        // disabled whatever the preferences set.
        if (!myApp.isPro()) {
            addToCalendar.setChecked(false);
            addToCalendar.setEnabled(false);

            showOnCallScreen.setChecked(false);
            showOnCallScreen.setEnabled(false);
        }

        // The save button slides in 350 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateInLeft(save);
            }
        }, 350);


        // getNoteSuggestions returns null when the table is empty; the note field then gets no
        // suggestion adapter.
        noteSuggestions = getNoteSuggestions();

        if (noteSuggestions != null) {

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>
                            (this, android.R.layout.simple_dropdown_item_1line, noteSuggestions);

            noteInput.setThreshold(2);//will start working from second character
            noteInput.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView

        }


        noteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    /**
     * The tint colour comes from myApp.getThemeColor(). SRC_IN keeps the drawable's shape and
     * alpha and paints every visible pixel in that colour.
     */
    public Drawable getTintedDrawable(Resources res, @DrawableRes int drawableResId, @ColorRes int colorResId) {
        Drawable drawable = res.getDrawable(drawableResId);
        int color = myApp.getThemeColor();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Starts the slide animation and then makes the view visible, so it appears while the
     * animation plays.
     */
    private void animateInLeft(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the keyboard for the name field only when show_keyboard_on_create_reminders is true
     * (its default). SHOW_IMPLICIT marks the request as not made directly by the user.
     */
    private void showKeyboard() {

        if (myApp.getBoolean("show_keyboard_on_create_reminders", true)) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. An identifier of 0 means it was
     * not found, and the method returns 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Loads the remind-in choices: rows of time_value_type 2, sorted by time_value ascending. Both
     * arrays are sized to the row count and filled in cursor order, so index x in each refers to
     * the same row. Labels come from Utils.timeConversion.
     */
    private void populateRemindInValues() {

        String[] projection = new String[]{"time_value", "time_value_type"};
        String selection = "time_value_type" + "=?";
        String[] args = new String[]{String.valueOf(2)};
        String sort = "time_value";

        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, sort);

        if (cursor.moveToFirst()) {

            remindInValueLabels = new String[cursor.getCount()];
            remindInValues = new int[cursor.getCount()];

            // The cursor is advanced by hand after each read because the loop counts rows with x
            // rather than using moveToNext as its condition.
            for (int x = 0; x < cursor.getCount(); x++) {

                remindInValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));

                remindInValueLabels[x] = Utils.timeConversion(remindInValues[x]);

                cursor.moveToNext();
            }
        }
        // Values deleted in TimeValues can leave the choice past the end; the last value is taken.
        quickTimeSelection = Math.min(quickTimeSelection, remindInValues.length - 1);

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Shows exactly one of the two containers. Any value other than DATE_TIME or QUICK_TIME leaves
     * both as they are.
     */
    private void toggleDateTime(int which) {
        switch (which) {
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
     * Reads every stored note suggestion with apostrophes removed. Returns null rather than an
     * empty array when there are no rows.
     */
    private String[] getNoteSuggestions() {
        String[] suggestions = null;
        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, null, null, null, null);

        if (cursor.moveToFirst()) {

            suggestions = new String[cursor.getCount()];
            for (int x = 0; x < cursor.getCount(); x++) {
                suggestions[x] = removeApostrophe(cursor.getString(cursor.getColumnIndex("note_suggestion")));

                cursor.moveToNext();
            }


        }

        if (cursor != null) {
            cursor.close();
        }

        return suggestions;
    }

    /**
     * Removes every single quote, so "don't call" becomes "dont call".
     */
    String removeApostrophe(String string) {
        return string.replaceAll("'", "");
    }

    /**
     * Stores a note as a suggestion only if no existing suggestion already contains it as a
     * substring, because the LIKE pattern wraps it in % on both sides. If "call back" is stored,
     * "call" is not added, but "call back later" is added.
     */
    void addNoteSuggestionToDatabase(String suggestion) {

        String[] projection = new String[]{"note_suggestion"};
        String selection = "note_suggestion" + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + suggestion + "%"};

        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("note_suggestion", suggestion);
            getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

    }


    /**
     * Builds a calendar event for the reminder. When a contact is known, its email addresses are
     * listed in the description. The event starts and ends at reminderCal, so it has zero length,
     * and it carries the same rrule as the reminder. The new event id is then stored on the
     * reminder row.
     */
    private void addToCalendar() {

        String[] emails = null;

        if (contactId != null) {

            Cursor emailCur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null
            );
            if (emailCur.getCount() > 0) {
                emails = new String[emailCur.getCount()];
            }
            // getPosition runs 0, 1, 2, and so on, so the addresses fill the array in cursor
            // order.
            while (emailCur.moveToNext()) {

                emails[emailCur.getPosition()] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

            }

            if (emailCur != null) {
                emailCur.close();
            }

        }

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        if ((emails != null) && (emails.length > 0)) {
            String emailAddresses = "";
            for (int x = 0; x < emails.length; x++) {
                emailAddresses += emails[x] + "\n";
            }
            values.put(CalendarContract.Events.DESCRIPTION, numberInput.getText().toString() + "\n" + emailAddresses + "\n" + noteInput.getText().toString());
        } else {
            values.put(CalendarContract.Events.DESCRIPTION, numberInput.getText().toString() + "\n\n" + noteInput.getText().toString());
        }
        values.put(CalendarContract.Events.DTSTART, reminderCal.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, reminderCal.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, getString(R.string.call) + " " + nameInput.getText().toString());
        values.put(CalendarContract.Events.RRULE, rrule);
        // The target calendar id is taken from the Calendar preference, defaulting to "0".
        values.put(CalendarContract.Events.CALENDAR_ID, myApp.getString("Calendar", "0"));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The provider returns the new event's URI; its last path segment is the numeric event id.
        long eventId = new Long(eventUri.getLastPathSegment());

        if (eventId > 0) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("calendar_event_id", eventId);
            // The reminder row is found by the count value that addToDatabase just wrote, and gets
            // the event id in calendar_event_id.
            getContentResolver().update(DBProvider.CONTENT_URI, updateValues, "count" + "=" + String.valueOf(count), null);
        }

        Log.d("CallReminder", "Event Id Create: = " + String.valueOf(eventId));
    }


    /**
     * Fills the form from preferences: the persistent-ringtone and add-to-calendar boxes follow
     * their preferences, and show-on-call-screen always starts checked. These may later be
     * overridden for free users in onCreate.
     */
    private void setDefaultValues() {

        //Check persistent notification box if pref is set
        if (myApp.getBoolean("Insistent Notification", false)) {
            persistentRingtone.setChecked(true);
        }

        //Set add to calendar checkbox from preferences
        if (myApp.getBoolean("add_to_calendar_checkbox", false)) {
            addToCalendar.setChecked(true);
        }

        //Set show on call screen checkbox to checked
        showOnCallScreen.setChecked(true);

        // A ringtone restored from saved state is kept. Only a missing one falls back to the
        // ringtone_call_reminders preference, and then to the system default ringtone URI.
        if ((ringtone == null) || (ringtone.isEmpty())) {
            ringtone = myApp.getString("ringtone_call_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }


    }

    /**
     * Refreshes the date, time and quick-time labels. remindInValueLabels must already be loaded
     * and quickTimeSelection within range, which onResume ensures by calling
     * populateRemindInValues first.
     */
    private void setDateTime() {

        dateText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        timeText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        quickTime.setText(remindInValueLabels[quickTimeSelection]);

    }

    private void setRepeatText() {

        repeatText.setText(repeatString);

    }


    /**
     * finish comes first, then overridePendingTransition replaces the exit animation with the
     * slide-down.
     */
    void finishFancy() {

        finish();

        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);

    }

    /**
     * Inserts the reminder row. photo_uri is stored as an empty string when there is no photo.
     */
    private void addToDatabase() {

        String mUri = "";

        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        // In quick-time mode the time is recomputed from the moment of saving, not from when the
        // option was picked. A stored value of 900 gives now plus 15 minutes, and reminderCal is
        // overwritten so later steps use the same time.
        if (quickTimeContainer.getVisibility() == View.VISIBLE) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, remindInValues[quickTimeSelection]);
            reminderCal.setTimeInMillis(cal.getTimeInMillis());
        }


        // The row starts active. reminder_time, sort_time and created_at all get the reminder time
        // in milliseconds. The checkbox states are stored as booleans, and count ties the row to
        // its alarm and calendar event.
        values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("reminder_type", 1);
        values.put("reminder_time", reminderCal.getTimeInMillis());
        values.put("sort_time", reminderCal.getTimeInMillis());
        values.put("count", count);
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("ringtone", ringtone);
        values.put("persistent_ringtone", persistentRingtone.isChecked());
        values.put("rrule", rrule);
        values.put("repeat_text", repeatString);
        values.put("show_on_call_screen", showOnCallScreen.isChecked());
        values.put("created_at", reminderCal.getTimeInMillis());

        getContentResolver().insert(DBProvider.CONTENT_URI, values);

    }


    /**
     * Shows the selected ringtone's display title; with no ringtone the text is left unchanged.
     */
    private void setRingtoneText() {

        if (ringtone != null) {
            mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            ringtoneText.setText(mRingtone.getTitle(this));
        }

    }


    /**
     * Back closes with the slide-down animation; super still receives the key afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on first show and on each return, for example from TimeValues. The save button is
     * tinted with the current theme colour, and the remind-in list is reloaded before setDateTime
     * reads a label by index, so edited values show up at once.
     */
    @Override
    protected void onResume() {

        save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));

        populateRemindInValues();
        setDateTime();

        super.onResume();

    }

    /**
     * Closes the recurrence picker when the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (rpd != null) {
            rpd.dismiss();
        }

    }

    /**
     * Dismisses whichever alert or speech-results dialog is still open before the activity stops.
     */
    @Override
    protected void onStop() {

        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }

        if ((match_text_dialog != null) && (match_text_dialog.isShowing())) {
            match_text_dialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the toolbar menu; returning true makes it visible.
        getMenuInflater().inflate(R.menu.menu_create_call_reminder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        int id = item.getItemId();

        switch (id) {
            // The toolbar up arrow closes the screen the same way as the back key.
            case android.R.id.home:
                finishFancy();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;

        }
        return returnValue;
    }


    //Saves the form state so it can be restored in onCreate
    @Override
    protected void onSaveInstanceState(Bundle outState) {


        // The photo key is written only when a photo is set; onCreate restores the photo only if
        // the key is present.
        if (photoUri != null) {
            outState.putString("photo_uri", photoUri.toString());
        }

        outState.putString("contact_id", contactId);
        outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
        outState.putString("repeat_string", repeatString);
        outState.putString("rrule", rrule);
        outState.putString("ringtone", ringtone);
        outState.putInt("quick_time_selection", quickTimeSelection);
        // The mode is saved from the container's current visibility, because the radio buttons can
        // change it after onCreate.
        outState.putBoolean("quickTimeIsVisible", (quickTimeContainer.getVisibility() == View.VISIBLE));

        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the contact section. With a contact id, photoUri ends up as the contact's content URI,
     * the same form the call-log branch stores, and Picasso loads it. Without one, only the
     * placeholder is shown. Name and number are written with the cursor placed at the end of each.
     */
    private void loadContactPhoto(String contactId, String name, String number) {

        if (contactId != null) {
            photoUri = getPhotoUri(Long.valueOf(contactId));

            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            photoUri = person;
            Picasso.with(this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
        } else {
            contactPhoto.setImageResource(R.drawable.placeholder_gray);
        }

        contactPhoto.setVisibility(View.VISIBLE);

        if (name != null) {
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }

        if (number != null) {
            numberInput.setText(number);
            numberInput.setSelection(number.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results that carry data are handled; super.onActivityResult runs for
        // every result.
        if ((resultCode == RESULT_OK) && (data != null)) {

            switch (requestCode) {
                case CONTACT_PICKER:
                    if (data != null) {
                        Uri uri = data.getData();

                        // Reads the picked phone row. A custom label is preferred; when the label
                        // is null, the numeric type is mapped to a localised name by getPhoneType.
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();

                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                        int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                        phoneLabel = cursor.getString(labelIndex);
                        if (phoneLabel == null) {
                            phoneLabel = getPhoneType(cursor.getInt(typeIndex));
                        }
                        String phoneNo = cursor.getString(phoneIndex);
                        String name = cursor.getString(nameIndex);
                        contactId = cursor.getString(idIndex);

                        loadContactPhoto(contactId, name, phoneNo);
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    break;
                case RINGTONE_PICKER:
                    if (data != null) {

                        // Stores the picked sound's URI as a string, the form later saved in the
                        // ringtone column, then refreshes its title.
                        ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
                        setRingtoneText();

                    }
                    break;

                case CALL_LOG_PICKER:
                    if (data != null) {
                        nameInput.setText(data.getStringExtra("contact_name"));
                        numberInput.setText(data.getStringExtra("contact_number"));
                        // The call log returns only a name and a number, so the contact id is
                        // found from the name. With no match, the contact and photo are cleared
                        // and the photo view is hidden, so an earlier contact's picture does not
                        // remain.
                        String mContactId = Utils.getContactIdFromName(this, data.getStringExtra("contact_name"));

                        if (mContactId != null) {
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

                    // Each recognizer result gets an uppercase first letter, so "call mom" shows
                    // as "Call mom", and the user picks one from a list dialog.
                    matches = new ArrayList<>();

                    match_text_dialog = new Dialog(CreateCallReminder.this);
                    match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                    match_text_dialog.setTitle(getString(R.string.select_matching_text));
                    textlist = (ListView) match_text_dialog.findViewById(R.id.list);

                    matches_text = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    for (int x = 0; x < matches_text.size(); x++) {
                        String tempMatch = Character.toUpperCase(matches_text.get(x).charAt(0)) + matches_text.get(x).substring(1);
                        matches.add(tempMatch);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.voice_input_list_item, matches);
                    textlist.setAdapter(adapter);

                    textlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The chosen text is added after any existing note with a space, or
                            // becomes the note if it is empty. The cursor then moves to the end.
                            if (noteInput.getText().length() > 0) {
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


    public Uri getPhotoUri(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }


    /**
     * Maps a Phone TYPE constant to a localised label. Unlisted types, including custom ones, fall
     * back to the "other" label.
     */
    private String getPhoneType(int typeNum) {

        String typeString;

        switch (typeNum) {

            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                typeString = getString(R.string.car);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                typeString = getString(R.string.home_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                typeString = getString(R.string.work_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                typeString = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                typeString = getString(R.string.other);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                typeString = getString(R.string.pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                typeString = getString(R.string.radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                typeString = getString(R.string.mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                typeString = getString(R.string.company);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                typeString = getString(R.string.mms);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                typeString = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                typeString = getString(R.string.assistant);
                break;
            default:
                typeString = getString(R.string.other);
                break;

        }

        return typeString;

    }

    /**
     * Sets only the year, month and day, so the hour and minute already in reminderCal stay. When
     * the show_time_picker_after_date_picker preference is true (default), the time picker then
     * opens on those values.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear,
                          int dayOfMonth) {
        reminderCal.set(Calendar.YEAR, year);
        reminderCal.set(Calendar.MONTH, monthOfYear);
        reminderCal.set(Calendar.DATE, dayOfMonth);
        setDateTime();

        //Display time picker after date picker selection

        if (myApp.getBoolean("show_time_picker_after_date_picker", true)) {
            RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(
                    this, reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this));
            timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
        }

    }

    /**
     * A null rule means no repeat: the label goes back to the no-repeat text and rrule stays null.
     * Otherwise the rule is parsed, anchored to reminderCal's date and turned into a readable
     * label.
     */
    @Override
    public void onRecurrenceSet(String rule) {
        rrule = rule;

        if (rrule != null) {

            mEventRecurrence.parse(rrule);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reminderCal.getTimeInMillis());

            Time startDate = new Time(TimeZone.getDefault().getID());
            // Time.set takes day, month, year in that order; normalize(true) recomputes the fields
            // ignoring the DST flag.
            startDate.set(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            startDate.normalize(true);

            mEventRecurrence.setStartDate(startDate);

            String until = mEventRecurrence.until;
            if (until != null) {

                Time t = new Time();
                t.parse(mEventRecurrence.until);
                long endTime = t.toMillis(false);
                System.out.println(DateUtils.formatDateTime(this, endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

            }

            String[] entries = rrule.split(";");
            for (int x = 0; x < entries.length; x++) {
                System.out.println("Entry = " + entries[x]);
                if (entries[x].startsWith("UNTIL=")) {
                    Time mTime = new Time();
                    mTime.parse(entries[x].substring(6));
                    mTime.toMillis(false);
                }

            }


            Resources r = getResources();
            // Only a non-empty rule replaces the label; an empty string keeps the previous text.
            if (!TextUtils.isEmpty(rrule)) {
                repeatString = EventRecurrenceFormatter.getRepeatString(this, r, mEventRecurrence, true);
                setRepeatText();
            }

        } else {
            repeatString = getString(R.string.no_repeat);
            setRepeatText();
            rrule = null;
        }

        //Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard that the picker dialog may have left open.
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

    }

    /**
     * Scans the list in order and returns true at the first equalsIgnoreCase match, or false when
     * none match or the list is empty.
     */
    public boolean containsCaseInsensitive(String strToCompare, List<String> list) {
        for (String str : list) {
            if (str.equalsIgnoreCase(strToCompare))
                return true;
        }
        return false;
    }


    @Override
    public void onTimeSet(RadialTimePickerDialogFragment radialTimePickerDialog, int hourOfDay, int minute) {
        // Only hour and minute change. Seconds stay as set when reminderCal was created, or as
        // restored.
        reminderCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        reminderCal.set(Calendar.MINUTE, minute);
        setDateTime();
    }


    /**
     * Inner receiver for the language-details broadcast; it writes languagePref on the enclosing
     * activity.
     */
    class LanguageDetailsChecker extends BroadcastReceiver {

        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) gives an empty bundle instead of null when the responder added
            // none, so containsKey is always safe to call.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePref =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
        }
    }


}
