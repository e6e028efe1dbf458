/*
 * Saves a call reminder for Ann Lee through the create screen, due a minute ago, fires its
 * AlarmReceiver alarm through FiringHost, and checks the notification, the row, the rescheduled
 * alarm and what each button starts. The count that save reads back keys the row, the alarm and
 * the notification. Each test runs on a telephony host set in the @Before method.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.FiringHost.alarm;
import static com.ixlavan.callreminder.FiringHost.app;
import static com.ixlavan.callreminder.FiringHost.fire;
import static com.ixlavan.callreminder.FiringHost.next;
import static com.ixlavan.callreminder.FiringHost.notification;
import static com.ixlavan.callreminder.FiringHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.services.CallReminderNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** A call reminder saved in CreateCallReminder, fired by its alarm, then acted on. */
@RunWith(AppTestRunner.class)
public class FiringCallTest {

    @Before
    public void phone() {
        // Needed so the call buttons start ACTION_CALL directly.
        FiringHost.phone();
    }

    /**
     * A null rule saves a one-shot reminder; the returned count is the one save reads from
     * preferences after the delayed save.
     */
    private int saveCallReminder(String rule) {
        Activity screen = FiringHost.createScreen(R.id.callReminder, FiringHost.aMinuteAgo(), rule);
        FiringHost.type(screen, R.id.nameEntry, "Ann Lee");
        FiringHost.type(screen, R.id.numberEntry, "5551234");
        return FiringHost.save(screen);
    }

    @Test
    public void dailyCallReminderFiresAndMovesToTomorrow() {
        int count = saveCallReminder("FREQ=DAILY");
        // Read before firing, since a daily reminder's time moves on when it fires.
        long due = row(count).getAsLong("reminder_time");

        // Sends the alarm's broadcast by hand, without the cancel that fire does, so the service
        // that runServices starts first can be checked.
        app().sendBroadcast(shadowOf(alarm(AlarmReceiver.class, count).operation).getSavedIntent());
        assertEquals(CallReminderNotificationService.class, FiringHost.runServices());

        Notification posted = notification(count);
        assertEquals("Call Ann Lee", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dismiss, Snooze, Call", FiringHost.titles(posted));
        ContentValues row = row(count);
        assertEquals(1, (int) row.getAsInteger("active"));
        // A daily repeat keeps the reminder active and moves it exactly a day, on the whole second
        // as daysLater gives it.
        assertEquals(FiringHost.daysLater(due, 1), (long) row.getAsLong("reminder_time"));
        assertEquals(FiringHost.daysLater(due, 1), alarm(AlarmReceiver.class, count).triggerAtTime);
        assertNull(next()); // no popup unless "Show Popup" is on
    }

    @Test
    public void popupOpensEditNeedsProAndCallCalls() {
        app().putBoolean("Show Popup", true);
        int count = saveCallReminder(null);
        fire(AlarmReceiver.class, count);

        assertEquals(0, (int) row(count).getAsInteger("active")); // in history
        // With Show Popup on, the firing itself starts the popup activity.
        Intent popup = next();
        assertEquals(CallReminderPopup.class.getName(), popup.getComponent().getClassName());
        Activity screen = FiringHost.build(popup);
        View email = screen.findViewById(R.id.emailIcon); // Ann has no address: no button, and no word
        assertEquals(View.GONE, email.getVisibility());
        assertEquals(0, ((ViewGroup) email.getParent()).getChildAt(1).getWidth());
        screen.findViewById(R.id.editIcon).performClick(); // a free user: the premium dialog
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.more_info), premium.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertNull(next());
        // Dismissed before the call icon is clicked.
        premium.dismiss();
        screen.findViewById(R.id.callIcon).performClick();

        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Separators are stripped because the popup's number may be formatted.
        assertEquals("5551234", PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()));
        // Placing the call must also clear the reminder's notification.
        assertNull(notification(count));
    }

    @Test
    public void notificationCallButtonCallsAndClearsIt() {
        int count = saveCallReminder(null);
        fire(AlarmReceiver.class, count);

        // The Call button leads to a started call activity and removes the notification.
        FiringHost.tap(notification(count), "Call");

        assertEquals("tel:5551234", next().getDataString());
        assertNull(notification(count));
    }

    @Test
    public void snoozeFromNotificationSetsTheAlarmFiveMinutesOn() {
        int count = saveCallReminder(null);
        fire(AlarmReceiver.class, count);

        // tap returns the built screen only for an activity button, so Snooze must open a screen.
        Activity snooze = FiringHost.tap(notification(count), "Snooze");
        ListView choices = (ListView) snooze.findViewById(R.id.list);
        // The click is bracketed by clock reads, because the snooze is measured from the moment of
        // the click.
        long before = System.currentTimeMillis();
        shadowOf(choices).performItemClick(0); // the first preset, 5 minutes
        long after = System.currentTimeMillis();
        // The snooze work is queued, so 500 ms of looper time must pass before checking.
        FiringHost.idle(500);

        long alarmAt = alarm(AlarmReceiver.class, count).triggerAtTime;
        // 300000 ms is five minutes, so the alarm must fall five minutes after some instant during
        // the click.
        assertTrue(alarmAt >= before + 300000 && alarmAt <= after + 300000);
        ContentValues row = row(count);
        assertEquals(1, (int) row.getAsInteger("active"));
        assertEquals(1, (int) row.getAsInteger("is_snoozed"));
        // The snooze time stored in the row must match the alarm actually set.
        assertEquals(alarmAt, (long) row.getAsLong("snooze_time"));
        assertNull(notification(count));
        assertTrue(snooze.isFinishing());

        fire(AlarmReceiver.class, count); // the snoozed alarm rings again, then to history
        assertEquals("Call Ann Lee", notification(count).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, (int) row(count).getAsInteger("active"));
    }

    @Test
    public void snoozePastTheNextRepeatIsRefused() {
        int count = saveCallReminder("FREQ=DAILY");
        fire(AlarmReceiver.class, count);
        // After the firing, the daily alarm sits at the next repeat, a day after the original due
        // time.
        long nextDue = alarm(AlarmReceiver.class, count).triggerAtTime;

        Activity snooze = FiringHost.tap(notification(count), "Snooze");
        // Due was a minute ago, so the next repeat is one day minus a minute from now, and a
        // one-day snooze would land about a minute after it.
        shadowOf((ListView) snooze.findViewById(R.id.list)).performItemClick(7); // 1 day
        FiringHost.idle(500);

        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing()); // the warning
        // The refused snooze must leave the repeat alarm and the row's snooze flag untouched.
        assertEquals(nextDue, alarm(AlarmReceiver.class, count).triggerAtTime);
        assertEquals(0, (int) row(count).getAsInteger("is_snoozed"));
    }
}
