package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** What the screen tests share: opening screens, reading rows and alarms. */
final class Screens {

    private Screens() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen the app started last, with the intent it was started with. */
    static <T extends Activity> T openStarted(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Runs what the screens post for later (their saves wait 100 ms). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A call reminder row due at time, saved through DBProvider; returns its _id. */
    static String insert(String name, long time, int count, int active) {
        ContentValues values = new ContentValues();
        values.put("active", active);
        values.put("reminder_type", 1);
        values.put("contact_name", name);
        values.put("contact_number", "5550100");
        values.put("reminder_time", time);
        values.put("sort_time", time);
        values.put("created_at", time);
        values.put("count", count);
        values.put("repeat_text", "");
        return insert(values);
    }

    static String insert(ContentValues values) {
        return app().getContentResolver().insert(DBProvider.CONTENT_URI, values).getLastPathSegment();
    }

    /** The first row that matches, or null. */
    static ContentValues row(String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(DBProvider.CONTENT_URI, null, selection, args, null);
        ContentValues row = null;
        if (cursor.moveToFirst()) {
            row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        cursor.close();
        return row;
    }

    /** Trigger time of the alarm set for (count, type) at receiver, or null when none is set. */
    static Long alarm(Class<?> receiver, int count, int type) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && intent.getIntExtra("count", -1) == count && intent.getIntExtra("type", -1) == type) {
                return alarm.triggerAtTime;
            }
        }
        return null;
    }
}
