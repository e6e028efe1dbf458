/*
 * Builds and saves one SMS reminder. The activity collects a recipient name and number, a message,
 * a trigger time, an optional recurrence rule, a ringtone and a confirm-before-sending flag, then
 * inserts one row through DBProvider and schedules an alarm through myApp. The trigger time lives
 * in reminderCal, which the date, time and recurrence pickers read and update through their
 * callbacks. In quick-time mode it is instead recomputed at save time as now plus a chosen offset
 * in seconds. Contact details arrive from the recipient autocomplete, the system phone picker or
 * CreateFromCallLog. Form state survives recreation through onSaveInstanceState and the restore
 * branch of onCreate, and onResume reloads the quick-time offsets before setDateTime reads them.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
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
 * Implements the three picker listener interfaces so the date, time and recurrence dialogs report
 * back to onDateSet, onTimeSet and onRecurrenceSet on this activity.
 */
public class CreateSmsReminder extends BaseActivity implements CalendarDatePickerDialogFragment.OnDateSetListener,
RadialTimePickerDialogFragment.OnTimeSetListener, RecurrencePickerDialogFragment.OnRecurrenceSetListener {

	Toolbar toolbar;

	/**
	 * Request code for the system ringtone picker, matched in onActivityResult; it must stay
	 * distinct from CONTACT_PICKER, CALL_LOG_PICKER and RESULT_SPEECH so each result reaches the
	 * right branch.
	 */
	final private int RINGTONE_PICKER = 101;
	/**
	 * DATE_TIME and QUICK_TIME are mode tokens for toggleDateTime only, never passed to
	 * startActivityForResult.
	 */
	final private int DATE_TIME = 10;
	final private int QUICK_TIME = 11;
	/**
	 * Fragment tag used to find and dismiss an already shown recurrence dialog before a new one is
	 * added under the same tag.
	 */
	final private String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";
	/**
	 * Reused by every onRecurrenceSet call, which parses the new rule into it and sets its start
	 * date before the repeat text is built from it.
	 */
	private EventRecurrence mEventRecurrence = new EventRecurrence();

        EditText numberInput;
        String[] noteSuggestions;
        final private int CONTACT_PICKER = 100;
	final private int CALL_LOG_PICKER = 103;
        final private int RESULT_SPEECH = 104;
        /**
         * Written by LanguageDetailsChecker when the ordered broadcast returns. It stays null
         * until a reply arrives, so the first speech request can go out without a language extra.
         */
        String languagePref;
        Dialog match_text_dialog;
        ListView textlist;
        /**
         * matches holds the recognizer results with the first letter uppercased and backs the
         * choice list; matches_text holds the raw results.
         */
        ArrayList<String> matches;
        ArrayList<String> matches_text;

        LinearLayout quickTimeContainer, dateTimeContainer, timeToggleContainer, repeatContainer, ringtoneContainer;
	CheckBox confirmBeforeSending;
        RadioButton quickTimeBtn, dateTimeBtn;
	ScrollView scrollView;

        /**
         * Quick-time offsets in seconds, because addToDatabase adds them with Calendar.SECOND,
         * sorted ascending by the query. remindInValueLabels is the parallel array of display
         * labels, and quickTimeSelection indexes both arrays.
         */
        int[] remindInValues;
	int quickTimeSelection;
	/**
	 * A null rrule means the reminder does not repeat; repeatString is the matching display text
	 * saved with the row.
	 */
	String contactId = null, phoneLabel = null, repeatString, rrule = null, ringtone = null;
        Uri photoUri = null;
	/**
	 * Only read in onCreate to pick the initial radio button. After that, the visibility of
	 * quickTimeContainer is what decides the time mode on save and on state save.
	 */
	boolean quickTimeIsVisible = false;
	RecipientEditTextView nameInput;
        AutoCompleteTextView noteInput;
        RoundImageView contactPhoto;
	ImageView contactPicker, callLogPicker, microphone, ringtoneInfo;
        TextView dateText, timeText, quickTime, repeatText, ringtoneText;

	/**
	 * Kept so onPause can dismiss the recurrence dialog shown by the repeat row.
	 */
	RecurrencePickerDialogFragment rpd;
        FloatingActionButton save;
	/**
	 * Absolute trigger time for date/time mode, shared by the pickers, the labels, the saved row
	 * and the alarm.
	 */
	Calendar reminderCal;
	ContentValues values;
        AlertDialog alertDialog;
	Ringtone mRingtone;
        String[] remindInValueLabels;

        /**
         * Read from myApp just before the insert and used both as the row's count column and as
         * the alarm id, so the stored reminder and its alarm carry the same number.
         */
        int count;
		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slide-up entry animation; finishFancy plays the matching slide-down on exit.
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
		setContentView(R.layout.activity_create_sms_reminder);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Default index into remindInValues; populateRemindInValues clamps it if fewer values
		// exist.
		quickTimeSelection = myApp.getInt("quick_time_default", 2);
		quickTimeIsVisible = myApp.getBoolean("show_quicktime_as_default", false);
                // Default label, replaced by restored state or by onRecurrenceSet.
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

                // Only the checked transition acts. The radio being unchecked fires with false and
                // is ignored, so each switch calls toggleDateTime exactly once.
                dateTimeBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
			toggleDateTime(DATE_TIME);
                        }
                    }
                });

                quickTimeBtn.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
			toggleDateTime(QUICK_TIME);
                        }
                        
                    }
                });

                // Opens a single-choice list of the quick-time labels with the current selection
                // highlighted.
                quickTime.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      AlertDialog.Builder builder = new AlertDialog.Builder(CreateSmsReminder.this, R.style.AppCompatAlertDialogStyle);
		      builder.setTitle(getString(R.string.reminder_in));
		      builder.setSingleChoiceItems(remindInValueLabels, quickTimeSelection, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		         // A pick updates both the label and the index. setDateTime also rewrites the date
		         // and time labels, which are unchanged because reminderCal is not touched here.
		         quickTime.setText(remindInValueLabels[which]);
		         quickTimeSelection = which;
		         setDateTime();
		         // The dialog is kept in alertDialog so this listener can close it and onStop can
		         // dismiss it if it is still showing.
		         alertDialog.dismiss();
		        }
		       });

		      builder.setNeutralButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		         // Opens TimeValues with value_type 2, the same type populateRemindInValues
		         // filters on. Edited values appear because onResume reloads the list when this
		         // activity comes back.
		         Intent edit = new Intent(CreateSmsReminder.this, TimeValues.class);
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
		      AlertDialog.Builder builder = new AlertDialog.Builder(CreateSmsReminder.this, R.style.AppCompatAlertDialogStyle);
		      builder.setTitle(getString(R.string.ringtone_info_title));
		      builder.setMessage(getString(R.string.ringtone_info));
		      // Empty listener: an AlertDialog button dismisses the dialog by itself, so nothing
		      // more is needed.
		      builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {

		        }
		       });
		      alertDialog = builder.create();
		      alertDialog.show();
		    } 
		});

                // Comma tokenizer lets the chips field hold several recipients separated by
                // commas.
                nameInput.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                // Anonymous subclass of the chips adapter that queries phone-number entries for
                // suggestions.
                nameInput.setAdapter(new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, this) {
                });
                nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });

                nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                        // The picked item's text is expected as "Name <number>". For "Ana <555
                        // 0100>" the number becomes "555 0100", and splitting at "<" gives the
                        // name "Ana " with its trailing space kept.
                        String mContact = av.getItemAtPosition(index).toString();
                        String number = mContact;
                        number = number.substring(number.indexOf("<") + 1);
                        number = number.substring(0, number.indexOf(">"));

                        numberInput.setText(number);

                        String[] getName = mContact.split("<");
                        nameInput.setText(getName[0]);

                        // Contact id and photo URI are looked up from the number, not from the
                        // suggestion row. Picasso shows a grey placeholder until the photo loads.
                        contactId = Utils.getContactId(CreateSmsReminder.this, number);
                        photoUri = Utils.getLookUpUri(CreateSmsReminder.this, number);
                        Picasso.with(CreateSmsReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                        contactPhoto.setVisibility(View.VISIBLE);

                        // Hides the keyboard once a recipient is chosen.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                    }

                });

		contactPicker.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      
		     // Hides the keyboard before leaving for the system picker.
		     InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
		      
		     // Picking from Phone.CONTENT_URI returns the URI of one phone-number row, which the
		     // CONTACT_PICKER branch of onActivityResult queries.
		     Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
		     startActivityForResult(intent, CONTACT_PICKER);

		    } 
		});

		callLogPicker.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      // CreateFromCallLog returns contact_name and contact_number extras, handled in the
		      // CALL_LOG_PICKER branch.
		      startActivityForResult(new Intent(CreateSmsReminder.this, CreateFromCallLog.class), CALL_LOG_PICKER);
		    } 
		});

                microphone.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
                        // Asks the recognizer for its language details. The reply lands in
                        // LanguageDetailsChecker after this click has already started recognition,
                        // so it only affects later requests.
                        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
                        sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);
                      
                        // Free-form model for dictated message text; results come back under
                        // RESULT_SPEECH.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                           RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        if (languagePref != null) {
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
                        }
                        // Devices with no recognizer throw ActivityNotFoundException, and a toast
                        // is shown instead.
                        try {
                            startActivityForResult(intent, RESULT_SPEECH);
                        } catch (ActivityNotFoundException a) {
                           Toast t = Toast.makeText(getApplicationContext(),
                           "Oops! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
                           t.show();
                        }

		    } 
		});

		dateText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		       
		     // Seeded from reminderCal. Calendar months are 0-based, and onDateSet receives them
		     // in the same form, so no conversion is needed either way.
		     CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(CreateSmsReminder.this,
		              reminderCal.get(Calendar.YEAR), reminderCal.get(Calendar.MONTH),
		              reminderCal.get(Calendar.DAY_OF_MONTH));

		     // Starts the week on Monday when the startMonday preference is on.
		     if (myApp.getBoolean("startMonday", false)) {
		        calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
		     }
		      
		     calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");

		    } 
		});

		timeText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		     // Seeded with reminderCal's hour and minute, using a 24-hour dial when the system
		     // time format is 24-hour.
		     RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(CreateSmsReminder.this,
		              reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
		              DateFormat.is24HourFormat(CreateSmsReminder.this));

		     timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");

		    } 
		});

		ringtoneContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		     Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		     intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));

		     // Hides the silent entry and offers the default entry.
		     intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		     intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

		     // Preselects the current choice, or the system default ringtone when none is set.
		     if(ringtone == null) {
		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		     } else {
		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
		     }

		     // TYPE_ALL lists ringtones, notification sounds and alarms together.
		     intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
		     startActivityForResult(intent, RINGTONE_PICKER);

		    } 
		});

		repeatContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      
		     FragmentManager fm = getSupportFragmentManager();
		     Bundle b = new Bundle();

		     // The picker needs the start time and time zone to build its rules. The current rrule
		     // is passed so the dialog opens on the rule already chosen.
		     Time t = new Time();
		     t.set(reminderCal.getTimeInMillis());
		     b.putLong("bundle_event_start_time", t.toMillis(false));
		     b.putString("bundle_event_time_zone", t.timezone);
		     b.putString("bundle_event_rrule", rrule);

		     // Dismisses any earlier instance under the same tag so two recurrence dialogs are
		     // never stacked.
		     rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(
		            FRAG_TAG_RECUR_PICKER);
		     if (rpd != null) {
		        rpd.dismiss();
		     }

		     rpd = new RecurrencePickerDialogFragment();
		     rpd.setArguments(b);
		     rpd.setOnRecurrenceSetListener(CreateSmsReminder.this);
		     rpd.show(fm, FRAG_TAG_RECUR_PICKER);

		    } 
		});

		save.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		     // Name, number and message are all required; otherwise a dialog explains this and
		     // nothing is saved.
		     if(!nameInput.getText().toString().isEmpty() && !numberInput.getText().toString().isEmpty() && !noteInput.getText().toString().isEmpty()) {
		        // Runs 100 ms later on the main thread. The order matters: count is read first,
		        // and addToDatabase runs before setReminderAlarm because in quick-time mode it
		        // recomputes reminderCal, which the alarm then reads.
		        new Handler().postDelayed(new Runnable() {
		         @Override
		         public void run() {
		          
		          count = myApp.getCount();
		          addToDatabase();
                          if (noteInput.getText().length() >0) {
                            // The suggestion is stored without apostrophes;
                            // addNoteSuggestionToDatabase skips it if a matching suggestion
                            // exists.
                            addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));
                          }
		          // Type 2 is the same reminder_type stored in the row, and count ties the alarm
		          // to that row.
		          myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 2);
		          finishFancy();
		         }
		        }, 100);	
		     } else {
		        AlertDialog.Builder builder = new AlertDialog.Builder(CreateSmsReminder.this, R.style.AppCompatAlertDialogStyle);
		        builder.setMessage(getString(R.string.name_number_message_required));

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

		// Default trigger time is now with seconds zeroed plus the time_picker_advance preference
		// in minutes. For example, 14:07:42 with "15" gives 14:22:00. Milliseconds are left as
		// they were.
		reminderCal = Calendar.getInstance();
		reminderCal.set(Calendar.SECOND, 0);
		reminderCal.add(Calendar.MINUTE, Integer.valueOf(myApp.getString("time_picker_advance", "15")));


		// Restored state overrides the defaults just set. The keys read here must match those
		// written in onSaveInstanceState.
		if(savedInstanceState != null) {

		 confirmBeforeSending.setChecked(savedInstanceState.getBoolean("confirm_sms"));

		 contactId = savedInstanceState.getString("contact_id");
		 if(savedInstanceState.getString("photo_uri") != null) {
		 photoUri = Uri.parse(savedInstanceState.getString("photo_uri"));
                 Picasso.with(CreateSmsReminder.this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
		 contactPhoto.setVisibility(View.VISIBLE);
		}

		 // The restored instant replaces the advance-based default entirely.
		 reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));

		 repeatString = savedInstanceState.getString("repeat_string");
		 rrule = savedInstanceState.getString("rrule");

		 ringtone = savedInstanceState.getString("ringtone");

		 quickTimeIsVisible = savedInstanceState.getBoolean("quickTimeIsVisible");
		 quickTimeSelection = savedInstanceState.getInt("quick_time_selection");

		} else if (getIntent().getStringExtra("contact_number") != null) {
		 // The caller that AfterCallWindow hands on fills the form.
		 nameInput.setText(getIntent().getStringExtra("contact_name"));
		 numberInput.setText(getIntent().getStringExtra("contact_number"));
		}

                // Checking a radio fires its listener, which calls toggleDateTime, so the
                // containers match the chosen mode from the start.
                if (quickTimeIsVisible) {
                    quickTimeBtn.setChecked(true);
                } else {
                    dateTimeBtn.setChecked(true);
                }

		// Runs after the restore branch, so a restored ringtone is kept; setDefaultValues only
		// fills the ringtone when it is empty.
		setDefaultValues();
                setRepeatText();
		setRingtoneText();

		// The save button slides in 350 ms after creation.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		     animateInLeft(save);
		    }
		}, 350);

                //Load note input suggestions from DB
                noteSuggestions = getNoteSuggestions();

                // Adding autocomplete suggestions to noteInput 
                if (noteSuggestions != null) {
                   // Creating adapter for autocomplete
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, noteSuggestions);
                   // Set the adapter
                   noteInput.setThreshold(2);
                   noteInput.setAdapter(adapter);
               }

	}

	/**
	 * Strips every single quote from the text. For example, "don't forget" becomes "dont forget".
	 */
	private String removeApostrophe(String suggestion) {
            suggestion = suggestion.replaceAll("'", "");
            return suggestion;
        }

        /**
         * Shows the soft keyboard on the recipient field unless the
         * show_keyboard_on_create_reminders preference, which defaults to on, is off.
         */
        private void showKeyboard() {
  	   boolean showKeyboard = myApp.getBoolean("show_keyboard_on_create_reminders", true);
	        if (showKeyboard) {
                   InputMethodManager inputManager =
                   (InputMethodManager)CreateSmsReminder.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                   inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                }  
	}

	/**
	 * Starts the right-to-left slide and makes the view visible in the same frame.
	 */
	private void animateInLeft(View view) {
		Animation animation = AnimationUtils.loadAnimation(CreateSmsReminder.this, R.anim.right_to_left_in);
		view.startAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the quick-time offsets of type 2, ascending by value, into the two parallel arrays.
	 * Each label comes from Utils.timeConversion of its offset.
	 */
	private void populateRemindInValues() {
		 String[] projection = new String[] {"time_value", "time_value_type"};
                 String selection = "time_value_type=?";
                 String[] args = new String[] {String.valueOf(2)};
                 Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");

		 if (cursor.moveToFirst()) {
		  remindInValueLabels = new String[cursor.getCount()];
                  remindInValues = new int[cursor.getCount()];

		  // The loop runs cursor.getCount() times, advancing the cursor once per pass after
		  // reading the row.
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
	 * Makes exactly one of the two containers visible. That visibility is the mode addToDatabase
	 * and onSaveInstanceState read later.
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

	private void setDefaultValues() {
                // Checks the confirm box when the confirm_sms preference, default on, is set.
                if (myApp.getBoolean("confirm_sms", true)) {
                    confirmBeforeSending.setChecked(true);
                }
		if(ringtone == null || ringtone.isEmpty()) {
		  // Falls back to the SMS-reminder ringtone preference, and then to the system default
		  // ringtone URI, stored as a string.
		  ringtone = myApp.getString("ringtone_sms_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		}
	}

	/**
	 * Resolves the stored URI to a ringtone and shows its title; with no ringtone the label is
	 * left as it is.
	 */
	private void setRingtoneText() {
		if (ringtone != null) {
		  mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
		  ringtoneText.setText(mRingtone.getTitle(this));
		}
	}

	/**
	 * Shows reminderCal's date and time separately and the current quick-time label. The labels
	 * array must be loaded and the index in range first, which is why onResume calls
	 * populateRemindInValues before this.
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
	 * The transition call must follow finish() so it replaces the default exit animation with the
	 * slide-down.
	 */
	private void finishFancy() {

		finish();
		overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
	}

	private void addToDatabase() {

		// The photo column gets an empty string when no contact photo was set.
		String mUri = "";
		if (photoUri != null) {
			mUri = photoUri.toString();
		}

		// Quick-time mode ignores the picked date and time. For example, an offset of 900 at
		// 14:07:42 gives 14:22:42, which overwrites reminderCal so the alarm scheduled next uses
		// it.
		if (quickTimeContainer.getVisibility() == View.VISIBLE) {
                   Calendar cal = Calendar.getInstance();
		   cal.add(Calendar.SECOND, remindInValues[quickTimeSelection]);
		   reminderCal.setTimeInMillis(cal.getTimeInMillis());
		}

		values = new ContentValues();

		// New rows start active. reminder_type 2 marks an SMS reminder, and sort_time starts equal
		// to reminder_time.
		values.put("active", 1);
		values.put("contact_id", contactId);
		values.put("contact_number", numberInput.getText().toString().trim());
		values.put("contact_name", nameInput.getText().toString().trim());
		values.put("reminder_type", 2);
		values.put("reminder_time", reminderCal.getTimeInMillis());
		values.put("sort_time", reminderCal.getTimeInMillis());
		values.put("count", count);
		values.put("note", noteInput.getText().toString().trim());
		values.put("photo_uri",  mUri);
		values.put("ringtone", ringtone);
		values.put("persistent_ringtone", false);
		values.put("rrule", rrule);
		values.put("repeat_text", repeatString);
		values.put("confirm_before_sending", confirmBeforeSending.isChecked());
		values.put("show_on_call_screen", false);
		values.put("created_at", reminderCal.getTimeInMillis());

                // One row per save; the URI the insert returns is not used.
                getContentResolver().insert(DBProvider.CONTENT_URI, values);
	}

        /**
         * Returns every stored suggestion in query order, or null when the table is empty, in
         * which case onCreate attaches no adapter.
         */
        private String[] getNoteSuggestions() {
            Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, null, null, null, null);
            String[] suggestions = null;

            if (cursor.moveToFirst()) {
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

        private void addNoteSuggestionToDatabase(String note) {
               //Check if note suggestion exists in DB and add if not
                String[] projection = new String[] {"note_suggestion"};
                String selection = "note_suggestion LIKE ?";
                // The pattern has wildcards on both sides, so any stored suggestion that contains
                // the note counts as a match. For example, with "call back tomorrow" stored, "call
                // back" is not added. Any % or _ in the note also acts as a wildcard.
                String[] selectionArgs = new String[] {"%" + note + "%"};
                Cursor cursor = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, projection, selection, selectionArgs, null);

                if(cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("note_suggestion", note);
                    getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
                }

                if (cursor != null) {
                     cursor.close();
                }
        }

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Back plays the slide-down exit and still passes the key on to the superclass.
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  finishFancy();
	  }
	  return super.onKeyDown(keyCode, event);
	 }

        @Override
	protected void onPause() {
	   // Dismisses the recurrence dialog when the activity leaves the foreground.
	   if(rpd != null) {
		rpd.dismiss();
	   }

	  super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Tints the save button with the current theme color on every resume.
		save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));
		// Reloads the offsets so values edited in TimeValues take effect, then refreshes the
		// labels that depend on them.
		populateRemindInValues();
                setDateTime();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
                // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_sms_reminder, menu);
		// Returning true shows the inflated menu.
		return true;
		}
	 
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  int id = item.getItemId();

	  boolean mReturn;
	  switch (id) {
           

	   // Respond to the action bar's Up/Home button
	   case android.R.id.home:
	   // Up/Home closes with the same slide-down exit as Back.
	   finishFancy();
	   mReturn = true;
	   break;

	   default:
	   mReturn = super.onOptionsItemSelected(item);

        }

	  return mReturn;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The photo is saved only when present; onCreate checks for null before parsing it.
		if(photoUri != null) {
		outState.putString("photo_uri", photoUri.toString());
		}

		outState.putString("contact_id", contactId);

		outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
		outState.putString("repeat_string", repeatString);
		outState.putString("rrule", rrule);
		outState.putBoolean("confirm_sms", confirmBeforeSending.isChecked());
		outState.putString("ringtone", ringtone);
		outState.putInt("quick_time_selection", quickTimeSelection);

		// The mode is saved from the container's visibility, not from the quickTimeIsVisible
		// field.
		outState.putBoolean("quickTimeIsVisible", quickTimeContainer.getVisibility() == View.VISIBLE);

		super.onSaveInstanceState(outState);
	}

	@Override
	 protected void onStop() {
	  
              // Dismisses any dialog still showing before the activity stops.
              if (alertDialog != null && alertDialog.isShowing()) {
              alertDialog.dismiss();
              }

              if (match_text_dialog != null && match_text_dialog.isShowing()) {
              match_text_dialog.dismiss();
              }

	      super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data skip every branch.
		if (resultCode == RESULT_OK && data != null) {

		 switch (requestCode) {

		  case CONTACT_PICKER:

		   if (data != null) {

		      // The picked phone row has the number, display name, type, custom label and owning
		      // contact id.
		      Uri uri = data.getData();

		      Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		      cursor.moveToFirst();

		      int phoneIndex = cursor.getColumnIndex(Phone.NUMBER);
		      int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
		      int typeIndex = cursor.getColumnIndex(Phone.TYPE);
		      int labelIndex = cursor.getColumnIndex(Phone.LABEL);
		      int idIndex = cursor.getColumnIndex(Phone.CONTACT_ID);

		      // A custom label wins; without one, the numeric phone type is mapped to a localized
		      // name.
		      phoneLabel = cursor.getString(labelIndex);
		      if (phoneLabel == null) {
		         phoneLabel = getPhoneType(cursor.getInt(typeIndex));
		      }

		      String phoneNo = cursor.getString(phoneIndex);
		      String name = cursor.getString(nameIndex);

		      contactId = cursor.getString(idIndex);
		      // The photo-directory URI is replaced two lines later by the plain contact URI,
		      // which is what Picasso loads and what is stored with the reminder.
		      photoUri = getPhotoUri(Long.valueOf(contactId));

		      Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI,
		              Long.valueOf(contactId));
		      photoUri = person;
                      Picasso.with(CreateSmsReminder.this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
		      contactPhoto.setVisibility(View.VISIBLE);

		      if(name != null) {
		        nameInput.setText(name);
		        // Puts the cursor at the end of the inserted name, as for the number below.
		        nameInput.setSelection(name.length());
		      }

		      if(phoneNo != null) {
		        numberInput.setText(phoneNo);
		        numberInput.setSelection(phoneNo.length());
		      }

		      if (cursor != null) {
		         cursor.close();
		      }
		   }

		   break;

                  case RESULT_SPEECH:
                   //Handle voice to text
                   matches = new ArrayList<String>();
                   match_text_dialog = new Dialog(CreateSmsReminder.this);
                   match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                   match_text_dialog.setTitle(getString(R.string.select_matching_text));
                   textlist = (ListView) match_text_dialog.findViewById(R.id.list);

                   //Fill the list view with the strings the recognizer thought it could have heard
                   matches_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    for (int x = 0; x < matches_text.size(); x++) {
                        // Uppercases the first letter of each result. For example, "call mom"
                        // becomes "Call mom".
                        String tempMatch = Character.toUpperCase(matches_text.get(x).charAt(0)) + matches_text.get(x).substring(1);
                        matches.add(tempMatch);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.voice_input_list_item, matches);

                   // Assign adapter to ListView
                   textlist.setAdapter(adapter);

                   // ListView item click listener
                   textlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A chosen match is appended after a space to any existing message,
                            // otherwise it becomes the message. The cursor then moves to the end
                            // and the dialog closes.
                            if(noteInput.getText().length() > 0) {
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

                 case RINGTONE_PICKER:
                   if (data != null) {
                       // Stores the picked sound as a URI string and refreshes its title.
                       ringtone = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
 		       setRingtoneText();
                   }
                 break;

                 case CALL_LOG_PICKER:
                   if (data != null) {
                    nameInput.setText(data.getStringExtra("contact_name"));
                    numberInput.setText(data.getStringExtra("contact_number"));

                    // The contact id is looked up by the returned name. When no contact matches,
                    // the id and photo are cleared and the photo view is hidden.
                    String mContactId = Utils.getContactIdFromName(this, data.getStringExtra("contact_name"));

                    if (mContactId != null) {
                    contactId = mContactId;
                    Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    Long.valueOf(contactId));
                    photoUri = person;
                    Picasso.with(CreateSmsReminder.this).load(person).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                    contactPhoto.setVisibility(View.VISIBLE);
                    } else {
                    contactId = null;
                    photoUri = null;
                    contactPhoto.setVisibility(View.GONE);
                    }
                  }
		 break;
		}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the date changes; the hour and minute already in reminderCal are kept.
	 */
	@Override
	 public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year,
	           int monthOfYear, int dayOfMonth) {
	   reminderCal.set(Calendar.YEAR, year);
	   reminderCal.set(Calendar.MONTH, monthOfYear);
	   reminderCal.set(Calendar.DATE, dayOfMonth);

	   setDateTime();

	   // By default the time picker follows straight away, seeded with the kept hour and minute.
	   if (myApp.getBoolean("show_time_picker_after_date_picker", true)) {
	      RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(this,
	              reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
	              DateFormat.is24HourFormat(this));

	      timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
	   }
	}

        @Override
	public void onRecurrenceSet(String rule) {
	 rrule = rule;

	 if (rrule != null) {
	  // The rule is parsed into the shared recurrence object, and its start date is set from the
	  // date part of reminderCal.
	  mEventRecurrence.parse(rrule);

	  Calendar cal = Calendar.getInstance();
	  cal.setTimeInMillis(reminderCal.getTimeInMillis());

	  Time startDate = new Time(TimeZone.getDefault().getID());
	  // Time.set takes the day of month, month and year in that order, matching the Calendar
	  // fields read here; normalize fixes the derived fields.
	  startDate.set(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
	  startDate.normalize(true);

	  mEventRecurrence.setStartDate(startDate);

	  String until = mEventRecurrence.until;
	        if (until != null) {

	            Time t = new Time();
	            t.parse(mEventRecurrence.until);
	            long endTime = t.toMillis(false);

	            String mUntil = DateUtils.formatDateTime(this, endTime, 
	                                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

	            System.out.println(mUntil);

	        }

	        String[] entries = rrule.split(";");

	        for (int x = 0; x < entries.length; x++) {
	            System.out.println("Entry = " + entries[x]);
	            if(entries[x].startsWith("UNTIL=")) {
	               Time mTime = new Time();
	               mTime.parse(entries[x].substring(6));
	               long mEndTime = mTime.toMillis(false);
	            }
	        }

	     Resources r = this.getResources();
	     // The human-readable repeat text comes from the parsed rule. An empty rule leaves the
	     // previous text in place.
	     if (!TextUtils.isEmpty(rrule)) {
                repeatString = EventRecurrenceFormatter.getRepeatString(this, r, mEventRecurrence, true);
                setRepeatText();
	     }


	 } else {
              // Resets both the text and the rule so a saved reminder does not repeat.
              repeatString = getString(R.string.no_repeat);
              setRepeatText();
	      rrule = null;
	 }

	 // Hides the keyboard that the dialog may have opened.
	 InputMethodManager imm = (InputMethodManager)
	 this.getSystemService(Activity.INPUT_METHOD_SERVICE);
	 imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

	}

	@Override
	public void onTimeSet(RadialTimePickerDialogFragment radialTimePickerDialog,
	         int hourOfDay, int minute) {
	  // Only the hour and minute change; the date and the zeroed seconds stay.
	  reminderCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
	  reminderCal.set(Calendar.MINUTE, minute);
	  setDateTime();
	}

	/**
	 * Returns the photo sub-directory URI under the given contact's URI.
	 */
	public Uri getPhotoUri(long contactId) {

	     Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI,
	             contactId);

	     return Uri.withAppendedPath(person, Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Looks up a number through PhoneLookup and returns the first matching contact's _ID. It
	 * returns null for a null or empty number, for no match, or when the column is missing.
	 */
	public String getContactId(String number) {
	  String id = null;

	  if(number != null && !number.isEmpty()) {
	  Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	  String[] projection = {Contacts.DISPLAY_NAME, Contacts._ID};

	  Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

	  if (cursor != null) {
	    if (cursor.moveToFirst()) {
	      try {
	      id = cursor.getString(cursor.getColumnIndexOrThrow(Contacts._ID));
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
	 * Maps the phone type constants shown to localized labels. Any other value, including custom
	 * and other types, maps to the "other" label.
	 */
	private String getPhoneType(int type) {
		String phoneType;

		switch (type) {

		 case Phone.TYPE_HOME:
		  phoneType = getString(R.string.home);
		   break;

		 case Phone.TYPE_MOBILE:
		  phoneType = getString(R.string.mobile);
		   break;

		 case Phone.TYPE_WORK:
		  phoneType = getString(R.string.work);
		   break;

		 case Phone.TYPE_FAX_WORK:
		  phoneType = getString(R.string.work_fax);
		   break;

		 case Phone.TYPE_FAX_HOME:
		  phoneType = getString(R.string.home_fax);
		   break;

		 case Phone.TYPE_PAGER:
		  phoneType = getString(R.string.pager);
		   break;

		 case Phone.TYPE_CAR:
		  phoneType = getString(R.string.car);
		   break;

		 case Phone.TYPE_COMPANY_MAIN:
		  phoneType = getString(R.string.company);
		 break;

		 case Phone.TYPE_MMS:
		  phoneType = getString(R.string.mms);
		 break;

                 case Phone.TYPE_ASSISTANT:
		  phoneType = getString(R.string.assistant);
		 break;

                 case Phone.TYPE_RADIO:
		  phoneType = getString(R.string.radio);
		 break;

		default:
		  phoneType = getString(R.string.other);
		   break;
		}

		return phoneType;
	}

        /**
         * Inner, non-static receiver, so it writes the activity's languagePref field directly.
         */
        class LanguageDetailsChecker extends BroadcastReceiver {
             private List<String> supportedLanguages;

             @Override
             public void onReceive(Context context, Intent intent) {
                // Passing true returns an empty bundle rather than null when no receiver added
                // result extras, so the key check is always safe to make.
                Bundle results = getResultExtras(true);
                    if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                    languagePref =  results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                }
             }
        }

}
