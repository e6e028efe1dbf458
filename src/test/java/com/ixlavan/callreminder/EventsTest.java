/*
 * Drives tracked birthdays and anniversaries through the app: each test adds a contact event,
 * ticks it on its screen, fires its receivers, then checks the stored row, the scheduled alarms,
 * the posted notification and the popup's started intents. The row's count keys its notification
 * and both its alarms, always paired with 6 for a birthday and 7 for an anniversary. assertMovedOn
 * holds the shared rule for an event moved on a year, and each test that tracks starts the app
 * first so track can open screens from main.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.BirthdaysTest.daysBefore;
import static com.ixlavan.callreminder.BirthdaysTest.yearLater;
import static com.ixlavan.callreminder.EventsHost.addPerson;
import static com.ixlavan.callreminder.EventsHost.alarm;
import static com.ixlavan.callreminder.EventsHost.app;
import static com.ixlavan.callreminder.EventsHost.fire;
import static com.ixlavan.callreminder.EventsHost.list;
import static com.ixlavan.callreminder.EventsHost.monthDay;
import static com.ixlavan.callreminder.EventsHost.nextStarted;
import static com.ixlavan.callreminder.EventsHost.notifications;
import static com.ixlavan.callreminder.EventsHost.open;
import static com.ixlavan.callreminder.EventsHost.openFromMenu;
import static com.ixlavan.callreminder.EventsHost.openNotification;
import static com.ixlavan.callreminder.EventsHost.phone;
import static com.ixlavan.callreminder.EventsHost.row;
import static com.ixlavan.callreminder.EventsHost.setRow;
import static com.ixlavan.callreminder.EventsHost.sheet;
import static com.ixlavan.callreminder.EventsHost.tapRow;
import static com.ixlavan.callreminder.EventsHost.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.EventReceiver;
import com.ixlavan.callreminder.services.BirthdayNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A tracked birthday or anniversary from its advance notice to its day, its popup, and its
 * removal from the Events lists or the reminders list.
 */
@RunWith(AppTestRunner.class)
public class EventsTest {

    /**
     * The start screen, set by each test before track needs its menu; the service test never sets
     * it.
     */
    private Activity main;

    /** The contact's event, ticked on its screen; the row's count. */
    private int track(String name, String email, int eventType, String startDate) {
        // Every contact gets the same number, which the popup tests expect back in their smsto and
        // tel intents; a null email means no address.
        addPerson(name, "+1 555 0100", email, eventType, startDate);
        // Only TYPE_BIRTHDAY opens Birthdays; any other type opens Anniversaries.
        Activity screen = eventType == Event.TYPE_BIRTHDAY
                ? openFromMenu(main, R.id.action_birthdays, Birthdays.class)
                : openFromMenu(main, R.id.action_anniversaries, Anniversaries.class);
        // The row is read straight after the tick, so ticking must have stored it by now.
        tick(screen, name);
        // This count is the key the tests later use for the notification and the alarms.
        return row(name).getAsInteger("count");
    }

    @Test
    public void theAdvanceNoticeMovesTheAnniversaryToTheRemindersListAndOpensEvents() throws Exception {
        main = Launcher.start();
        int count = track("Carl Marsh", null, Event.TYPE_ANNIVERSARY, "2001-" + monthDay(3));

        // The advance notice comes from EventReceiver, not AlarmReceiver.
        fire(EventReceiver.class, count, 7);

        // An active of 1 is what the assertion on Launcher.describe(main) below relies on.
        assertEquals(1, (int) row("Carl Marsh").getAsInteger("active"));
        Notification notice = shadowOf(notifications()).getNotification(count);
        assertEquals("Carl Marsh", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT)
                .startsWith(app().getString(R.string.upcoming_anniversary)));
        assertTrue(Launcher.describe(main).contains("Carl Marsh"));

        // Tapping the notice must land on the Events screen with the anniversaries tab, index 1,
        // selected.
        Events events = (Events) openNotification(count);
        assertEquals(1, ((TabLayout) events.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // tapRow returns true only when it found and tapped the named row.
        assertTrue(tapRow(list(events, AnniversariesList.class, R.id.list), "Carl Marsh"));
    }

    @Test
    public void onTheDayTheBirthdayIsNotifiedAndMovedOnAYearAndThePopupTextsTheGreeting() throws Exception {
        main = Launcher.start();
        phone();
        int count = track("Ada Byron", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(3));
        // Read before firing, because the firing moves reminder_time on a year.
        long event = row("Ada Byron").getAsLong("reminder_time");

        // On the day, one AlarmReceiver firing both posts the notification and moves the row on.
        fire(AlarmReceiver.class, count, 6);

        Notification notice = shadowOf(notifications()).getNotification(count);
        assertEquals("Ada Byron", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.birthday_reminder), notice.extras.getString(Notification.EXTRA_TEXT));
        assertMovedOn(count, 6, "Ada Byron", yearLater(event));

        BirthdayPopup popup = (BirthdayPopup) openNotification(count);
        // The text icon must start an SMS intent with the fixed number and the greeting as its
        // body, and clear the notification.
        popup.findViewById(R.id.textIcon).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:+1 555 0100", sms.getDataString());
        assertEquals(app().getString(R.string.happy_birthday), sms.getStringExtra("sms_body"));
        assertNull(shadowOf(notifications()).getNotification(count));
    }

