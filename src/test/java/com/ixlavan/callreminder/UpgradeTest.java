/*
 * Writes the app's database file as an older version left it, then lets the app open it so
 * DBAdapter migrates the "alarms" rows into reminders_table, and compares the migrated rows and
 * their alarms with what each old row implies. olderDatabase has to run before the test reads
 * anything, since it writes the file and its version directly; reminders then reads the result
 * through DBProvider.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.SystemJobs.DAY;
import static com.ixlavan.callreminder.SystemJobs.HOUR;
import static com.ixlavan.callreminder.SystemJobs.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlavan.callreminder.data.DBAdapter;
import com.ixlavan.callreminder.receivers.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A database of an older version, opened by the updated app: DBAdapter.onUpgrade. */
@RunWith(AppTestRunner.class)
public class UpgradeTest {
    /**
     * Read once, so the times written into the old rows and the expected strings agree to the
     * millisecond.
     */
    private final long now = System.currentTimeMillis();

    /**
     * The app's database file as an older version left it: the "alarms" table (version 5 added
     * original_time, ringtone and persistent), one row per {number, name, repeat, alarm, alarm_id,
     * note, photo (contact id, -2 date reminder, -5 missed call), extra_1 (1 = note)}.
     */
    private void olderDatabase(int version, Object[][] rows) {
        File file = SystemJobs.app().getDatabasePath(DBAdapter.DATABASE_NAME);
        // The databases folder may not exist yet in a fresh run.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table alarms (_id integer primary key autoincrement, number text, name text, sender text, "
                + "alarm long, alarm_id int, note text, photo text, extra_1 text, extra_2 text"
                + (version >= 5 ? ", original_time long default 0, ringtone text default null, persistent int default 0" : "") + ")");
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("number", (String) row[0]);
            values.put("name", (String) row[1]);
            values.put("sender", (String) row[2]);
            values.put("alarm", (Long) row[3]);
            values.put("alarm_id", (Integer) row[4]);
            values.put("note", (String) row[5]);
            values.put("photo", (String) row[6]);
            values.put("extra_1", (String) row[7]);
            if (version >= 5) {
                // original_time starts equal to the alarm time.
                values.put("original_time", (Long) row[3]);
            }
            db.insert("alarms", null, values);
        }
        // The stored version is below the app's own, so the app's open of this file runs
        // onUpgrade.
        db.setVersion(version);
        db.close();
    }

    /** Rows of reminders_table as "type active count note reminder_time rrule is_snoozed", by count. */
    private static List<String> reminders() {
        // Sorted by count, which after migration holds the old alarm_id.
        Cursor cursor = SystemJobs.app().getContentResolver().query(DBProvider.CONTENT_URI,
                new String[]{"reminder_type", "active", "count", "note", "reminder_time", "rrule", "is_snoozed"},
                null, null, "count");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getString(3)
                    + " " + cursor.getLong(4) + " " + cursor.getString(5) + " " + cursor.getInt(6));
        }
        cursor.close();
        return rows;
    }

    private static String weekly(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the -1: a Tuesday gives 3,
        // index 2, "TU".
        return "FREQ=WEEKLY;WKST=SU;BYDAY=" + new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[day.get(Calendar.DAY_OF_WEEK) - 1];
    }

    @Test
    public void version5RemindersAreMigratedWithTheirAlarms() {
        olderDatabase(5, new Object[][]{
                {"5550101", "Robin Example", "No Repeat", now + HOUR, 3, "Ask about the invoice", null, "0"},
                {"5550105", "Alex Sample", "No Repeat", now - 2 * DAY, 4, "Likes tea", "15", "1"},
                {"5550103", "Pat Doe", "No Repeat", now - DAY, 5, "Old one", null, "0"},
                {"5550102", "Sam Doe", "Weekly", now + 2 * DAY, 7, "Weekly check-in", "12", "0"},
                {"", "", "No Repeat", now + 3 * HOUR, 8, "Pick up parcel", "-2", "0"},
                {"5550104", "Casey Sample", "No Repeat", now + 4 * HOUR, 9, "Text back", "-5", "0"},
        });

        // Mapping by photo: null gives a call reminder, type 1; -2 a date reminder, type 3; -5 a
        // missed call, type 2; a contact id with extra_1 "1" a note, type 5. The past one-off
        // reminder becomes inactive, the past note stays active 1, only the "Weekly" row gets a
        // rule, built from its alarm's weekday, and no row is snoozed.
        List<String> expected = new ArrayList<>();
        expected.add("1 1 3 Ask about the invoice " + (now + HOUR) + " null 0");
        expected.add("5 1 4 Likes tea " + (now - 2 * DAY) + " null 0");
        expected.add("1 0 5 Old one " + (now - DAY) + " null 0");
        expected.add("1 1 7 Weekly check-in " + (now + 2 * DAY) + " " + weekly(now + 2 * DAY) + " 0");
        expected.add("3 1 8 Pick up parcel " + (now + 3 * HOUR) + " null 0");
        expected.add("2 1 9 Text back " + (now + 4 * HOUR) + " null 0");
        assertEquals(expected, reminders());
        // Reminders ahead keep alarms at their old times, found by type and count.
        assertEquals(now + HOUR, alarm(AlarmReceiver.class, 1, 3).triggerAtTime);
        assertEquals(now + 2 * DAY, alarm(AlarmReceiver.class, 1, 7).triggerAtTime);
        assertEquals(now + 3 * HOUR, alarm(AlarmReceiver.class, 3, 8).triggerAtTime);
        assertEquals(now + 4 * HOUR, alarm(AlarmReceiver.class, 2, 9).triggerAtTime);
        // Neither the note nor the past reminder gets an alarm.
        assertNull(alarm(AlarmReceiver.class, 5, 4));
        assertNull(alarm(AlarmReceiver.class, 1, 5));
        // The count preference ends as 9, the alarm_id of the last and highest row.
        assertEquals(9, SystemJobs.app().getInt("count", 0));
    }

    @Test
    public void version4RemindersKeepTheirTimeAndWeekday() {
        // A version 4 row has no original_time, yet keeps its alarm time and its weekday rule.
        olderDatabase(4, new Object[][]{
                {"5550102", "Sam Doe", "Weekly", now + 2 * DAY, 7, "Weekly check-in", "12", "0"},
        });

        List<String> expected = new ArrayList<>();
        expected.add("1 1 7 Weekly check-in " + (now + 2 * DAY) + " " + weekly(now + 2 * DAY) + " 0");
        assertEquals(expected, reminders());
        assertEquals(now + 2 * DAY, alarm(AlarmReceiver.class, 1, 7).triggerAtTime);
    }
}
