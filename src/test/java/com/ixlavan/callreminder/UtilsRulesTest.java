/*
 * Calls Utils' repeat-rule helpers directly with times built from now, so the expected values move
 * with the clock: each case starts two days and an hour back, whose daily occurrences fall one,
 * two and three days later.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Repeat rules beside those FiringRulesTest covers: the alarm's time of day in
 * Utils.getNextDueDate, and Utils.skipNextDueDate, which skips the scheduled occurrence.
 */
@RunWith(AppTestRunner.class)
public class UtilsRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Now less two days and an hour, to the minute: its next daily occurrences lie ahead. */
    private static Calendar created() {
        // Example: at 14:37:25 this gives 13:37:00 two days earlier; the occurrence two days on is
        // then an hour past, so the one three days on is the first ahead.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.HOUR_OF_DAY, -1);
        time.add(Calendar.DATE, -2);
        return time;
    }

    private static long daysLater(Calendar time, int days) {
        Calendar later = (Calendar) time.clone();
        later.add(Calendar.DATE, days);
        return later.getTimeInMillis();
    }

    @Test
    public void nextDueDateTakesTheAlarmsTimeOfDay() {
        Calendar created = created();
        // The alarm is 90 s after the start, 13:38:30 in that example, and the next due date keeps
        // that time of day.
        long alarm = created.getTimeInMillis() + 90000;

        assertEquals(daysLater(created, 3) + 90000,
                Utils.getNextDueDate(context, created.getTimeInMillis(), alarm, "FREQ=DAILY"));
    }

    @Test
    public void skipNextDueDateIsTheOccurrenceAfterTheScheduledOne() {
        Calendar created = created();
        long start = created.getTimeInMillis();

        assertEquals(daysLater(created, 4), Utils.skipNextDueDate(context, start, daysLater(created, 3), "FREQ=DAILY"));
        // Skipping from the start itself gives the occurrence one day on.
        assertEquals(daysLater(created, 1), Utils.skipNextDueDate(context, start, start, "FREQ=DAILY"));
        // With COUNT=4 the occurrences are days 0 to 3, so skipping day 3 leaves none and the
        // result is 0.
        assertEquals(0, Utils.skipNextDueDate(context, start, daysLater(created, 3), "FREQ=DAILY;COUNT=4"));
    }

    @Test
    public void preAlarmTextJoinsItsUnitsWithOneBefore() {
        // The argument is in seconds: 900 is 15 minutes and 5400 an hour and 30 minutes.
        assertEquals("15 minutes before", Utils.preAlarmTimeConversion(900));
        assertEquals("1 hour 30 minutes before", Utils.preAlarmTimeConversion(5400));
    }
}
