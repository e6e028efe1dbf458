/*
 * An Android screen that edits one stored call note, found by the "row_id" extra, through the
 * app's content provider. On first creation it fills the fields from that row; on recreation it
 * restores only contact id, count, photo uri and reminder time from the saved bundle. The contact
 * can come from the recipient autocomplete, the system contact picker or the CreateFromCallLog
 * screen, and the note text can be dictated with speech recognition. Each of these sets the shared
 * contactId and photoUri fields that both writers read. Save updates the row as reminder type 5
 * and records the note as a suggestion; the convert menu item runs a date picker, then a time
 * picker, then rewrites the row as type 1 or 2 and schedules an alarm.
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
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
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
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.ixlavan.callreminder.drawable.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements both picker listeners so the convert flow returns here twice: onDateSet fires first
 * and opens the time picker, whose onTimeSet then writes the row.
 */
public class EditCallNote extends BaseActivity implements CalendarDatePickerDialogFragment.OnDateSetListener, RadialTimePickerDialogFragment.OnTimeSetListener {

    ListView textlist;
    Dialog match_text_dialog;
    EditText titleText, numberInput;
    /**
     * Capitalized copies of matches_text, the raw recognizer results, in the same order, so a list
     * position indexes both.
     */
    ArrayList<String> matches;
    ArrayList<String> matches_text;

    Toolbar toolbar;
    TextView optionsHeader;
    AlertDialog alertDialog;

    ImageView contactPicker, callLogPicker, microphone;
    RecipientEditTextView nameInput;
    AutoCompleteTextView noteInput;
    CheckBox showOnCallScreen;

    FloatingActionButton save;

    RoundImageView contactPhoto;

    /**
     * Request codes that onActivityResult switches on to tell the three launched activities apart.
     */
    private final int CONTACT_PICKER = 100;
    private final int CALL_LOG_PICKER = 103;
    private final int RESULT_SPEECH = 104;

    /**
     * The _id of the edited row, used as the only where argument in the initial query and in both
     * update paths.
     */
    String rowId;

    /**
     * Read from the row and written back unchanged by the convert flow, which also passes it to
     * setReminderAlarm; it survives recreation through the saved bundle.
     */
    int count;

    /**
     * contactId and photoUri are overwritten by whichever picker ran last and are read by both
     * addToDatabase and onTimeSet.
     */
    String contactId = null;
    String phoneLabel = null;
    Uri photoUri = null;

    ContentValues remindersData;

    /**
     * Starts at the current time and is carried across recreation through onSaveInstanceState.
     */
    Calendar reminderCal;

    /**
     * switchToType and convertCal hold the chosen type and the chosen moment between convertType,
     * onDateSet and onTimeSet.
     */
    private int switchToType;

    Calendar convertCal;

    String[] noteSuggestions;

    /**
     * Set by LanguageDetailsChecker when the language-details broadcast returns. A microphone tap
     * sends that broadcast and starts recognition in the same click handler, and the receiver only
     * runs after the handler returns, so a tap uses the value left by an earlier tap, or none on
     * the first.
     */
    String languagePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-in entrance; finishFancy uses the matching slide-out on exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

        setContentView(R.layout.activity_create_call_note);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The id of the row to edit, passed in by the launching activity.
        rowId = getIntent().getStringExtra("row_id");

        contactPicker = (ImageView) findViewById(R.id.contactPicker);
        callLogPicker = (ImageView) findViewById(R.id.callLogPicker);
        microphone = (ImageView) findViewById(R.id.microphone);
        nameInput = (RecipientEditTextView) findViewById(R.id.nameEntry);
        numberInput = (EditText) findViewById(R.id.numberEntry);
        noteInput = (AutoCompleteTextView) findViewById(R.id.noteEntry);

        contactPhoto = (RoundImageView) findViewById(R.id.contactPhoto);
        titleText = (EditText) findViewById(R.id.title);
        showOnCallScreen = (CheckBox) findViewById(R.id.showOnCallScreen);


        save = (FloatingActionButton) findViewById(R.id.fabBtn);

