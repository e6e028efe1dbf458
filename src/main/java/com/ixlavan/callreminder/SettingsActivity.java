/*
 * Hosts the app's preference screen in a fragment and wires up each preference that needs more
 * than the XML gives: sub-screens opened through intents, three times of day stored as separate
 * hour and minute ints, and two lists whose entries are filled from queries. The fragment reads
 * and writes those ints through the MyApplication it takes in onCreate, so that field must be set
 * before any time preference is bound. The list entries are built once, when the fragment is
 * created, so calendars or remind-in values added later appear only after the fragment is created
 * again.
 */
package com.ixlavan.callreminder;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.ixlavan.callreminder.data.BackupSettings;

import java.util.Calendar;

/**
 * The preference screen (res/xml/preferences.xml) for the keys the code reads and only a user
 * sets. It also opens ColorPicker, TimeValues and BackupSettings.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow's press comes back to onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a recreation the fragment manager restores the existing fragment itself, so adding
        // one only when there is no saved state keeps a fresh fragment from replacing the restored
        // one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up just finishes this screen, returning to whichever screen started it, rather than
            // navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Read by the time preferences' click listeners and dialog callbacks long after onCreate,
         * so it has to stay set for the fragment's life.
         */
        MyApplication myApp;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the setTimePreference calls below, which read the stored times
            // through this field.
            myApp = (MyApplication) getActivity().getApplication();
            // Inflates the preferences first, because findPreference returns null for a key not in
            // this XML and the chained calls below would then throw.
            addPreferencesFromResource(R.xml.preferences);

            findPreference("theme_color_picker").setIntent(new Intent(getActivity(), ColorPicker.class));
            findPreference("backup_settings").setIntent(new Intent(getActivity(), BackupSettings.class));
            // The value_type extra tells TimeValues which set of values to edit: 1 for snooze, 2
            // for remind-in, 3 for quick and 4 for pre-alarm, following the keys they are attached
            // to.
            findPreference("time_values_snooze").setIntent(timeValues(1));
            findPreference("time_values_remind_in").setIntent(timeValues(2));
            findPreference("time_values_quick").setIntent(timeValues(3));
            findPreference("time_values_pre_alarm").setIntent(timeValues(4));

            // The defaults apply while the hour or minute key is unset: quiet hours run 22:00 to
            // 08:00, and event reminders fire at 09:00.
            setTimePreference(findPreference("quiet_hours_start"), "quiet_hours_start_hour", 22, "quiet_hours_start_minute", 0);
            setTimePreference(findPreference("quiet_hours_end"), "quiet_hours_end_hour", 8, "quiet_hours_end_minute", 0);
            setTimePreference(findPreference("event_reminder_time"), "event_reminder_hour", 9, "event_reminder_minute", 0);

            // The cast assumes the XML declares this key as a ListPreference.
            setCalendarEntries((ListPreference) findPreference("Calendar"));

            setQuickTimeEntries((ListPreference) findPreference("quick_time_default"));
        }

        private Intent timeValues(int valueType) {
            Intent intent = new Intent(getActivity(), TimeValues.class);
            intent.putExtra("value_type", valueType);
            return intent;
        }

        /**
         * The entries of quick_time_default are the remind-in values (time_value_type 2) in the
         * order the create screens list them; the stored value is the index.
         */
        private void setQuickTimeEntries(ListPreference preference) {
            // These empty arrays are kept when the query returns null or no rows, so the list gets
            // no entries rather than null ones.
            CharSequence[] entries = new CharSequence[0];
            CharSequence[] values = new CharSequence[0];
            // Rows are sorted by time_value ascending, so index x is the x-th smallest remind-in
            // value, and a stored index names the same value only while the rows and their order
            // stay the same.
            Cursor cursor = getActivity().getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI,
                    new String[]{"time_value"},
                    "time_value_type=?",
                    new String[]{String.valueOf(2)},
                    "time_value");
            if (cursor != null && cursor.moveToFirst()) {
                entries = new CharSequence[cursor.getCount()];
                values = new CharSequence[cursor.getCount()];
                for (int x = 0; x < cursor.getCount(); x++) {
                    // The entry shows the converted time, while the value is only the position:
                    // three rows give the values "0", "1" and "2".
                    entries[x] = Utils.timeConversion(cursor.getInt(cursor.getColumnIndex("time_value")));
                    values[x] = String.valueOf(x);
                    cursor.moveToNext();
                }
            }
            // The cursor is closed even when it has no rows.
            if (cursor != null) {
                cursor.close();
            }
            preference.setEntries(entries);
            preference.setEntryValues(values);
        }

        /**
         * "Calendar" holds the id of the device calendar that CreateCallReminder adds events to.
         */
        private void setCalendarEntries(ListPreference preference) {
            CharSequence[] entries = new CharSequence[0];
            CharSequence[] values = new CharSequence[0];
            // With no selection or sort, every calendar the provider returns is listed in the
            // provider's order: column 1, the display name, is shown, and column 0, the _ID, is
            // stored as a string.
            Cursor cursor = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                entries = new CharSequence[cursor.getCount()];
                values = new CharSequence[cursor.getCount()];
                for (int x = 0; x < cursor.getCount(); x++) {
                    entries[x] = cursor.getString(1);
                    values[x] = cursor.getString(0);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            preference.setEntries(entries);
            preference.setEntryValues(values);
        }

        /**
         * A time is stored as two ints, hour and minute, under the keys the readers use.
         */
        private void setTimePreference(final Preference preference, final String hourKey, final int defaultHour,
                                       final String minuteKey, final int defaultMinute) {
            // When the screen opens, the summary shows the stored time, or the default, in the
            // device's time format.
            showTime(preference, myApp.getInt(hourKey, defaultHour), myApp.getInt(minuteKey, defaultMinute));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // The dialog opens on the currently stored time and uses the 24-hour clock
                    // when the device is set to it.
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Both ints are written before the summary is redrawn; a cancelled
                            // dialog never calls onTimeSet, so nothing changes.
                            myApp.putInt(hourKey, hourOfDay);
                            myApp.putInt(minuteKey, minute);
                            showTime(preference, hourOfDay, minute);
                        }
                    },
                            myApp.getInt(hourKey, defaultHour),
                            myApp.getInt(minuteKey, defaultMinute),
                            DateFormat.is24HourFormat(getActivity())).show();
                    return true;
                }
            });
        }

        private void showTime(Preference preference, int hour, int minute) {
            // Only the hour and minute are set on today's calendar, and the time format ignores
            // the date: hour 22 with minute 0 shows as 22:00 or 10:00 PM, depending on the device
            // setting.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            preference.setSummary(DateFormat.getTimeFormat(getActivity()).format(cal.getTime()));
        }
    }
}
