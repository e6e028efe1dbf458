/*
 * Drives the Birthdays and Anniversaries screens from the launcher, with contacts added through
 * EventsHost, then checks the stored reminder row, the two alarms of a ticked event and the
 * days-until text. A ticked event is stored with reminder_type 6 for a birthday and 7 for an
 * anniversary, and its second alarm falls seven calendar days before the event, which is also
 * saved as snooze_time. Times are compared to within a minute, and the date helpers work in the
 * default time zone, so a shift across daylight saving keeps the clock time.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.EventsHost.addPerson;
import static com.ixlavan.callreminder.EventsHost.alarm;
import static com.ixlavan.callreminder.EventsHost.app;
import static com.ixlavan.callreminder.EventsHost.dayAt;
import static com.ixlavan.callreminder.EventsHost.monthDay;
import static com.ixlavan.callreminder.EventsHost.openFromMenu;
import static com.ixlavan.callreminder.EventsHost.row;
import static com.ixlavan.callreminder.EventsHost.runStartedServices;
import static com.ixlavan.callreminder.EventsHost.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;


/**
 * The Birthdays and Anniversaries screens list the contacts' events, and ticking one stores
 * the event with its two alarms. Also the days-until rule the screens show.
 */
@RunWith(AppTestRunner.class)
public class BirthdaysTest {

    @Test
    public void tickingABirthdayStoresItWithItsTwoAlarmsAndUntickingRemovesThem() {
        Activity main = Launcher.start();
        // The greeting set here becomes the stored note of a ticked birthday.
        app().putString("birthday_greeting", "Many happy returns!");
        // The contact date and the expected event time below use the same offset, 10, and the
        // event falls at the default reminder hour, 9.
        addPerson("Ada Byron", "+1 555 0100", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(10));
        Birthdays screen = openFromMenu(main, R.id.action_birthdays, Birthdays.class);

        tick(screen, "Ada Byron");
        ContentValues row = row("Ada Byron");
        // count is the key that the row's two alarms are looked up by.
        int count = row.getAsInteger("count");
        long event = row.getAsLong("reminder_time");
        assertEquals(6, (int) row.getAsInteger("reminder_type"));
        assertEquals("Many happy returns!", row.getAsString("note"));
        assertNear(dayAt(10, 9), event);
        assertEquals(event, alarm(AlarmReceiver.class, count, 6).triggerAtTime);
        // The early alarm comes seven calendar days before the event, at the same clock time.
        assertEquals(daysBefore(event, 7), alarm(EventReceiver.class, count, 6).triggerAtTime);
        assertEquals(daysBefore(event, 7), (long) row.getAsLong("snooze_time"));

        // A second tick on the same contact unticks it, removing the row and both alarms.
        tick(screen, "Ada Byron");
        assertNull(row("Ada Byron"));
        assertNull(alarm(AlarmReceiver.class, count, 6));
        assertNull(alarm(EventReceiver.class, count, 6));
    }

    /** The device forgets its alarms on a reboot; BootService sets them again from the rows. */
    @Test
    public void anAnniversaryTickedBeforeARebootGetsItsAlarmsBack() throws Exception {
        Activity main = Launcher.start();
        addPerson("Carl Marsh", "+1 555 0102", null, Event.TYPE_ANNIVERSARY, "2001-" + monthDay(-20));
        Anniversaries screen = openFromMenu(main, R.id.action_anniversaries, Anniversaries.class);
        tick(screen, "Carl Marsh");
        ContentValues row = row("Carl Marsh");
        int count = row.getAsInteger("count");
        long event = row.getAsLong("reminder_time");
        assertEquals(7, (int) row.getAsInteger("reminder_type"));
        // With no greeting set for anniversaries, the note is the default string.
        assertEquals(app().getString(R.string.happy_anniversary), row.getAsString("note"));
        // This year's date has passed, so it is next year's.
        assertNear(yearLater(dayAt(-20, 9)), event);

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling both alarms imitates the reboot losing them, so only the boot path can bring
        // them back.
        alarms.cancel(alarm(AlarmReceiver.class, count, 7).operation);
        alarms.cancel(alarm(EventReceiver.class, count, 7).operation);
        // setPackage limits the broadcast to this app's receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        // Delivers the broadcast on the main looper; runStartedServices then runs the services it
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        assertEquals(event, alarm(AlarmReceiver.class, count, 7).triggerAtTime);
        assertEquals(daysBefore(event, 7), alarm(EventReceiver.class, count, 7).triggerAtTime);
    }

    /**
     * Days until counts calendar days, not whole 24-hour spans: an event at 00:00 tomorrow is 1 day
     * away at any time today. Also across the year end and over Feb 29.
     */
    @Test
    public void daysUntilCountsCalendarDays() {
        Activity main = Launcher.start();
        // Hour 0 puts each event at midnight, the case where counting 24-hour spans and counting
        // calendar days disagree.
        app().putInt("event_reminder_hour", 0);
        // "--MM-DD" is a contact date without a year.
        addPerson("Dana Hill", "+1 555 0103", null, Event.TYPE_BIRTHDAY, "--" + monthDay(1));
        addPerson("Eve Stone", "+1 555 0104", null, Event.TYPE_BIRTHDAY, "1985-" + monthDay(-1));
        Birthdays screen = openFromMenu(main, R.id.action_birthdays, Birthdays.class);

        assertEquals("1 days", daysUntil(screen, "Dana Hill"));
        LocalDate today = LocalDate.now();
        // Yesterday's birthday is next due a year on; LocalDate does the count, so a leap year in
        // between adds its day.
        assertEquals(ChronoUnit.DAYS.between(today, today.minusDays(1).plusYears(1)) + " days",
                daysUntil(screen, "Eve Stone"));

        // From 20:00 on 31 December to 09:00 on 1 January is 13 hours but one calendar day.
        assertEquals("1 days", screen.getDateDiffString(
                date(2026, Calendar.DECEMBER, 31, 20), date(2027, Calendar.JANUARY, 1, 9)));
        // 2028 is a leap year, so February 29 between the two dates makes 2 days.
        assertEquals("2 days", screen.getDateDiffString(
                date(2028, Calendar.FEBRUARY, 28, 20), date(2028, Calendar.MARCH, 1, 9)));
        // Two times on the same date read Today, whatever their hours.
        assertEquals("Today", screen.getDateDiffString(
                date(2027, Calendar.MAY, 4, 8), date(2027, Calendar.MAY, 4, 23)));
    }

    private static String daysUntil(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        // getChildCount covers only the rows the ListView has laid out, so a contact further down
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.contactName)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.daysUntil)).getText().toString();
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static Date date(int year, int month, int day, int hour) {
        // The month is Calendar's zero-based constant, the minute is 0, and the time zone is the
        // default one.
        return new GregorianCalendar(year, month, day, hour, 0).getTime();
    }

    static long daysBefore(long time, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Subtracting calendar days rather than milliseconds keeps the clock time across a
        // daylight-saving change.
        calendar.add(Calendar.DATE, -days);
        return calendar.getTimeInMillis();
    }

    static long yearLater(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // GregorianCalendar moves February 29 to February 28 when the next year has no leap day.
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTimeInMillis();
    }

    /** The screens keep the seconds of the moment they ran; a minute either way is the same time. */
    static void assertNear(long expected, long actual) {
        // The difference must be under 60000 ms either way, and the failure message prints both
        // times as dates.
        assertTrue("expected " + new Date(expected) + " but was " + new Date(actual),
                Math.abs(expected - actual) < 60000);
    }
}
