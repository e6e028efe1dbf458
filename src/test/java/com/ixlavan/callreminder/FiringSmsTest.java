/*
 * Drives SMS reminders from save to send: each test fills the create screen through
 * saveSmsReminder, saves it, fires its alarm through AlarmReceiver, then checks what Robolectric's
 * SmsManager shadow recorded, the posted notification and the saved row. The int that saving
 * returns is the handle that the FiringHost helpers fire, row, notification and alarm take.
 * Preferences set through app() before saving pick the path: sending at once, waiting for the
 * notification's Text button, asking for the client, the popup, or adding the signature for paid
 * users.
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
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.ixlavan.callreminder.receivers.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;


/** An SMS reminder saved in CreateSmsReminder, fired by its alarm, then sent. */
@RunWith(AppTestRunner.class)
public class FiringSmsTest {

    /**
     * Clearing here means any message sent() reports comes from the test that is running, which
     * assertNull(sent()) in the confirmed test relies on.
     */
    @Before
    public void noSmsSentYet() {
        // getDefault() is one SmsManager for the whole run.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Same reminder with the default note, which the tests below expect back as the sent text.
     */
    private int saveSmsReminder(String rule, boolean confirm) {
        return saveSmsReminder(rule, confirm, "Running late");
    }

    /**
     * Fixed name and number, with a due time a minute back so firing it counts as due; confirm
     * decides, as the tests show, whether the text goes out when the alarm fires or waits on the
     * notification.
     */
    private int saveSmsReminder(String rule, boolean confirm, String note) {
        Activity screen = FiringHost.createScreen(R.id.smsReminder, FiringHost.aMinuteAgo(), rule);
        FiringHost.type(screen, R.id.nameEntry, "Bo Park");
        FiringHost.type(screen, R.id.numberEntry, "5559876");
        FiringHost.type(screen, R.id.noteEntry, note);
        ((CheckBox) screen.findViewById(R.id.confirmBeforeSending)).setChecked(confirm);
        return FiringHost.save(screen);
    }

    /**
     * Null until something has been sent since the last clear.
     */
    private static ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void unconfirmedSmsIsSentWhenDueAndAFailureIsNotified() {
        // No rule, so this is a one-off reminder: after firing it posts nothing and its row is
        // left inactive (active 0).
        int count = saveSmsReminder(null, false);
        fire(AlarmReceiver.class, count);

        assertEquals("5559876", sent().getDestinationAddress());
        assertEquals("Running late", sent().getText());
        assertNull(notification(count));
        assertEquals(0, (int) row(count).getAsInteger("active"));

        // The radio answers the send: airplane mode.
        try {
            // Sending the PendingIntent with a result code hands that code to whatever receives
            // the send report, as a radio would.
            sent().getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The report is delivered through the main looper, so it has to run before the failure
        // notification can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification failed = notification(count);
        assertEquals(app().getString(R.string.failed_sms), failed.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the failure opens EditSmsReminder for this row; row_id is carried as the string
        // form of _id.
        Intent edit = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(EditSmsReminder.class.getName(), edit.getComponent().getClassName());
        assertEquals(row(count).getAsString("_id"), edit.getStringExtra("row_id"));
    }

    @Test
    public void confirmedSmsWaitsAndIsSentFromTheNotification() {
        // Weekly with two occurrences: firing the first leaves one more, so the alarm must be
        // re-armed rather than the row ended.
        int count = saveSmsReminder("FREQ=WEEKLY;COUNT=2", true);
        long due = row(count).getAsLong("reminder_time");
        fire(AlarmReceiver.class, count);

        assertNull(sent());
        // Next trigger is exactly seven days after the saved due time, e.g. due at 9:00 one day
        // gives 9:00 a week later.
        assertEquals(FiringHost.daysLater(due, 7), alarm(AlarmReceiver.class, count).triggerAtTime);
        Notification posted = notification(count);
        assertEquals("Text Bo Park", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dismiss, Snooze, Text", FiringHost.titles(posted));

        FiringHost.tap(posted, "Text");

        assertEquals("5559876", sent().getDestinationAddress());
        assertEquals("Running late", sent().getText());
        assertNull(notification(count));
    }

    @Test
    public void notificationTextAsksForTheClientAndSendsTheSms() {
        // With a client chooser the Text tap shows a list instead of sending, and item 0 picks the
        // plain SMS route.
        app().putString("sms_client", "1"); // ask every time
        int count = saveSmsReminder(null, true);
        fire(AlarmReceiver.class, count);

        FiringHost.tap(notification(count), "Text");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Shown from a receiver: no activity window owns it.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, choice.getWindow().getAttributes().type);
        shadowOf(choice.getListView()).performItemClick(0); // SMS message
        // The send is expected only after this call, so the assertions come after it.
        FiringHost.runServices();

        assertEquals("Running late", sent().getText());
        assertNull(notification(count));
    }

    @Test
    public void popupSendsTheSms() {
        // Both flags are set: the general popup switch and the one for SMS reminders.
        app().putBoolean("Show Popup", true);
        app().putBoolean("show_popup_sms_reminders", true);
        int count = saveSmsReminder(null, true);
        fire(AlarmReceiver.class, count);

        // The popup is the activity started by the fired alarm, built here so its send icon can be
        // clicked.
        Activity popup = FiringHost.build(next());
        popup.findViewById(R.id.sendIcon).performClick();
        FiringHost.runServices();

        assertEquals("Running late", sent().getText());
        assertNull(notification(count));
    }

    @Test
    public void popupLeftAloneGoesBackToTheNotificationWithItsButtons() {
        app().putBoolean("Show Popup", true);
        app().putBoolean("show_popup_sms_reminders", true);
        int count = saveSmsReminder(null, true);
        fire(AlarmReceiver.class, count);

        // Only a touch is simulated, no button; the notification must come back with all three
        // actions.
        FiringHost.build(next()).onUserInteraction(); // a touch outside the popup

        assertEquals("Dismiss, Snooze, Text", FiringHost.titles(notification(count)));
    }

    @Test
    public void freeUserSendsNoSignature() {
        // Signature is set but this run has no PaidUser shadow, so the text goes out unchanged.
        app().putString("sms_signature", "Bo");
        fire(AlarmReceiver.class, saveSmsReminder(null, false));

        assertEquals("Running late", sent().getText());
    }

    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void paidUserSendsTheSignature() {
        app().putString("sms_signature", "Bo");
        fire(AlarmReceiver.class, saveSmsReminder(null, false));

        assertEquals("Running late\nBo", sent().getText());
    }

    /** The signature goes on once, and no part grows past one SMS. */
    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void paidUsersSignatureKeepsEachPartToOneSms() {
        app().putString("sms_signature", "Bo");
        // A note of 158 'a' characters: with "\nBo" added the text is 161 long, over 160, so split
        // the way HostSms does it is 153 then 8 characters.
        String note = new String(new char[158]).replace('\0', 'a');
        fire(AlarmReceiver.class, saveSmsReminder(null, false, note));

        // The last part recorded is therefore 5 'a' characters plus "\nBo", showing the signature
        // sits only at the end.
        assertEquals(note.substring(153) + "\nBo", sent().getText());
    }
}
