/*
 * Helpers shared by the app-level tests: they write and read reminder rows through DBProvider's
 * content URI, find the alarms AlarmManager holds for a receiver, and build the activity or run
 * the service the app last asked for from Robolectric's record of started intents. Times are plain
 * milliseconds, and clickPreference taps SettingsActivity's preference list as a user does.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Shared steps of the settings, backup, boot, daily, calendar and upgrade tests. */
final class SystemJobs {
    static final long MINUTE = 60000L;
    static final long HOUR = 60 * MINUTE;
    /**
     * 86,400,000 ms; tests add or subtract multiples of it from System.currentTimeMillis().
     */
    static final long DAY = 24 * HOUR;

    private SystemJobs() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** A reminder row with the columns the create screens write; returns its _id. */
    static long addReminder(int active, int type, int count, long time, String rrule, ContentValues more) {
        // Every row gets the same contact name and number, so rows are told apart by count and
        // note.
        ContentValues values = new ContentValues();
        values.put("active", active);
        values.put("reminder_type", type);
        values.put("count", count);
        values.put("contact_name", "Robin Example");
        values.put("contact_number", "5550100");
        values.put("note", "Reminder " + count);
        values.put("reminder_time", time);
        values.put("sort_time", time);
        values.put("created_at", time);
        values.put("rrule", rrule);
        // With no rule the repeat text is the app's no_repeat string; otherwise it is the raw
        // rule.
        values.put("repeat_text", rrule == null ? app().getString(R.string.no_repeat) : rrule);
        values.put("pre_alarm_time", 0);
        if (more != null) {
            // Values in more are put last and so override the defaults above, such as a different
            // contact_name.
            values.putAll(more);
        }
        // The new _id is the last path segment of the URI the provider returns.
        return ContentUris.parseId(app().getContentResolver().insert(DBProvider.CONTENT_URI, values));
    }

    static String column(long rowId, String column) {
        Cursor cursor = app().getContentResolver().query(DBProvider.CONTENT_URI, new String[]{column},
                "_id=?", new String[]{String.valueOf(rowId)}, null);
        // Null both when no row has this id and when the column holds SQL NULL; exists asks for
        // _id, which a stored row always has.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    static boolean exists(long rowId) {
        return column(rowId, "_id") != null;
    }

    static List<String> notes() {
        Cursor cursor = app().getContentResolver().query(DBProvider.CONTENT_URI, new String[]{"note"}, null, null, "_id");
        List<String> notes = new ArrayList<>();
        while (cursor.moveToNext()) {
            notes.add(cursor.getString(0));
        }
        cursor.close();
        return notes;
    }

    /** The scheduled alarms that go to the given receiver. */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            // An alarm belongs to a receiver when the intent saved in its PendingIntent names that
            // receiver's class.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Alarm of the given receiver whose intent carries this type and count, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int type, int count) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(receiver)) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Missing extras read as 0, so type 0 and count 0 also match alarms whose intent lacks
            // them; the first match wins.
            if (intent.getIntExtra("type", 0) == type && intent.getIntExtra("count", 0) == count) {
                return alarm;
            }
        }
        return null;
    }

    /** Creates the activity the app asked to start last. */
    static <T extends Activity> T startNext(Class<T> activity) {
        Intent intent = shadowOf((Application) app()).getNextStartedActivity();
        // Fails the test if the last started activity is another class; the same intent, with its
        // extras, is handed to the built activity.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Runs the service the app asked to start last, as the system would, up to its stopSelf.
     * AsyncTasks (BootService's) run at once on this thread, their results on the main looper.
     */
    static <T extends Service> T runNextService(Class<T> service) {
        Intent intent = shadowOf((Application) app()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Makes each AsyncTask's background work run at once on the calling thread, so it finishes
        // inside startCommand below.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Flags 0 and start id 1, as for a first start.
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // Runs the AsyncTask results and other posts queued on the main looper before the service
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Taps the preference with this key on SettingsActivity's list. */
    static Preference clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Unlike a bare position click, this passes the row's own view and the adapter's
                // item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
