/*
 * Edits one stored SMS reminder row, chosen by the "row_id" extra, through a form holding
 * recipient name and number, note, date, time, recurrence, ringtone and a confirm-before-sending
 * checkbox. onCreate wires every view listener, then fills the shared fields (reminderCal, rrule,
 * repeatString, ringtone, count, activeStatus, snooze state) either from the saved instance bundle
 * or from the row queried through DBProvider, and then refreshes the labels. Picker results come
 * back through onActivityResult and the date, time and recurrence listener callbacks; each one
 * updates a field and redraws its label. Saving writes the fields back to the same row, stores the
 * note as a suggestion and sets an alarm keyed by count, while the convert menu rewrites the row
 * as another reminder_type and cancels that alarm. onSaveInstanceState writes the same keys that
 * onCreate reads back, so the two must change together.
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
import android.provider.BaseColumns;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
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
 * Implements the three picker listener interfaces so the date, time and recurrence dialogs can
 * call back into this activity directly, without separate listener objects.
 */
public class EditSmsReminder extends BaseActivity
    implements CalendarDatePickerDialogFragment.OnDateSetListener,
        RadialTimePickerDialogFragment.OnTimeSetListener,
        RecurrencePickerDialogFragment.OnRecurrenceSetListener {
    /**
     * Request code for the system ringtone picker. It must differ from the other request codes
     * (100, 103, 104) so that onActivityResult can route each result to its case.
     */
    private final int RINGTONE_PICKER = 101;
    /**
     * One parser reused for every rule. onRecurrenceSet parses into it, sets its start date and
     * passes it to the formatter that builds the repeat label.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();

    RecipientEditTextView nameInput;
    EditText numberInput;
    ImageView contactPicker, callLogPicker, microphone;
    RoundImageView contactPhoto;
    LinearLayout repeatContainer, ringtoneContainer;
    TextView dateText, timeText, repeatText, ringtoneText;
    CheckBox confirmBeforeSending;
    ScrollView scrollView;
    FloatingActionButton save;
    AutoCompleteTextView noteInput;
    TextView snoozeInfo;
    Toolbar toolbar;
    
    /**
     * rowId is the _id of the edited row and is the only selection argument in every query and
     * update here. A null rrule means no repeat, and repeatString is the label shown for the
     * current rule.
     */
    String rowId, repeatString, rrule;
    AlertDialog alertDialog;
    /**
     * Shared by addToDatabase and convertToCallNote, and rebuilt from scratch each time, so no key
     * carries over from an earlier write.
     */
    ContentValues values;
    /**
     * The single source of the chosen date and time. The pickers read their start values from it,
     * their callbacks write into it, and every database write and alarm call takes its
     * milliseconds.
     */
    Calendar reminderCal;
        
    final private int CONTACT_PICKER = 100;
    final private int CALL_LOG_PICKER = 103;
    final private int RESULT_SPEECH = 104;

    private static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
    RecurrencePickerDialogFragment rpd;
    /**
     * All three stay null until a contact, a phone label or a ringtone is picked or loaded.
     * setDefaultValues fills ringtone in onCreate.
     */
    String contactId = null, phoneLabel = null, ringtone = null;
    /**
     * Both are read from the row or from the saved bundle. count is the key passed to the alarm
     * and notification calls, and activeStatus decides the snooze display and whether created_at
     * is reset.
     */
    int count, activeStatus;
    Uri photoUri = null;
    Ringtone mRingtone;

    boolean isSnoozed = false;
    /**
     * Only read from the row when isSnoozed is true, so it stays 0 otherwise. It is shown only
     * while isSnoozed holds.
     */
    long snoozeMillis;

    Dialog match_text_dialog;
    /**
     * matches holds capitalised copies of matches_text at the same positions, so a tap at position
     * n in the dialog list picks matches.get(n).
     */
    ArrayList<String> matches, matches_text;
    ListView textlist;
    /**
     * Set asynchronously by LanguageDetailsChecker. It stays null until a language-details
     * broadcast returns a preference.
     */
    String languagePref;
    String[] noteSuggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the slide-up enter animation. finishFancy plays the matching slide-down on exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        setContentView(R.layout.activity_edit_sms_reminder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        rowId = intent.getStringExtra("row_id");
        // Default label for a reminder with no recurrence. It is overwritten when a stored row or
        // a saved bundle carries its own text.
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
        confirmBeforeSending = (CheckBox) findViewById(R.id.confirmBeforeSending);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        save = (FloatingActionButton) findViewById(R.id.fabBtn);
        snoozeInfo = (TextView) findViewById(R.id.snoozeInfo);

        // The comma tokenizer lets the field hold comma-separated recipients, and the adapter
        // suggests entries from phone-number data.
        nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        nameInput.setAdapter(new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE,
                this) {
                    });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Fills both the number and the name from the picked suggestion, then resolves the contact
        // id and photo from the number.
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                String mContact = listView.getItemAtPosition(position).toString();

                // entries look like "Name <number>"
                String number = mContact;
                // Takes the text between the first "<" and the following ">". For example, "Ann
                // Lee <555 1234>" first becomes "555 1234>" and then "555 1234". The entry must
                // contain both brackets.
                number = number.substring(number.indexOf("<") + 1);
                number = number.substring(0, number.indexOf(">"));

                numberInput.setText(number);

                // The name is the text before the first "<", such as "Ann Lee " with its trailing
                // space. addToDatabase trims it before storing.
                String splitStr[] = mContact.split("<");
                nameInput.setText(splitStr[0]);

                // Both lookups use the extracted number, so a number that matches no contact
                // leaves whatever these Utils calls return for a miss.
                contactId = Utils.getContactId(EditSmsReminder.this, number);
                photoUri = Utils.getLookUpUri(EditSmsReminder.this, number);

                Picasso.with(EditSmsReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);

                // Hides the soft keyboard once a suggestion is chosen, so the rest of the form can
                // be seen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });

        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                // Picks from phone data rows rather than from whole contacts, so the returned uri
                // points at one number row. The CONTACT_PICKER case of onActivityResult reads its
                // columns.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, CONTACT_PICKER);
            }
        });

        callLogPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call-log screen returns "contact_name" and "contact_number" extras, which
                // the CALL_LOG_PICKER case reads.
                startActivityForResult(new Intent(EditSmsReminder.this, CreateFromCallLog.class), CALL_LOG_PICKER);
            }
        });

        microphone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent getLangPref = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

                // The ordered broadcast answers asynchronously through LanguageDetailsChecker. The
                // recognizer below starts straight away, so it uses whatever languagePref held
                // from an earlier answer, or no language extra at all while it is still null.
                sendOrderedBroadcast(
                        getLangPref, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                if (languagePref != null)
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
                // Devices with no speech recognizer throw ActivityNotFoundException here. The
                // toast replaces the crash.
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
                // Seeds the picker with the current reminder date. Calendar.MONTH is zero-based,
                // the same form onDateSet receives back.
                CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(
                        EditSmsReminder.this, reminderCal.get(Calendar.YEAR), reminderCal.get(Calendar.MONTH), reminderCal.get(Calendar.DATE));

                // The "startMonday" preference, false by default, makes the calendar grid start on
                // Monday.
                if (myApp.getBoolean("startMonday", false))
                    calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);

                calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker with the current hour and minute, and follows the device's
                // 12/24-hour setting.
                RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(EditSmsReminder.this, reminderCal.get(Calendar.HOUR_OF_DAY),
                        reminderCal.get(Calendar.MINUTE), DateFormat.is24HourFormat(EditSmsReminder.this));

                timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
            }
        });

        ringtoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select notification sound");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                // Preselects the current ringtone in the picker, or the system default ringtone
                // uri when none is set.
                if (ringtone == null)
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));

                // Lists ringtone, notification and alarm sounds together. The silent entry is
                // hidden, so a pick always returns a uri.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(intent, RINGTONE_PICKER);
            }
        });

        repeatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                Bundle b = new Bundle();
                // Converts reminderCal into a Time in the default zone, so the picker receives
                // both the start millis and the zone id.
                Time t = new Time();
                t.set(reminderCal.getTimeInMillis());

                b.putLong(RecurrencePickerDialogFragment.BUNDLE_START_TIME_MILLIS,
                        t.toMillis(false));
                b.putString(RecurrencePickerDialogFragment.BUNDLE_TIME_ZONE,
                        t.timezone);

                // Passes the current rule so the picker opens on it. A null rrule opens it with no
                // rule set.
                b.putString(RecurrencePickerDialogFragment.BUNDLE_RRULE, rrule);

                // Dismisses any picker still attached under the same tag, so only one instance
                // shows and reports back.
                rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(
                        FRAG_TAG_RECUR_PICKER);
                if (rpd != null) {
                    rpd.dismiss();
                }
                rpd = new RecurrencePickerDialogFragment();
                rpd.setArguments(b);
                rpd.setOnRecurrenceSetListener(EditSmsReminder.this);
                rpd.show(fm, FRAG_TAG_RECUR_PICKER);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, number and note are all required. The check is on the raw text, so text
                // made only of spaces passes here but is stored trimmed.
                if (nameInput.getText().toString().isEmpty() || numberInput.getText().toString().isEmpty() || noteInput.getText().toString().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditSmsReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_number_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    // The save runs 100 ms later on the main thread. The row is updated before the
                    // alarm is set, and the activity finishes last.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            addToDatabase();

                            // The note is stored as a suggestion with every apostrophe removed.
                            if (noteInput.getText().length() > 0)
                                addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));

                            // Schedules with the reminder millis, the row's count and the value 2.
                            // The convert methods cancel the alarm with the same count and 2 pair.
                            myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 2);

                            // Clears any notification keyed by the same count, so a notice from
                            // the earlier time does not stay after the edit.
                            Utils.clearNotification(EditSmsReminder.this, count);

                            finishFancy();
                        }
                    }, 100);
                }
            }
        });

        // Defaults to 15 minutes from now. Either branch below overwrites it, and it stays at that
        // default only if no row matches rowId.
        reminderCal = Calendar.getInstance();
        reminderCal.add(Calendar.MINUTE, 15);

        // After recreation, the bundle from onSaveInstanceState restores the form fields, and the
        // database is not queried again.
        if (savedInstanceState != null) {
            confirmBeforeSending.setChecked(savedInstanceState.getBoolean("confirm_sms"));
            contactId = savedInstanceState.getString("contact_id");
            if (savedInstanceState.getString("photo_uri") != null) {
                photoUri = Uri.parse(savedInstanceState.getString("photo_uri"));

                Picasso.with(EditSmsReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
            }

            // The stored millis replace the 15-minute default. getLong returns 0 if the key is
            // missing.
            reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));
            repeatString = savedInstanceState.getString("repeat_string");
            rrule = savedInstanceState.getString("rrule");
            ringtone = savedInstanceState.getString("ringtone");
            count = savedInstanceState.getInt("count");
            activeStatus = savedInstanceState.getInt("activeStatus");

            isSnoozed = savedInstanceState.getBoolean("isSnoozed");
            // The explicit default 0 matches the value used when the reminder is not snoozed.
            snoozeMillis = savedInstanceState.getLong("snoozeMillis", 0);

        } else {
            // Pull all details from db
            String[] projection = {BaseColumns._ID, "contact_id", "contact_name", "contact_number",
                    "reminder_time", "photo_uri", "note", "repeat_text",
                    "confirm_before_sending", "rrule", "ringtone", "count",
                    "active", "snooze_time", "is_snoozed"};

            String selection = BaseColumns._ID + "=?";

            // rowId is bound as a selection argument rather than placed into the SQL text.
            String[] arg = {rowId};
            final Cursor cursor = EditSmsReminder.this.getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);
            // Only the first matching row is read. With no match, every field keeps its default
            // and the inputs stay empty.
            if (cursor.moveToFirst()) {
                String storedPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                if (storedPhotoUri != null) {
                    photoUri = Uri.parse(storedPhotoUri);
                    Picasso.with(EditSmsReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                    contactPhoto.setVisibility(View.VISIBLE);
                }

                String note = cursor.getString(cursor.getColumnIndex("note"));
                if (note != null)
                    noteInput.setText(note);

                contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                reminderCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("reminder_time")));
                repeatString = cursor.getString(cursor.getColumnIndex("repeat_text"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));

                count = cursor.getInt(cursor.getColumnIndex("count"));
                activeStatus = cursor.getInt(cursor.getColumnIndex("active"));
                // is_snoozed is stored as an integer, where 1 means snoozed. An activeStatus of 2
                // overrides it, so a row with is_snoozed 1 and active 2 shows no snooze info.
                isSnoozed = cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1;

                if (activeStatus == 2)
                    isSnoozed = false;

                // snooze_time is read only for a snoozed row. It feeds the snoozed-until text
                // built in setDateTime.
                if (isSnoozed)
                    snoozeMillis = cursor.getLong(cursor.getColumnIndex("snooze_time"));

                // Specific to sms reminders
                if (cursor.getInt(cursor.getColumnIndex("confirm_before_sending")) == 1)
                    confirmBeforeSending.setChecked(true);

                nameInput.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                // Puts the cursor at the end of the loaded name, so typing appends to it.
                nameInput.setSelection(nameInput.getText().length());
                numberInput.setText(cursor.getString(cursor.getColumnIndex("contact_number")));
            }
            if (cursor != null)
                cursor.close();
        }

        // Toggles the snooze label before setDateTime fills its text.
        if (isSnoozed) {
            snoozeInfo.setVisibility(View.VISIBLE);
        } else {
            snoozeInfo.setVisibility(View.GONE);
        }

        // setDefaultValues must run before setRingtoneText, so that the label has a uri to resolve
        // even when the row stored none.
        setDefaultValues();
        setDateTime();
        setRepeatText();
        setRingtoneText();

        // Slides the save button in 350 ms after creation, from the right.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                animateInLeft(save);
            }
        }, 350);

        // getNoteSuggestions returns null for an empty table, and then no adapter is attached.
        // Suggestions appear once two characters are typed.
        noteSuggestions = getNoteSuggestions();
        if (noteSuggestions != null) {
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>
                            (this, android.R.layout.simple_dropdown_item_1line, noteSuggestions);
            noteInput.setThreshold(2);
            noteInput.setAdapter(adapter);
        }
    }

    /**
     * Receives the result of the ordered language-details broadcast sent from the microphone
     * click.
     */
    class LanguageDetailsChecker extends BroadcastReceiver {

        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Passing true creates an empty result bundle if none was set, so containsKey cannot
            // hit null.
            Bundle results = getResultExtras(true);

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePref =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
        }
    }

    /**
     * Removes every apostrophe; for example, "don't forget" becomes "dont forget".
     */
    private String removeApostrophe(String suggestion) {
        return suggestion.replaceAll("'", "");
    }

    /**
     * Starts the animation and then makes the view visible, so it does not flash in place before
     * the slide.
     */
    private void animateInLeft(View view) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * When no ringtone is stored, it falls back to the "ringtone_sms_reminders" preference, and
     * then to the system default ringtone uri.
     */
    private void setDefaultValues() {
        if (ringtone == null || ringtone.isEmpty()) {
            ringtone = myApp.getString("ringtone_sms_reminders",
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }
    }

    /**
     * Resolves the ringtone uri to a Ringtone so that its title can be shown in the label.
     */
    private void setRingtoneText() {
        if (ringtone != null) {
            mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            ringtoneText.setText(mRingtone.getTitle(this));
        }
    }

    /**
     * Formats the date and the time separately from the same millis, using the device locale.
     */
    private void setDateTime() {
        dateText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE));
        timeText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME));

        if (isSnoozed) {
            // The snooze line shows only the time of snoozeMillis, after the snoozed_info text.
            snoozeInfo.setText(getString(R.string.snoozed_info) + " " + DateUtils.formatDateTime(this, snoozeMillis,
                    DateUtils.FORMAT_SHOW_TIME));
        }
    }

    private void setRepeatText() {
        repeatText.setText(repeatString);
    }

    /**
     * The transition is overridden after finish() so that the slide-down exit plays instead of the
     * default.
     */
    private void finishFancy() {
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Writes the form back to row rowId. It sets active to 1, clears the snooze fields and stores
     * an empty string for the photo uri when there is none. reminder_type and count are not in the
     * update, so they keep their stored values.
     */
    private void addToDatabase() {
        String mUri = "";
        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("snooze_time", 0);
        values.put("reminder_time", reminderCal.getTimeInMillis());
        values.put("sort_time", reminderCal.getTimeInMillis());
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("ringtone", ringtone);
        values.put("persistent_ringtone", false);
        values.put("rrule", rrule);
        values.put("repeat_text", repeatString);
        // Boolean values given to ContentValues are stored by SQLite as 1 or 0, which matches the
        // == 1 check in onCreate.
        values.put("confirm_before_sending", confirmBeforeSending.isChecked());
        values.put("show_on_call_screen", false);
        values.put("is_snoozed", false);

        // created_at is reset to the reminder time only when the loaded activeStatus is 0 or 2.
        // For any other status it keeps its stored value.
        if (activeStatus == 0 || activeStatus == 2)
            values.put("created_at", reminderCal.getTimeInMillis());

        String selection = BaseColumns._ID + "=?";
        String[] arg = {rowId};
        // Updates the single row whose _id equals rowId. No new row is inserted.
        getContentResolver().update(DBProvider.CONTENT_URI, values, selection, arg);
    }

    /**
     * Turns the row into reminder_type 5 dated now, with sort_time 0, an empty repeat text and
     * show_on_call_screen on. It requires name, number and note, then cancels the alarm, clears
     * the notification, shows a snackbar and finishes.
     */
    private void convertToCallNote() {
        if (nameInput.getText().toString().isEmpty() || numberInput.getText().toString().isEmpty() || noteInput.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditSmsReminder.this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(getString(R.string.name_number_message_required));
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            String mUri = "";
            if (photoUri != null) {
                mUri = photoUri.toString();
            }

            // One timestamp is used for both reminder_time and created_at, so the two values are
            // equal.
            long currentTime = System.currentTimeMillis();

            values = new ContentValues();
            values.put("active", 1);
            values.put("contact_id", contactId);
            values.put("contact_number", numberInput.getText().toString().trim());
            values.put("contact_name", nameInput.getText().toString().trim());
            values.put("reminder_time", currentTime);
            values.put("reminder_type", 5);
            values.put("sort_time", 0);
            values.put("repeat_text", "");
            values.put("count", count);
            values.put("note", noteInput.getText().toString().trim());
            values.put("photo_uri", mUri);
            values.put("show_on_call_screen", true);
            values.put("created_at", currentTime);
            values.put("auto_generated_reminder", false);
            values.put("snooze_time", 0);
            values.put("is_snoozed", false);

            String selection = BaseColumns._ID + "=?";
            String[] arg = {rowId};
            getContentResolver().update(DBProvider.CONTENT_URI, values, selection, arg);

            // Cancels with the same count and 2 pair that the save path schedules, so the old SMS
            // alarm cannot fire after the conversion.
            myApp.cancelReminderAlarm(count, 2);
            Utils.clearNotification(this, count);
            MainActivity.showConvertSnackBar(getString(R.string.converted_to_call_note));
            finishFancy();
        }
    }

    /**
     * Returns every stored suggestion in cursor order, or null when the table is empty. The loop
     * reads one row per step for getCount() rows.
     */
    private String[] getNoteSuggestions() {
        String[] names = null;
        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            names = new String[cursor.getCount()];

            for (int i = 0; i < cursor.getCount(); i++) {
                names[i] = cursor.getString(cursor.getColumnIndex("note_suggestion"));
                cursor.moveToNext();
            }
        }

        if (cursor != null)
            cursor.close();

        return names;
    }

    /**
     * Inserts the note only when no stored suggestion contains it. For example, with "call mom
     * back" stored, the note "call mom" matches '%call mom%' and is not inserted again.
     */
    private void addNoteSuggestionToDatabase(String note) {
        String[] projection = {"note_suggestion"};
        String selection = "note_suggestion LIKE ?";
        String[] selectionArgs = {"%" + note + "%"};
        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, projection, selection, selectionArgs, null);
        // A count of 0 is the only case that inserts. A new ContentValues is used, so the field of
        // the same name stays untouched.
        if (cursor.getCount() == 0) {

            ContentValues values = new ContentValues();
            values.put("note_suggestion", note);
            getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
        }

        if (cursor != null)
            cursor.close();
    }

    /**
     * Turns the row into reminder_type 1 and keeps the date, recurrence and ringtone. Only name
     * and number are required here; the note may be empty.
     */
    private void convertToCallReminder() {
        if (nameInput.getText().toString().isEmpty() || numberInput.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditSmsReminder.this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(getString(R.string.name_number_required));
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            String mUri = "";
            if (photoUri != null)
                mUri = photoUri.toString();

            // A local map, separate from the values field used by the other writers.
            ContentValues values = new ContentValues();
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
            values.put("persistent_ringtone", false);
            values.put("rrule", rrule);
            values.put("repeat_text", repeatString);
            values.put("show_on_call_screen", true);
            values.put("created_at", reminderCal.getTimeInMillis());
            values.put("confirm_before_sending", false);

            // The SMS alarm is cancelled first, then a type-1 alarm is set only if the time is
            // still ahead. For example, a 10:00 reminder converted at 10:05 is stored with active
            // 0 and no alarm.
            myApp.cancelReminderAlarm(count, 2);
            Utils.clearNotification(this, count);
            if (reminderCal.getTimeInMillis() > System.currentTimeMillis()) {
                myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 1);
                values.put("active", 1);
            } else {
                values.put("active", 0);
            }

            String selection = BaseColumns._ID + "=?";
            String[] arg = {rowId};
            // The row is updated after active is decided, so the stored active flag matches
            // whether an alarm was set.
            getContentResolver().update(DBProvider.CONTENT_URI, values, selection, arg);

            MainActivity.showConvertSnackBar(getString(R.string.converted_to_call_reminder));
            finishFancy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs finishFancy so the slide-down exit plays. The key still passes to super
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismisses the recurrence picker when the activity pauses, so it is not left showing over
        // a paused screen.
        if (rpd != null)
            rpd.dismiss();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Tints the save button with the theme color on every resume, so a theme change made
        // elsewhere shows on return.
        save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Dismisses open dialogs before the activity stops, so none stays tied to a stopped
        // window.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        if (match_text_dialog != null && match_text_dialog.isShowing())
            match_text_dialog.dismiss();

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the convert action handled below.
        getMenuInflater().inflate(R.menu.menu_edit_sms_reminder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finishFancy();
                break;

            case R.id.action_convert:
                // Offers the entries of R.array.convertSMSReminder. Index 0 converts to a call
                // reminder and index 1 to a call note.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditSmsReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.convert));
                builder.setItems(getResources().getStringArray(R.array.convertSMSReminder), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // alertDialog refers to this chooser, because it is assigned below before
                        // any item can be tapped.
                        alertDialog.dismiss();
                        switch (which) {
                            case 0: // Call Reminder
                                // Both conversions run only when isPro() is true. Otherwise the
                                // tap just closes the chooser.
                                if (myApp.isPro())
                                    convertToCallReminder();

                                break;

                            case 1: // Call Note
                                if (myApp.isPro())
                                    convertToCallNote();
                                
                                break;
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                break;
        
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }

    /**
     * The keys written here must match those read in onCreate. photo_uri is left out when there is
     * no photo, and onCreate treats a missing key as no photo.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (photoUri != null)
            outState.putString("photo_uri", photoUri.toString());

        outState.putString("contact_id", contactId);
        outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
        outState.putString("repeat_string", repeatString);
        outState.putString("rrule", rrule);
        outState.putBoolean("confirm_sms", confirmBeforeSending.isChecked());
        outState.putString("ringtone", ringtone);
        outState.putInt("count", count);
        outState.putInt("activeStatus", activeStatus);

        outState.putBoolean("isSnoozed", isSnoozed);
        outState.putLong("snoozeMillis", snoozeMillis);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only when the picker returned RESULT_OK with a data Intent.
        // Cancelled pickers change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                switch (requestCode) {
                    case CONTACT_PICKER:
                        if (data != null) {
                            Uri uri = data.getData();
                            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                            cursor.moveToFirst();

                            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            int typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                            int labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                            int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                            // A custom label takes priority. Without one, the numeric phone type
                            // is mapped to a label by getPhoneType.
                            phoneLabel = cursor.getString(labelIndex);
                            if (phoneLabel == null) {
                                int phoneType = cursor.getInt(typeIndex);
                                phoneLabel = getPhoneType(phoneType);
                            }

                            String phoneNo = cursor.getString(phoneIndex);
                            String name = cursor.getString(nameIndex);

                            contactId = cursor.getString(idIndex);
                            photoUri = getPhotoUri(Long.valueOf(contactId));
                            // photoUri ends up as the contact's Contacts uri, the same uri Picasso
                            // loads and that addToDatabase later stores.
                            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                            photoUri = person;

                            Picasso.with(EditSmsReminder.this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);

                            contactPhoto.setVisibility(View.VISIBLE);

                            // Name and number are set only when present, and the cursor goes to
                            // the end of each.
                            if (name != null) {
                                nameInput.setText(name);
                                nameInput.setSelection(name.length());
                            }
                            if (phoneNo != null) {
                                numberInput.setText(phoneNo);
                                numberInput.setSelection(phoneNo.length());
                            }

                            if (cursor != null)
                                cursor.close();
                        }
                        break;

                    case RINGTONE_PICKER:
                        if (data != null) {
                            // Stores the picked sound as a uri string, the same form the ringtone
                            // column and Uri.parse expect.
                            ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
                            setRingtoneText();
                        }
                        break;

                    case CALL_LOG_PICKER:
                        if (data != null) {
                            nameInput.setText(data.getStringExtra("contact_name"));
                            numberInput.setText(data.getStringExtra("contact_number"));
                            // The contact is found by name, not by number. When no contact
                            // matches, the id and photo are cleared and the photo view is hidden.
                            String mContactId = Utils.getContactIdFromName(this, data.getStringExtra("contact_name"));
                            if (mContactId != null) {
                                contactId = mContactId;
                                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 
                                        Long.valueOf(contactId));
                                photoUri = person;
                                
                                Picasso.with(EditSmsReminder.this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                                contactPhoto.setVisibility(View.VISIBLE);
                            } else {
                                contactId = null;
                                photoUri = null;
                                contactPhoto.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case RESULT_SPEECH:

                        // Builds a fresh dialog for each recognition result, listing every
                        // candidate phrase.
                        matches = new ArrayList<String>();
                        match_text_dialog = new Dialog(EditSmsReminder.this);
                        match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                        match_text_dialog.setTitle(getString(R.string.select_matching_text));
                        textlist = (ListView) match_text_dialog.findViewById(R.id.list);
                        matches_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        for (int j = 0; j < matches_text.size(); j++) {
                            // Upper-cases only the first character of each candidate; for example,
                            // "buy milk" becomes "Buy milk".
                            String tempMatch = Character.toUpperCase(matches_text.get(j).charAt(0)) + matches_text.get(j).substring(1);
                            matches.add(tempMatch);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditSmsReminder.this, R.layout.voice_input_list_item, matches);
                        textlist.setAdapter(adapter);

                        textlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                // A chosen phrase is appended after a space when the note already
                                // has text, or becomes the whole note when it is empty.
                                if (noteInput.getText().length() > 0) // check if the EditText already contains some text or not
                                {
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
        }
        // Every result is also passed to super, whether or not a case above handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Changes only the year, month and day, so the hour and minute already in reminderCal are
     * kept.
     */
    @Override
    public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog,
                          int year, int monthOfYear, int dayOfMonth) {
        reminderCal.set(Calendar.YEAR, year);
        reminderCal.set(Calendar.MONTH, monthOfYear);
        reminderCal.set(Calendar.DATE, dayOfMonth);

        setDateTime();

        // The "show_time_picker_after_date_picker" preference, true by default, chains the time
        // picker straight after a date is set.
        if (myApp.getBoolean("show_time_picker_after_date_picker", true)) {
            RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(EditSmsReminder.this, reminderCal.get(Calendar.HOUR_OF_DAY),
                    reminderCal.get(Calendar.MINUTE), DateFormat.is24HourFormat(EditSmsReminder.this));

            timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
        }
    }

    /**
     * A null rule resets to no repeat. Otherwise the rule is parsed, given a start date taken from
     * reminderCal and formatted into repeatString for the label.
     */
    @Override
    public void onRecurrenceSet(String rule) {
        rrule = rule;

        if (rrule != null) {
            mEventRecurrence.parse(rrule);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(reminderCal.getTimeInMillis());

            // The start date carries only the day, month and year of reminderCal, in the default
            // zone. Time.set takes them in the order monthDay, month, year.
            Time time = new Time(TimeZone.getDefault().getID());
            time.set(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
            time.normalize(true);
            mEventRecurrence.setStartDate(time);

            String until = mEventRecurrence.until;
            if (until != null) {
                Time t = new Time();
                t.parse(mEventRecurrence.until);
                long endTime = t.toMillis(false);
                System.out.println(DateUtils.formatDateTime(EditSmsReminder.this, endTime, DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE));
            }

            String entries[] = rrule.split(";");
            for (int i = 0; i < entries.length; i++) {
                System.out.println("Entry = " + entries[i]);
                if (entries[i].startsWith("UNTIL=")) {
                    Time mTime = new Time();
                    mTime.parse(entries[i].substring(6));
                    mTime.toMillis(false);
                }
            }

            Resources r = getResources();
            // A rule that is not null but empty leaves repeatString and its label unchanged, while
            // rrule is stored as the empty string.
            if (!TextUtils.isEmpty(rrule)) {
                repeatString = EventRecurrenceFormatter.getRepeatString(this, r, mEventRecurrence, true);
                setRepeatText();
            }
        } else {
            repeatString = getString(R.string.no_repeat);
            setRepeatText();
            rrule = null;
        }

        // Hides the keyboard after the picker closes, so the form is not left covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    /**
     * Changes only the hour and minute, keeping the date and the existing seconds field.
     */
    @Override
    public void onTimeSet(RadialTimePickerDialogFragment radialTimePickerDialog, int hourOfDay, int minute) {
        reminderCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        reminderCal.set(Calendar.MINUTE, minute);

        setDateTime();
    }

    public Uri getPhotoUri(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Looks up the number through PhoneLookup and returns the _ID of the first match. It returns
     * null for a null or empty number, for no match, or when the column is missing.
     */
    public String getContactId(String number) {
        String id = null;

        if (number != null && !number.isEmpty()) {

            // The number is uri-encoded, so characters such as "+" or "#" survive inside the path
            // segment.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    try {
                        id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Maps a phone TYPE constant to a localised label. Any type not listed, including custom
     * types, becomes the "other" string.
     */
    private String getPhoneType(int type) {
        String phoneType;

        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                phoneType = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                phoneType = getString(R.string.mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                phoneType = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                phoneType = getString(R.string.work_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                phoneType = getString(R.string.home_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                phoneType = getString(R.string.pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                phoneType = getString(R.string.mms);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                phoneType = getString(R.string.car);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                phoneType = getString(R.string.company);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                phoneType = getString(R.string.radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                phoneType = getString(R.string.assistant);
                break;
            default:
                phoneType = getString(R.string.other);
                break;
        }

        return phoneType;
    }
}
