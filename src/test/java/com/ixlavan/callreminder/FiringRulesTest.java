package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The repeat rules the firing services move a row by: Utils.getNextDueDate gives the first
 * occurrence after now (the alarm's time of day), or 0 when the repeats have ended.
 */
@RunWith(AppTestRunner.class)
public class FiringRulesTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();
    // Whole seconds, as the rules give them back.
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    private long next(long createdAt, String rule) {
        return Utils.getNextDueDate(context, createdAt, createdAt, rule);
    }

    /** An UNTIL value the way the recurrence picker writes it (UTC date-time). */
    private static String until(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Test
    public void nextRepeatIsTheFirstOccurrenceAfterNow() {
        long created = now - 3 * DAY - HOUR;
        assertEquals(FiringHost.daysLater(created, 4), next(created, "FREQ=DAILY"));
        assertEquals(FiringHost.daysLater(created, 7), next(created, "FREQ=WEEKLY;COUNT=3"));
        assertEquals(FiringHost.daysLater(created, 4), next(created, "FREQ=DAILY;UNTIL=" + until(now + DAY)));
    }

    @Test
    public void repeatsEndAfterTheirCountOrUntilDate() {
        long created = now - 8 * DAY;
        assertEquals(0, next(created, "FREQ=WEEKLY;COUNT=2"));
        assertEquals(0, next(created, "FREQ=DAILY;UNTIL=" + until(now - DAY)));
    }

    @Test
    public void hourlyRepeatsStepByTheirIntervalUpToTheirCount() {
        long created = now - 5 * HOUR;
        assertEquals(created + 6 * HOUR, next(created, "FREQ=HOURLY;INTERVAL=2"));
        assertEquals(created + 6 * HOUR, next(created, "FREQ=HOURLY;INTERVAL=2;COUNT=4"));
        assertEquals(0, next(created, "FREQ=HOURLY;INTERVAL=2;COUNT=3"));
        assertEquals(0, next(now - 3 * DAY, "FREQ=HOURLY;UNTIL=" + until(now - DAY)));
    }
}
