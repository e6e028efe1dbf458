/*
 * Saves email and misc reminders through their create screens, due a minute ago, fires their
 * alarms or pre-alarm through FiringHost, and checks titles, buttons, the row, the rescheduled
 * alarms and what the popups and buttons start. The email tests check the mail intent built from
 * the note and the popup's next due date. The misc tests check a 15-minute pre-alarm, 900000 ms
 * before reminder_time, both when it fires alone and when the daily reminder moves on.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.PreAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Email and misc reminders saved in their create screens, fired by their alarms. */
@RunWith(AppTestRunner.class)
public class FiringEmailMiscTest {

    /** An email reminder to Cy Dunn, due a minute ago, repeating by rule (null: no repeat). */
    private int saveEmailReminder(String rule) {
        Activity screen = FiringHost.createScreen(R.id.emailReminder, FiringHost.aMinuteAgo(), rule);
        FiringHost.type(screen, R.id.nameEntry, "Cy Dunn");
        // The number field takes the email address for this kind of reminder.
        FiringHost.type(screen, R.id.numberEntry, "cy@example.org");
        FiringHost.type(screen, R.id.noteEntry, "Send the report");
        return FiringHost.save(screen);
    }

    @Test
    public void emailReminderFiresAndSendEmailComposesTheNote() {
        // Needed so Send email starts ACTION_SENDTO directly.
        FiringHost.phone();
        int count = saveEmailReminder(null);
        fire(AlarmReceiver.class, count);

        Notification posted = notification(count);
        assertEquals("Email Cy Dunn", posted.extras.getString(Notification.EXTRA_TITLE));
        // With no repeat, firing moves the reminder to history, active 0.
        assertEquals(0, (int) row(count).getAsInteger("active"));

        FiringHost.tap(posted, "Send email");

        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("cy@example.org", mail.getData().getSchemeSpecificPart());
        // The reminder's note becomes the email body.
        assertEquals("Send the report", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(notification(count));
    }

    @Test
    public void repeatingEmailPopupShowsTheNextDueDate() {
        int count = saveEmailReminder("FREQ=DAILY");
        // Computed before firing, from the stored time on the whole second.
        long tomorrow = FiringHost.daysLater(row(count).getAsLong("reminder_time"), 1);
        fire(AlarmReceiver.class, count);

        // Built from the notification's content intent, since Show Popup is off here.
        Activity popup = FiringHost.build(shadowOf(notification(count).contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.dueDateContainer).getVisibility());
        // The shown date must equal DateUtils' output for tomorrow with these flags in the app's
        // context.
        assertEquals(DateUtils.formatDateTime(app(), tomorrow, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL), ((TextView) popup.findViewById(R.id.nextDue)).getText().toString());
    }

    /** A daily misc reminder with a pre-alarm 15 minutes before. */
    private int saveMiscReminder() {
        Activity screen = FiringHost.createScreen(R.id.miscReminder, FiringHost.aMinuteAgo(), "FREQ=DAILY");
        FiringHost.type(screen, R.id.noteEntry, "Take the bins out");
        // Opens the pre-alarm choices; item 1 is the 15-minute one this helper documents.
        screen.findViewById(R.id.preAlarmContainer).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        return FiringHost.save(screen);
    }

    @Test
    public void preAlarmNotifiesAndOpensItsPopup() {
        app().putBoolean("Show Popup", true);
        int count = saveMiscReminder();
        ContentValues saved = row(count);
        // 900000 ms is 15 minutes, so the pre-alarm must sit that far before the reminder.
        assertEquals(saved.getAsLong("reminder_time") - 900000, alarm(PreAlarmReceiver.class, count).triggerAtTime);

        fire(PreAlarmReceiver.class, count);

        Notification posted = notification(count);
        assertEquals("Pre-alarm Reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take the bins out", posted.extras.getString(Notification.EXTRA_TEXT));
        // A pre-alarm notification carries no action buttons.
        assertNull(posted.actions);
        assertEquals(MiscReminderPopupPreAlarm.class.getName(), next().getComponent().getClassName());
        // Firing the pre-alarm must leave the stored row exactly as saved.
        assertEquals(saved, row(count)); // the reminder itself still to come
    }

    @Test
    public void dailyMiscReminderFiresWithTomorrowsAlarmAndPreAlarm() {
        int count = saveMiscReminder();
        long due = row(count).getAsLong("reminder_time");

        fire(AlarmReceiver.class, count);

        Notification posted = notification(count);
        assertEquals("Reminder", posted.extras.getString(Notification.EXTRA_TITLE));
        // Misc reminders have no call button, unlike call reminders.
        assertEquals("Dismiss, Snooze", FiringHost.titles(posted));
        long tomorrow = FiringHost.daysLater(due, 1);
        assertEquals(tomorrow, (long) row(count).getAsLong("reminder_time"));
        assertEquals(tomorrow, alarm(AlarmReceiver.class, count).triggerAtTime);
        // The pre-alarm moves with the reminder, staying 15 minutes before tomorrow's time.
        assertEquals(tomorrow - 900000, alarm(PreAlarmReceiver.class, count).triggerAtTime);
    }
}