    @Test
    public void theAnniversaryPopupCallsAndMailsTheGreeting() throws Exception {
        main = Launcher.start();
        phone();
        int count = track("Carl Marsh", "carl@example.org", Event.TYPE_ANNIVERSARY, "2001-" + monthDay(3));
        fire(AlarmReceiver.class, count, 7);
        // The popup intent is saved once and opened twice below, so each button click gets a fresh
        // popup screen.
        Intent popup = shadowOf(shadowOf(notifications()).getNotification(count).contentIntent).getSavedIntent();

        open(popup, AnniversaryPopup.class).findViewById(R.id.callIcon).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 555 0100", call.getDataString());

        open(popup, AnniversaryPopup.class).findViewById(R.id.emailIcon).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part is the address alone, without the scheme.
        assertEquals("carl@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals(app().getString(R.string.happy_anniversary), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The anniversary's notification, tapped after the event was deleted, still opens its popup. */
    @Test
    public void theAnniversaryPopupOfADeletedEventOpens() throws Exception {
        main = Launcher.start();
        int count = track("Carl Marsh", null, Event.TYPE_ANNIVERSARY, "2001-" + monthDay(3));
        fire(AlarmReceiver.class, count, 7);
        // Taken before the delete, so the notification's intent still points at the removed event.
        Intent popup = shadowOf(shadowOf(notifications()).getNotification(count).contentIntent).getSavedIntent();
        Events events = openFromMenu(main, R.id.action_events, Events.class);
        deleteAnniversary(events, "Carl Marsh");

        open(popup, AnniversaryPopup.class).findViewById(R.id.callIcon).performClick();
        // phone() is not called here; with the event gone, the call button shows the
        // no_phone_numbers toast instead of starting a call.
        assertEquals(app().getString(R.string.no_phone_numbers), ShadowToast.getTextOfLatestToast());
    }

    /** Deletes the person's anniversary from the Events screen's anniversaries tab. */
    private static void deleteAnniversary(Events events, String name) {
        ((ViewPager) events.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the page switch finish before the anniversaries list is searched.
        Launcher.settle();
        assertTrue(tapRow(list(events, AnniversariesList.class, R.id.list), name));
        // Picks delete from the sheet the row tap opened.
        sheet(R.id.delete);
    }

    /** The system restarts the killed birthday service with no intent; it stops. */
    @Test
    public void theBirthdayServiceRestartedWithoutAnIntentStops() {
        BirthdayNotificationService service = Robolectric.buildService(BirthdayNotificationService.class).create().get();
        // A null intent with start id 1 is the restart case; the service must stop itself rather
        // than run.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A snoozed event comes back as itself, and stays at next year's date. */
    @Test
    public void aSnoozedBirthdayOrAnniversaryComesBackAsItself() throws Exception {
        main = Launcher.start();
        int ada = track("Ada Byron", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(3));
        int carl = track("Carl Marsh", null, Event.TYPE_ANNIVERSARY, "2001-" + monthDay(5));
        // Both next-year dates are taken before any firing moves the rows.
        long adaNext = yearLater(row("Ada Byron").getAsLong("reminder_time"));
        long carlNext = yearLater(row("Carl Marsh").getAsLong("reminder_time"));
        fire(AlarmReceiver.class, ada, 6);
        fire(AlarmReceiver.class, carl, 7);

        snooze(openNotification(ada));
        snooze(openNotification(carl));
        // The snoozed birthday alarm must be earlier than next year's date, showing the snooze
        // replaced the moved-on alarm.
        assertTrue(alarm(AlarmReceiver.class, ada, 6).triggerAtTime < adaNext);
        fire(AlarmReceiver.class, ada, 6);
        fire(AlarmReceiver.class, carl, 7);

        // The second firing must still use the birthday and anniversary texts, not a generic
        // reminder text.
        assertEquals(app().getString(R.string.birthday_reminder),
                shadowOf(notifications()).getNotification(ada).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app().getString(R.string.anniversary_reminder),
                shadowOf(notifications()).getNotification(carl).extras.getString(Notification.EXTRA_TEXT));
        // The snoozed firing must leave both rows at next year's date rather than adding another
        // year.
        assertMovedOn(ada, 6, "Ada Byron", adaNext);
        assertMovedOn(carl, 7, "Carl Marsh", carlNext);
    }

    private static void snooze(Activity popup) {
        popup.findViewById(R.id.snoozeIcon).performClick();
        ListView values = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first preset of the snooze dialog, at child and position 0.
        values.performItemClick(values.getChildAt(0), 0, 0);
        // Gives the popup 200 ms of main-looper time for the work the click queues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void deletingFromTheEventsListsRemovesTheRowsAndTheirAlarms() throws Exception {
        main = Launcher.start();
        int ada = track("Ada Byron", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(3));
        int carl = track("Carl Marsh", null, Event.TYPE_ANNIVERSARY, "2001-" + monthDay(5));
        Events events = openFromMenu(main, R.id.action_events, Events.class);

        // The birthdays list is searched without switching pages, unlike the anniversaries tab.
        assertTrue(tapRow(list(events, BirthdayList.class, R.id.list), "Ada Byron"));
        sheet(R.id.delete);
        deleteAnniversary(events, "Carl Marsh");

        assertNull(row("Ada Byron"));
        assertNull(row("Carl Marsh"));
        // Both alarms of each event, the day alarm and the advance notice, must be gone, not only
        // the rows.
        assertNull(alarm(AlarmReceiver.class, ada, 6));
        assertNull(alarm(EventReceiver.class, ada, 6));
        assertNull(alarm(AlarmReceiver.class, carl, 7));
        assertNull(alarm(EventReceiver.class, carl, 7));
        // The deleted anniversary must also have left the list on screen.
        assertFalse(tapRow(list(events, AnniversariesList.class, R.id.list), "Carl Marsh"));
    }

    @Test
    public void deletingTheBirthdayFromTheRemindersListPutsItOffUntilNextYear() throws Exception {
        main = Launcher.start();
        int count = track("Ada Byron", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(3));
        long event = row("Ada Byron").getAsLong("reminder_time");
        // The advance notice puts the birthday on the reminders list, where it is deleted from
        // below.
        fire(EventReceiver.class, count, 6);

        assertTrue(tapRow(list((MainActivity) main, RemindersList.class, android.R.id.list), "Ada Byron"));
        sheet(R.id.delete);

        // Deleting from the reminders list keeps the row and moves it on a year, instead of
        // removing it as the Events lists do.
        assertMovedOn(count, 6, "Ada Byron", yearLater(event));
        assertNull(shadowOf(notifications()).getNotification(count));
        assertFalse(Launcher.describe(main).contains("Ada Byron"));
    }

    /** Moving on a year keeps the day and the time, over the year end; Feb 29 goes to Feb 28. */
    @Test
    public void theEventMovesOnToTheSameDayNextYear() throws Exception {
        main = Launcher.start();
        int count = track("Ada Byron", null, Event.TYPE_BIRTHDAY, "1990-" + monthDay(3));

        // Writes the date straight into the row so the firing starts from a known day; Dec 31,
        // 2026 must become Dec 31, 2027.
        setRow("Ada Byron", "reminder_time", at(2026, Calendar.DECEMBER, 31));
        fire(AlarmReceiver.class, count, 6);
        assertMovedOn(count, 6, "Ada Byron", at(2027, Calendar.DECEMBER, 31));

        setRow("Ada Byron", "reminder_time", at(2028, Calendar.FEBRUARY, 29));
        fire(AlarmReceiver.class, count, 6);
        // 2028 is a leap year and 2029 is not, so Feb 29 must fall back to Feb 28.
        assertMovedOn(count, 6, "Ada Byron", at(2029, Calendar.FEBRUARY, 28));
    }

    private static long at(int year, int month, int day) {
        // Local time 09:00:00 on that day in the default time zone; month is zero-based, as
        // Calendar constants give it.
        return new GregorianCalendar(year, month, day, 9, 0).getTimeInMillis();
    }

    /** The row waits at this date for its advance notice a week before, with both alarms set. */
    private static void assertMovedOn(int count, int type, String name, long next) {
        ContentValues row = row(name);
        assertEquals(next, (long) row.getAsLong("reminder_time"));
        assertEquals(next, (long) row.getAsLong("sort_time"));
        // The snooze time holds the advance-notice date, seven days before the event.
        assertEquals(daysBefore(next, 7), (long) row.getAsLong("snooze_time"));
        // -1 keeps the row off the reminders list until the advance notice sets it to 1.
        assertEquals(-1, (int) row.getAsInteger("active"));
        assertEquals(next, alarm(AlarmReceiver.class, count, type).triggerAtTime);
        // The EventReceiver alarm must match snooze_time, so the advance notice fires a week
        // before.
        assertEquals(daysBefore(next, 7), alarm(EventReceiver.class, count, type).triggerAtTime);
    }
}
