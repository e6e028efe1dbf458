/*
 * Boots the app with a mix of stored reminders and checks how BootService re-arms, moves or
 * retires each one. Rows are added through SystemJobs.addReminder, the boot broadcast is sent and
 * the main looper drained so the receiver runs, and only then is the started BootService run.
 * Results are read back from the reminder table with column and from the scheduled alarms with
 * alarm, which is keyed by the second and third numbers each row was added with.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.SystemJobs.DAY;
import static com.ixlavan.callreminder.SystemJobs.HOUR;
import static com.ixlavan.callreminder.SystemJobs.MINUTE;
import static com.ixlavan.callreminder.SystemJobs.addReminder;
import static com.ixlavan.callreminder.SystemJobs.alarm;
import static com.ixlavan.callreminder.SystemJobs.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.EventReceiver;
import com.ixlavan.callreminder.receivers.PreAlarmReceiver;
import com.ixlavan.callreminder.services.BootService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

/** The boot broadcast: BootReceiver and BootService re-arm the reminders. */
@RunWith(AppTestRunner.class)
public class BootTest {

    /**
     * Extra columns for a reminder snoozed until the given time; callers may add more columns to
     * the returned values before passing them on.
     */
    private static ContentValues snoozedTo(long time) {
        ContentValues values = new ContentValues();
        values.put("is_snoozed", true);
        values.put("snooze_time", time);
        return values;
    }

    @Test
    public void bootRearmsActiveRemindersAndMovesOrRetiresStaleOnes() {
        long now = System.currentTimeMillis();
        addReminder(1, 1, 1, now + HOUR, null, null);
        long passed = addReminder(1, 2, 2, now - HOUR, null, null);
        // Starts two days and an hour ago and repeats daily, so its next occurrence after now is
        // about now + 23 hours, inside the (now, now + DAY] bound checked below.
        long daily = addReminder(1, 1, 3, now - 2 * DAY - HOUR, "FREQ=DAILY;WKST=SU;", null);
        ContentValues snoozedWithPreAlarm = snoozedTo(now + 10 * MINUTE);
        snoozedWithPreAlarm.put("pre_alarm_time", 900);
        addReminder(1, 3, 4, now - HOUR, null, snoozedWithPreAlarm);
        long snoozePassed = addReminder(1, 1, 5, now - 2 * HOUR, null, snoozedTo(now - HOUR));
        ContentValues notice = new ContentValues();
        notice.put("snooze_time", now - 9 * DAY);
        // Added with -1 as its first number, the same value its active column is expected to hold
        // after boot.
        long birthday = addReminder(-1, 6, 6, now - 2 * DAY, null, notice);
        addReminder(1, 5, 7, now - HOUR, null, null);
        // A birthday snoozed (already moved to next year) whose snooze passed while off.
        long snoozedBirthday = addReminder(1, 6, 8, now + 300 * DAY, null, snoozedTo(now - HOUR));

        // Idling the main looper delivers the broadcast to the boot receiver; runNextService then
        // runs the service that delivery started.
        SystemJobs.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        SystemJobs.runNextService(BootService.class);

        // A future one-off reminder keeps its alarm at the stored time, while one whose time
        // passed is set inactive and gets no alarm.
        assertEquals(now + HOUR, alarm(AlarmReceiver.class, 1, 1).triggerAtTime);
        assertEquals("0", column(passed, "active"));
        assertNull(alarm(AlarmReceiver.class, 2, 2));
        long next = Long.parseLong(column(daily, "reminder_time"));
        assertTrue(next > now && next <= now + DAY);
        assertEquals(next, alarm(AlarmReceiver.class, 1, 3).triggerAtTime);
        // The snoozed reminder fires at its snooze time, not at its passed reminder time, and no
        // pre-alarm is set for it despite its pre_alarm_time.
        assertEquals(now + 10 * MINUTE, alarm(AlarmReceiver.class, 3, 4).triggerAtTime);
        assertNull(alarm(PreAlarmReceiver.class, 3, 4));
        assertEquals("0", column(snoozePassed, "active"));
        assertNull(alarm(AlarmReceiver.class, 1, 5));
        // Calendar.add moves the stale birthday by one calendar year, so the expected time follows
        // leap days rather than adding 365 days.
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTimeInMillis(now - 2 * DAY);
        nextYear.add(Calendar.YEAR, 1);
        assertEquals(String.valueOf(nextYear.getTimeInMillis()), column(birthday, "reminder_time"));
        assertEquals("-1", column(birthday, "active"));
        assertEquals(nextYear.getTimeInMillis(), alarm(AlarmReceiver.class, 6, 6).triggerAtTime);
        assertNotNull(alarm(EventReceiver.class, 6, 6));
        assertNull(alarm(AlarmReceiver.class, 5, 7));
        assertEquals("-1", column(snoozedBirthday, "active"));
        assertEquals(now + 300 * DAY, alarm(AlarmReceiver.class, 6, 8).triggerAtTime);
        // The snoozed birthday keeps its future time and its active value, and its EventReceiver
        // alarm falls seven calendar days earlier, at now + 293 days.
        Calendar advance = Calendar.getInstance();
        advance.setTimeInMillis(now + 300 * DAY);
        advance.add(Calendar.DATE, -7);
        assertEquals(advance.getTimeInMillis(), alarm(EventReceiver.class, 6, 8).triggerAtTime);
    }
}
