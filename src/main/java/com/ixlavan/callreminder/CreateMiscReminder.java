package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.codetroopers.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Screen for creating a misc reminder (reminder_type 3): a note with no contact, a date and time,
 * a recurrence rule, a ringtone, an optional photo and an optional pre-alarm. Saving writes a row
 * with a new count and schedules its alarm, plus the pre-alarm when one is chosen.
 * EditMiscReminder extends this screen and overrides loadReminder, restoreState and saveReminder.
 */
public class CreateMiscReminder extends BaseActivity implements CalendarDatePickerDialogFragment.OnDateSetListener,
        RadialTimePickerDialogFragment.OnTimeSetListener, RecurrencePickerDialogFragment.OnRecurrenceSetListener {

    static final int RINGTONE_PICKER = 101;
    static final int PHOTO_PICKER = 105;
    static final String FRAG_TAG_RECUR_PICKER = "recurrencePickerDialogFragment";

    Toolbar toolbar;
    EditText noteInput;
    TextView dateText, timeText, repeatText, ringtoneText, preAlarmText, removePhoto;
    LinearLayout repeatContainer, ringtoneContainer, preAlarmContainer, photoContainer;
    ImageView photo;
    FloatingActionButton save;
    AlertDialog alertDialog;
    RecurrencePickerDialogFragment rpd;
    EventRecurrence mEventRecurrence = new EventRecurrence();

    Calendar reminderCal;
    String repeatString, rrule = null, ringtone = null;
    /** Absolute path of the photo under <ext>/<app_name>/images/misc_reminders, or null. */
    String filePath = null;
    /** Seconds before the reminder time; 0 means no pre-alarm. */
    int preAlarmTime = 0;
    int[] preAlarmValues = new int[0];
    int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        setContentView(R.layout.activity_create_misc_reminder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        repeatString = getString(R.string.no_repeat);

        noteInput = (EditText) findViewById(R.id.noteEntry);
        dateText = (TextView) findViewById(R.id.dateText);
        timeText = (TextView) findViewById(R.id.timeText);
        repeatContainer = (LinearLayout) findViewById(R.id.repeatContainer);
        repeatText = (TextView) findViewById(R.id.repeatText);
        ringtoneContainer = (LinearLayout) findViewById(R.id.ringtoneContainer);
        ringtoneText = (TextView) findViewById(R.id.ringtoneText);
        preAlarmContainer = (LinearLayout) findViewById(R.id.preAlarmContainer);
        preAlarmText = (TextView) findViewById(R.id.preAlarmText);
        photoContainer = (LinearLayout) findViewById(R.id.photoContainer);
        photo = (ImageView) findViewById(R.id.photo);
        removePhoto = (TextView) findViewById(R.id.removePhoto);
        save = (FloatingActionButton) findViewById(R.id.fabBtn);

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDatePickerDialogFragment calendarDatePickerDialog = CalendarDatePickerDialogFragment.newInstance(
                        CreateMiscReminder.this, reminderCal.get(Calendar.YEAR), reminderCal.get(Calendar.MONTH), reminderCal.get(Calendar.DATE));
                if (myApp.getBoolean("startMonday", false)) {
                    calendarDatePickerDialog.setFirstDayOfWeek(Calendar.MONDAY);
                }
                calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(
                        CreateMiscReminder.this, reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(CreateMiscReminder.this));
                timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
            }
        });

        repeatContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                Bundle b = new Bundle();
                Time t = new Time();
                t.set(reminderCal.getTimeInMillis());
                b.putLong(RecurrencePickerDialogFragment.BUNDLE_START_TIME_MILLIS, t.toMillis(false));
                b.putString(RecurrencePickerDialogFragment.BUNDLE_TIME_ZONE, t.timezone);
                b.putString(RecurrencePickerDialogFragment.BUNDLE_RRULE, rrule);

                rpd = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RECUR_PICKER);
                if (rpd != null) {
                    rpd.dismiss();
                }
                rpd = new RecurrencePickerDialogFragment();
                rpd.setArguments(b);
                rpd.setOnRecurrenceSetListener(CreateMiscReminder.this);
                rpd.show(fm, FRAG_TAG_RECUR_PICKER);
            }
        });

        ringtoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_notification_sound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                if (ringtone == null) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                startActivityForResult(intent, RINGTONE_PICKER);
            }
        });

        // The choices are "no pre-alarm" followed by the time_values rows of type 4 (seconds).
        // "Edit values" opens TimeValues on the same type; onResume reloads them on return.
        preAlarmContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] labels = new String[preAlarmValues.length + 1];
                labels[0] = getString(R.string.misc_no_pre_alarm);
                int checked = preAlarmTime > 0 ? -1 : 0;
                for (int x = 0; x < preAlarmValues.length; x++) {
                    labels[x + 1] = Utils.preAlarmTimeConversion(preAlarmValues[x]);
                    if (preAlarmValues[x] == preAlarmTime) {
                        checked = x + 1;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(CreateMiscReminder.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.pre_alarm));
                builder.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preAlarmTime = which == 0 ? 0 : preAlarmValues[which - 1];
                        setPreAlarmText();
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent edit = new Intent(CreateMiscReminder.this, TimeValues.class);
                        edit.putExtra("value_type", 4);
                        startActivity(edit);
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        photoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_PICKER);
            }
        });

        removePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePath = null;
                setPhoto();
            }
        });

        // A misc reminder needs a note; that is the only input check, as in CreateSmsReminder.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteInput.getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateMiscReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.misc_note_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }

                saveReminder();
                finishFancy();
            }
        });

        // Default time: now plus the "time_picker_advance" minutes, seconds zeroed, as in the
        // other create screens.
        reminderCal = Calendar.getInstance();
        reminderCal.set(Calendar.SECOND, 0);
        reminderCal.add(Calendar.MINUTE, Integer.valueOf(myApp.getString("time_picker_advance", "15")));

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            loadReminder();
        }

        if (ringtone == null || ringtone.isEmpty()) {
            ringtone = myApp.getString("ringtone_misc_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }

        setDateTime();
        setRepeatText();
        setRingtoneText();
        setPreAlarmText();
        setPhoto();
    }

    /**
     * Fills the fields of a new screen. A new reminder keeps the defaults; EditMiscReminder loads
     * its row here.
     */
    protected void loadReminder() {
    }

    protected void restoreState(Bundle savedInstanceState) {
        reminderCal.setTimeInMillis(savedInstanceState.getLong("reminder_cal"));
        repeatString = savedInstanceState.getString("repeat_string");
        rrule = savedInstanceState.getString("rrule");
        ringtone = savedInstanceState.getString("ringtone");
        filePath = savedInstanceState.getString("file_path");
        preAlarmTime = savedInstanceState.getInt("pre_alarm_time");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("reminder_cal", reminderCal.getTimeInMillis());
        outState.putString("repeat_string", repeatString);
        outState.putString("rrule", rrule);
        outState.putString("ringtone", ringtone);
        outState.putString("file_path", filePath);
        outState.putInt("pre_alarm_time", preAlarmTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inserts the new row under a fresh count, then arms its alarms.
     */
    protected void saveReminder() {
        count = myApp.getCount();

        ContentValues values = getValues();
        values.put("count", count);
        values.put("created_at", reminderCal.getTimeInMillis());
        getContentResolver().insert(DBProvider.CONTENT_URI, values);

        setAlarms();
    }

    /**
     * The columns that creating and editing write alike. A misc reminder has no contact, so the
     * contact columns are left out.
     */
    ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("reminder_type", 3);
        values.put("reminder_time", reminderCal.getTimeInMillis());
        values.put("sort_time", reminderCal.getTimeInMillis());
        values.put("note", noteInput.getText().toString().trim());
        values.put("ringtone", ringtone);
        values.put("persistent_ringtone", false);
        values.put("rrule", rrule);
        values.put("repeat_text", repeatString);
        values.put("show_on_call_screen", false);
        values.put("file_path", filePath == null ? "" : filePath);
        values.put("pre_alarm_time", preAlarmTime);
        return values;
    }

    /**
     * The reminder alarm, and the pre-alarm "pre_alarm_time" seconds earlier when one is set, the
     * same way BootService and MiscReminderNotificationService arm them.
     */
    void setAlarms() {
        myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 3);

        if (preAlarmTime > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reminderCal.getTimeInMillis());
            cal.add(Calendar.SECOND, -preAlarmTime);
            myApp.setPreAlarm(cal.getTimeInMillis(), count, 3);
        }
    }

    private void populatePreAlarmValues() {
        String[] projection = new String[]{"time_value", "time_value_type"};
        String selection = "time_value_type=?";
        String[] args = new String[]{String.valueOf(4)};
        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");

        if (cursor != null) {
            preAlarmValues = new int[cursor.getCount()];
            for (int x = 0; cursor.moveToNext(); x++) {
                preAlarmValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
            }
            cursor.close();
        }
    }

    /**
     * Copies the picked image into its own folder under <ext>/<app_name>/images/misc_reminders,
     * since DeletedRemindersList removes the whole folder that holds a deleted row's file_path.
     * Returns the file's absolute path, or null when the copy fails.
     */
    private String copyPhoto(Uri uri) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                getString(R.string.app_name) + "/images/misc_reminders/" + System.currentTimeMillis());
        dir.mkdirs();
        File file = new File(dir, "photo.jpg");

        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    private void setDateTime() {
        dateText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE));
        timeText.setText(DateUtils.formatDateTime(this, reminderCal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
    }

    private void setRepeatText() {
        repeatText.setText(repeatString);
    }

    private void setRingtoneText() {
        if (ringtone != null) {
            // getRingtone returns null for a sound it cannot open; the row then shows no title.
            Ringtone mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            if (mRingtone != null) {
                ringtoneText.setText(mRingtone.getTitle(this));
            }
        }
    }

    private void setPreAlarmText() {
        if (preAlarmTime > 0) {
            preAlarmText.setText(Utils.preAlarmTimeConversion(preAlarmTime));
        } else {
            preAlarmText.setText(getString(R.string.misc_no_pre_alarm));
        }
    }

    private void setPhoto() {
        if (filePath != null && !filePath.isEmpty()) {
            Picasso.with(this).load(Uri.fromFile(new File(filePath))).fit().centerCrop().into(photo);
            photo.setVisibility(View.VISIBLE);
            removePhoto.setVisibility(View.VISIBLE);
        } else {
            photo.setVisibility(View.GONE);
            removePhoto.setVisibility(View.GONE);
        }
    }

    void finishFancy() {
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    @Override
    public void onBackPressed() {
        finishFancy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishFancy();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        save.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));
        // Reloaded on every resume, so values edited in TimeValues show up on return.
        populatePreAlarmValues();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (rpd != null) {
            rpd.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case RINGTONE_PICKER:
                    Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (picked != null) {
                        ringtone = picked.toString();
                        setRingtoneText();
                    }
                    break;

                case PHOTO_PICKER:
                    if (data.getData() != null) {
                        String path = copyPhoto(data.getData());
                        if (path != null) {
                            filePath = path;
                            setPhoto();
                        } else {
                            myApp.shortToast(getString(R.string.unknown_error));
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        reminderCal.set(Calendar.YEAR, year);
        reminderCal.set(Calendar.MONTH, monthOfYear);
        reminderCal.set(Calendar.DATE, dayOfMonth);
        setDateTime();

        if (myApp.getBoolean("show_time_picker_after_date_picker", true)) {
            RadialTimePickerDialogFragment timePickerDialog = RadialTimePickerDialogFragment.newInstance(this,
                    reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this));
            timePickerDialog.show(getSupportFragmentManager(), "fragment_time_picker_name");
        }
    }

    @Override
    public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
        reminderCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        reminderCal.set(Calendar.MINUTE, minute);
        setDateTime();
    }

    @Override
    public void onRecurrenceSet(String rule) {
        if (!TextUtils.isEmpty(rule)) {
            rrule = rule;
            mEventRecurrence.parse(rrule);

            Time startDate = new Time(TimeZone.getDefault().getID());
            startDate.set(reminderCal.get(Calendar.DAY_OF_MONTH), reminderCal.get(Calendar.MONTH), reminderCal.get(Calendar.YEAR));
            startDate.normalize(true);
            mEventRecurrence.setStartDate(startDate);

            repeatString = EventRecurrenceFormatter.getRepeatString(this, getResources(), mEventRecurrence, true);
        } else {
            rrule = null;
            repeatString = getString(R.string.no_repeat);
        }
        setRepeatText();
    }
}