        // The comma tokenizer lets the recipient field split entries, and the adapter suggests
        // contacts by phone number.
        nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        nameInput.setAdapter(new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE,
                this) {

        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Suggestions read as "Name <number>". For "Ann Lee <555 0100>", the number
                // becomes "555 0100" and the name becomes "Ann Lee " with a trailing space, which
                // is trimmed when saved.
                String mContact = parent.getItemAtPosition(position).toString();
                String number = mContact;
                number = number.substring(number.indexOf("<") + 1);
                number = number.substring(0, number.indexOf(">"));
                numberInput.setText(number);
                String getName[] = mContact.split("<");
                nameInput.setText(getName[0]);

                //Set up Contact Photo
                contactId = Utils.getContactId(EditCallNote.this, number);
                photoUri = Utils.getLookUpUri(EditCallNote.this, number);

                Picasso.with(EditCallNote.this).load(photoUri)
                        .placeholder(R.drawable.placeholder_gray)
                        .into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);


                // The keyboard is hidden once a suggestion is picked so the photo and remaining
                // fields are visible.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

            }
        });

        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before the contact picker opens.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                // Picking from Phone.CONTENT_URI returns a phone data row. That is why NUMBER,
                // TYPE, LABEL and CONTACT_ID can be read from the result in onActivityResult.
                final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

                startActivityForResult(contactPickerIntent, CONTACT_PICKER);
            }
        });

        callLogPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreateFromCallLog is expected to return "contact_name" and "contact_number"
                // extras, which onActivityResult reads.
                startActivityForResult(new Intent(EditCallNote.this, CreateFromCallLog.class), CALL_LOG_PICKER);
            }
        });


        microphone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An ordered broadcast asks the recognizer for language details; its result bundle
                // reaches LanguageDetailsChecker, which may set languagePref.
                Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);

                final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Free-form model, since notes are arbitrary text rather than search queries.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                if (languagePref != null) {
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
                }
                // Devices with no recognizer activity end up in the catch and get a toast instead
                // of a crash.
                try {
                    startActivityForResult(intent, RESULT_SPEECH);
                } catch (ActivityNotFoundException a) {
                    Toast t = Toast.makeText(getApplicationContext(), "Oops! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
                    t.show();
                }


            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Name, number and note must all be non-empty; otherwise a dialog explains the
                // requirement and nothing is written.
                if (!nameInput.getText().toString().isEmpty() && !numberInput.getText().toString().isEmpty()
                        && !noteInput.getText().toString().isEmpty()) {

                    // The row update, suggestion insert and finish run on the main thread 100 ms
                    // after the tap.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            addToDatabase();

                            if (noteInput.getText().length() > 0) {
                                // Apostrophes are removed before the note is stored as a
                                // suggestion.
                                addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));
                            }

                            finishFancy();
                        }

                    }, 100);

                } else {
                    // Kept in alertDialog so onStop can dismiss it if it is still showing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditCallNote.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_number_message_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });

        // Defaults to now; the restore branch below replaces this with the saved time.
        reminderCal = Calendar.getInstance();

        // On recreation only contact id, count, photo uri and reminder time come from the bundle. The
        // database is not queried again, so edits to the text fields are not overwritten by stored
        // values.
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("contact_id");
            count = savedInstanceState.getInt("count");
            if (savedInstanceState.getString("photo_uri") != null) {
                photoUri = Uri.parse(savedInstanceState.getString("photo_uri"));
                Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
            }
            //Restore reminder_cal
            reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));
        } else{

            // Only these columns are read; reminder_time is fetched but not used below.
            String[] projection = new String[] {
                    "_id",
                    "contact_id",
                    "contact_name",
                    "contact_number",
                    "reminder_time",
                    "photo_uri",
                    "note",
                    "show_on_call_screen",
                    "count"
            };

            String where =  "_id=?";
            String[] arg = { rowId };
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, where, arg, null);
            // If no row matches rowId, the fields keep their layout defaults and count stays 0.
            if (cursor.moveToFirst()) {
                String storedPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                if (storedPhotoUri != null) {
                    photoUri = Uri.parse(storedPhotoUri);
                    Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                    contactPhoto.setVisibility(View.VISIBLE);
                }

                String note = cursor.getString(cursor.getColumnIndex("note"));
                if (note != null) {
                    noteInput.setText(note);
                }

                contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                count = cursor.getInt(cursor.getColumnIndex("count"));

                // The flag is stored numerically and only the value 1 checks the box.
                if (cursor.getInt(cursor.getColumnIndex("show_on_call_screen")) == 1) {
                    showOnCallScreen.setChecked(true);
                } else {
                    showOnCallScreen.setChecked(false);
                }

                nameInput.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                // The cursor goes to the end of the name so typing appends.
                nameInput.setSelection(nameInput.getText().length());
                numberInput.setText(cursor.getString(cursor.getColumnIndex("contact_number")));

            }
            cursor.close();
        }

        setDefaultValues();
        // The save button slides in 350 ms after creation, once the entry animation is under way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateInLeft(save);
            }
        }, 350);

        noteSuggestions = getNoteSuggestions();
        // An empty suggestion table gives null here, and the note field then gets no dropdown.
        if (noteSuggestions != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, noteSuggestions);
            // Suggestions appear once two characters are typed.
            noteInput.setThreshold(2);
            noteInput.setAdapter(adapter);
        }
    }

    /**
     * For "Don't forget" this returns "Dont forget".
     */
    String removeApostrophe(String suggestion) {
        return suggestion.replaceAll("'", "");
    }

    private void animateInLeft(View view) {
        Animation animation = AnimationUtils.loadAnimation(EditCallNote.this, R.anim.right_to_left_in);
        // The animation starts before the view is made visible, so the button appears already
        // moving in.
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }

    private void setDefaultValues() {
    }

    /**
     * Returns null when the suggestion table is empty, in which case onCreate attaches no
     * adapter.
     */
    private String[] getNoteSuggestions() {
        String[] suggestions = null;
        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            // The array is sized to the row count; the loop reads the current row and then
            // advances, so each row fills one slot in cursor order.
            suggestions = new String[cursor.getCount()];
            for (int x = 0; x < cursor.getCount(); x++) {
                suggestions[x] = cursor.getString(cursor.getColumnIndex("note_suggestion"));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return suggestions;
    }


    /**
     * Inserts the note only when no stored suggestion contains it as a substring, using LIKE
     * '%note%'. With "call back tomorrow" stored, the note "call back" matches and nothing is
     * added, while "call back tomorrow please" matches nothing and is inserted.
     */
    void addNoteSuggestionToDatabase(String note) {

        String[] projection = new String[]{
                "note_suggestion"
        };

        String selection = "note_suggestion LIKE ?";
        String[] selectionArgs = { "%" + note + "%" };

        Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("note_suggestion", note);
            getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Every exit path (save, back key, up button, convert) goes through here so the slide-down
     * exit is always used.
     */
    void finishFancy() {
        finish();
        // The transition is set right after finish() so the exit uses the slide-down animation
        // paired with the slide-in of onCreate.
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);

    }

    /**
     * Updates the existing row in place and leaves reminder_time and count untouched. A missing
     * photo is stored as an empty string rather than null.
     */
    private void addToDatabase() {

        String mUri = "";
        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        remindersData = new ContentValues();
        remindersData.put("active", 1);
        remindersData.put("contact_id", contactId);
        remindersData.put("contact_number", numberInput.getText().toString().trim());
        remindersData.put("contact_name", nameInput.getText().toString().trim());
        // Type 5 is written on every save, whatever type the row had before.
        remindersData.put("reminder_type", 5);
        remindersData.put("note", noteInput.getText().toString().trim());
        remindersData.put("photo_uri", mUri);
        // The checkbox value goes in as a boolean and is read back in onCreate by comparing it to 1.
        remindersData.put("show_on_call_screen", showOnCallScreen.isChecked());


        String where =  "_id=?";
        String[] arg = { rowId };
        // Only the row whose _id equals rowId is changed.
        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, where, arg);


    }


    /**
     * The back key first runs finishFancy, then the event still goes on to the superclass handler.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                finishFancy();
                break;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * On Create Options Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_call_note, menu);
        return true;
    }

    /**
     * Action Bar overflow item settings
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finishFancy();
                ret = true;
                break;
            // Item 0 converts to type 1 and item 1 to type 2, but only when myApp.isPro() is true;
            // otherwise the dialog just closes.
            case R.id.action_convert:

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.convert));
                builder.setItems(getResources().getStringArray(R.array.convertCallNote), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the convert dialog itself, because the field is assigned when it is shown
                        // before any item can be tapped. Showing another dialog in between would
                        // change what gets dismissed here.
                        alertDialog.dismiss();

                        switch (which) {
                            case 0:
                                if (myApp.isPro()) {
                                    convertType(1);
                                }
                                break;
                            case 1:
                                if (myApp.isPro()) {
                                    convertType(2);
                                }
                                break;
                        }

                    }
                });
                // The field now points at this dialog, which the item listener above dismisses.
                alertDialog = builder.create();
                alertDialog.show();


                ret = true;
                break;

            default:
                ret =  super.onOptionsItemSelected(item);
        }

        return ret;
    }

    //Save variables before activity is recreated.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The photo uri is saved only when set, matching the null check on restore in onCreate.
        if (photoUri != null) {
            outState.putString("photo_uri", photoUri.toString());
        }
        outState.putString("contact_id", contactId);
        outState.putInt("count", count);
        // reminderCal is restored from this value in onCreate.
        outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // The tint is reapplied on every resume, so a theme color changed elsewhere shows when the
        // user returns.
        save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Open dialogs are dismissed when the screen stops, so neither is left attached after the
        // activity goes away.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        if (match_text_dialog != null) {
            if (match_text_dialog.isShowing()) {
                match_text_dialog.dismiss();
            }
        }
        super.onStop();
    }

    /**
     * Fills the photo, name and number from a picked contact. A null contactId shows the
     * placeholder but still makes the photo visible. Picasso loads the contact URI built from
     * contactId, and that same URI is what addToDatabase later stores as photo_uri. The name and
     * number are set only when non-null, each with the cursor at its end.
     */
    private void loadContactPhoto(String contactId, String name, String number){
        if (contactId != null){
            this.photoUri = getPhotoUri(Long.valueOf(contactId));
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
        } else{
            contactPhoto.setImageResource(R.drawable.placeholder_gray);
        }
        contactPhoto.setVisibility(View.VISIBLE);

        if (name != null){
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }

        if (number != null){
            numberInput.setText(number);
            numberInput.setSelection(number.length());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing intent changes nothing, for all three request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case CONTACT_PICKER:
                    //the selected contact
                    if (data != null) {
                        Uri result = data.getData();
                        // The returned URI points at one phone data row, so a single moveToFirst
                        // gives every column read below.
                        Cursor c = getContentResolver().query(result, null, null, null, null);
                        c.moveToFirst();
                        int colNumber = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int colName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        int colType = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                        int colLabel = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                        int colId = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                        // A custom label wins; without one, the numeric type is turned into a
                        // name, so TYPE_MOBILE gives R.string.mobile.
                        this.phoneLabel = c.getString(colLabel);
                        if (this.phoneLabel == null) {
                            int phoneType = c.getInt(colType);
                            this.phoneLabel = getPhoneType(phoneType);
                        }
                        //Update contactName
                        String phoneNo = c.getString(colNumber);
                        String name = c.getString(colName);
                        contactId = c.getString(colId);

                        loadContactPhoto(contactId, name, phoneNo);

                        if (c != null) {
                            c.close();
                        }
                    }
                    break;
                // The contact is matched by name, not number. On a match the photo comes from that
                // contact's URI; otherwise contactId and photoUri are cleared and the photo is
                // hidden, so no stale contact from an earlier pick remains.
                case CALL_LOG_PICKER:
                    if (data != null) {
                        nameInput.setText(data.getStringExtra("contact_name"));
                        numberInput.setText(data.getStringExtra("contact_number"));

                        String mContactId = Utils.getContactIdFromName(this, data.getStringExtra("contact_name"));
                        if (mContactId != null) {
                            contactId = mContactId;
                            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                            Picasso.with(EditCallNote.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                            contactPhoto.setVisibility(View.VISIBLE);
                        } else {
                            contactId = null;
                            photoUri = null;
                            contactPhoto.setVisibility(View.GONE);
                        }
                    }
                    break;
                case RESULT_SPEECH:
                    // A new list and dialog are built for each recognition result; the field keeps
                    // the last dialog so onStop can dismiss it.
                    matches = new ArrayList<>();

                    match_text_dialog = new Dialog(this);
                    match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                    match_text_dialog.setTitle(getString(R.string.select_matching_text));
                    textlist = (ListView)match_text_dialog.findViewById(R.id.list);
                    matches_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    for (int x = 0; x < matches_text.size(); x++) {
                        // Each candidate gets its first character uppercased, so "call mom"
                        // becomes "Call mom".
                        String tempMatch = Character.toUpperCase(matches_text.get(x).charAt(0)) + matches_text.get(x).substring(1);
                        matches.add(tempMatch);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.voice_input_list_item, matches);

                    textlist.setAdapter(adapter);
                    textlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            // A chosen phrase is appended after a space when the note already has
                            // text: "Ask about" plus "Invoice" gives "Ask about Invoice".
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

    /**
     * Builds the contact's photo subdirectory URI. For contact id 42 this is Contacts.CONTENT_URI
     * plus "/42/photo".
     */
    public Uri getPhotoUri(long contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Looks the number up through PhoneLookup and returns the first match's _ID. It returns null
     * for a null or empty number, no match, a null cursor or a missing _ID column.
     */
    public String getContactId(String number) {
        String id = null;

        if (number != null) {
            if (!number.isEmpty()) {
                // Uri.encode keeps characters such as '+' or '#' in the number from breaking the
                // path segment.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                String projection[] = { ContactsContract.Contacts.DISPLAY_NAME,  ContactsContract.Contacts._ID };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        try {
                            id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                }
            }
        }

        return id;
    }

    /**
     * Turns a Phone.TYPE constant into a localized label; TYPE_OTHER and any unlisted type,
     * including TYPE_CUSTOM, give R.string.other.
     */
    private String getPhoneType(int type){
        String phoneType;
        switch(type){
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
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                phoneType = getString(R.string.mms);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                phoneType = getString(R.string.other);
                break;
            default:
                phoneType = getString(R.string.other);
                break;
        }
        return phoneType;
    }

    /**
     * Records the target type and opens the date picker seeded 15 minutes ahead. Started at 23:50,
     * the picker opens on the next day, and the time picker later opens at 00:05.
     */
    private void convertType(int reminderType) {

        switchToType = reminderType;

        convertCal = Calendar.getInstance();
        convertCal.add(Calendar.MINUTE, 15); //Default time will appear 15 min in the future

        CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(EditCallNote.this, convertCal.get(Calendar.YEAR), convertCal.get(Calendar.MONTH), convertCal.get(Calendar.DAY_OF_MONTH));
        // A stored "startMonday" preference makes the calendar begin weeks on Monday.
        if (myApp.getBoolean("startMonday", false)) {
            calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
        }
        calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // Only the date is replaced; hour and minute still hold the now-plus-15 default that seeds
        // the time picker below.
        convertCal.set(Calendar.YEAR, year);
        convertCal.set(Calendar.MONTH, monthOfYear);
        convertCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // The clock style follows the system 12- or 24-hour setting.
        RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(EditCallNote.this, convertCal.get(Calendar.HOUR_OF_DAY), convertCal.get(Calendar.MINUTE), DateFormat.is24HourFormat(EditCallNote.this));
        timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
    }

    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        // Only hour and minute are set, so seconds and milliseconds stay as they were when
        // convertType ran.
        convertCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        convertCal.set(Calendar.MINUTE, minute);

        String mUri = "";
        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        // No repeat rule is stored, matching the "no repeat" text saved alongside.
        String rrule = null;

        ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("reminder_type", switchToType);
        values.put("reminder_time", convertCal.getTimeInMillis());
        // sort_time and created_at both take the chosen reminder time.
        values.put("sort_time", convertCal.getTimeInMillis());
        values.put("count", count);
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("persistent_ringtone", false);
        values.put("rrule", rrule);
        values.put("repeat_text", getString(R.string.no_repeat));
        values.put("created_at", convertCal.getTimeInMillis());

        // Type 1 uses the call ringtone preference and keeps the checkbox value; type 2 uses the
        // SMS ringtone preference, never shows on the call screen and asks for confirmation before
        // sending. Both fall back to the system default ringtone.
        switch (switchToType) {
            case 1:
                values.put("ringtone", myApp.getString("ringtone_call_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                values.put("show_on_call_screen", showOnCallScreen.isChecked());
                values.put("confirm_before_sending", false);
                break;
            case 2:
                values.put("ringtone", myApp.getString("ringtone_sms_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                values.put("show_on_call_screen", false);
                values.put("confirm_before_sending", true);
                break;
        }


        String where =  "_id=?";
        String[] arg = { rowId };
        // The converted reminder replaces the note in the same row, so rowId keeps pointing at it.
        getContentResolver().update(DBProvider.CONTENT_URI, values, where, arg);

        // The alarm uses the chosen time, the row's count and the new type.
        myApp.setReminderAlarm(convertCal.getTimeInMillis(), count, switchToType);

        if (switchToType == 1) {
            // The confirmation is shown through a static call on MainActivity.
            MainActivity.showConvertSnackBar(getString(R.string.converted_to_call_reminder));
        } else {
            MainActivity.showConvertSnackBar(getString(R.string.converted_to_sms_reminder));
        }

        // The activity closes 50 ms after the update and alarm are done.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishFancy();
            }
        },50);
    }

    /**
     * Receives the result of the ordered language-details broadcast. getResultExtras(true) returns
     * an empty bundle rather than null when no extras came back, so the containsKey check is
     * enough; a preferred language, when present, is copied into the outer languagePref.
     */
    class LanguageDetailsChecker extends BroadcastReceiver {

        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = getResultExtras(true);

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
        }
    }

}
