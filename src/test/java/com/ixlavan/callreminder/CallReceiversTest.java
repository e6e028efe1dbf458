/*
 * Exercises the app's phone-state and call-log receivers through the CallsHost helpers, which
 * simulate dials and incoming, outgoing and missed calls and read back started components,
 * notifications, alarms and reminder rows. Each test turns on the setting it needs with putBoolean
 * or a preference set, makes calls, and checks what was started, notified, scheduled or written to
 * the reminder table. Alarms are fired by re-sending the saved PendingIntent broadcast and then
 * idling, so their receivers run as they would when the alarm goes off.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.CallsHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixlavan.callreminder.services.AutoReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class CallReceiversTest {

    /**
     * Dana's number as stored, with dashes; calls use the bare digits 5550001111, so lookups must
     * match across formatting.
     */
    private static final String DANA = "555-000-1111";

    @Test
    public void outgoingCallIsPlacedAgainOnlyAfterConfirm() {
        CallsHost.start();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        app().putBoolean("confirm_calls", true);

        // A null result means the dial was held back and the confirmation popup was started
        // instead.
        assertNull(CallsHost.dial("5550001111"));
        CallConfirmationPopup popup = Robolectric.buildActivity(CallConfirmationPopup.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.cancel).performClick();
        // Cancel starts no call activity.
        assertNull(shadowOf(app()).getNextStartedActivity());

        assertNull(CallsHost.dial("5550001111"));
        popup = Robolectric.buildActivity(CallConfirmationPopup.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.confirm).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001111", call.getDataString());

        // Right after confirming, the same number goes through as dialled and only CallNoteService
        // starts.
        assertEquals("5550001111", CallsHost.dial("5550001111"));
        assertEquals(Collections.singletonList(".services.CallNoteService"), CallsHost.started());
        // Ending that call resets the one-time pass, so the following dial is held again.
        CallsHost.phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        CallsHost.phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The next call is asked about again.
        assertNull(CallsHost.dial("5550001111"));
    }

    @Test
    public void quickReminderAfterAMissedCallIsDismissedByItsAlarm() {
        CallsHost.start();
        CallsHost.contact("Dana Sample", DANA);

        CallsHost.missedCall("5550001111");
        Notification shown = CallsHost.quickReminder();
        assertEquals("Dana Sample", shadowOf(shown).getContentTitle());
        assertEquals("5550001111", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_stat_communication_call_missed, shown.icon);

        ShadowAlarmManager.ScheduledAlarm dismiss = CallsHost.alarms(".receivers.QuickReminderReceiver").get(0);
        // The dismiss alarm is due about 60 s from now, within a 5 s tolerance for test run time.
        assertTrue(Math.abs(dismiss.triggerAtTime - System.currentTimeMillis() - 60000) < 5000);
        // Re-sending the alarm's saved intent fires its receiver; after idling the notification is
        // gone.
        app().sendBroadcast(shadowOf(dismiss.operation).getSavedIntent());
        CallsHost.idle();
        assertNull(CallsHost.quickReminder());
    }

    // Previous and Next step through the newest calls and hold at both ends.
    @Test
    public void callLogSteppingHoldsAtBothEnds() {
        CallsHost.start();
        long now = System.currentTimeMillis();
        // Calls sit two hours ago, one hour ago and now, so stepping moves over 3333, 2222 and
        // 1111 in time order.
        HostProviders.addCall(app(), "5550003333", null, CallLog.Calls.OUTGOING_TYPE, now - 7200000, 20);
        HostProviders.addCall(app(), "5550002222", null, CallLog.Calls.INCOMING_TYPE, now - 3600000, 40);
        CallsHost.missedCall("5550001111");

        // From the missed call, action 0 (Previous) steps to older calls and holds at 3333, where
        // its title is empty; action 1 (Next) steps back up to 1111, where Next's title is empty.
        assertEquals("5550002222 [Previous, Next]", press(0));
        assertEquals("5550003333 [, Next]", press(0));
        assertEquals("5550003333 [, Next]", press(0));
        assertEquals("5550002222 [Previous, Next]", press(1));
        assertEquals("5550001111 [Previous, ]", press(1));
        assertEquals("5550001111 [Previous, ]", press(1));
    }

    // A tap after the call log was cleared leaves the quick reminder as it was.
    @Test
    public void callLogSteppingAfterTheLogWasClearedKeepsTheQuickReminder() {
        CallsHost.start();
        CallsHost.missedCall("5550001111");
        // Deleting every call-log row leaves the quick reminder's action with no call to step to.
        app().getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        app().sendBroadcast(shadowOf(CallsHost.quickReminder().actions[0].actionIntent).getSavedIntent());
        CallsHost.idle();
        assertEquals("5550001111", CallsHost.quickReminder().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    }

    /** Taps the quick reminder's action at that index; returns the number shown and the actions. */
    private static String press(int action) {
        // Fires the action's saved broadcast and idles so the receiver has replaced the
        // notification before it is read.
        app().sendBroadcast(shadowOf(CallsHost.quickReminder().actions[action].actionIntent).getSavedIntent());
        CallsHost.idle();
        Notification shown = CallsHost.quickReminder();
        // An empty title marks the action that is off at that end of the log.
        return shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " ["
                + shown.actions[0].title + ", " + shown.actions[1].title + "]";
    }

    @Test
    public void afterCallWindowShowsTheCallerAndClosesItself() {
        CallsHost.start();
        CallsHost.contact("Dana Sample", DANA);
        app().putBoolean("After Call Window", true);

        CallsHost.incomingCall("5550001111", 20);
        Intent window = shadowOf(app()).getNextStartedActivity();
        assertEquals(AfterCallWindow.class.getName(), window.getComponent().getClassName());
        AfterCallWindow screen = Robolectric.buildActivity(AfterCallWindow.class, window).setup().get();
        assertEquals("Dana Sample", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("5550001111", ((TextView) screen.findViewById(R.id.number)).getText().toString());

        // The window must still be open at 59 s and be finishing after the 60th second.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    // With its duplicate check
    @Test
    public void missedCallFromAnUnknownNumberGetsOneAutomaticReminder() {
        CallsHost.start();
        app().putBoolean("Auto", true);

        // The same unknown number misses twice; the duplicate check keeps it to a single reminder
        // row.
        for (int call = 0; call < 2; call++) {
            CallsHost.missedCall("5550002222");
            // Discards the CallNoteService intent queued first so the next one is the automatic
            // reminder's.
            shadowOf(app()).getNextStartedService(); // the call screen's
            Intent auto = shadowOf(app()).getNextStartedService();
            assertEquals(AutoReminderService.class.getName(), auto.getComponent().getClassName());
            Robolectric.buildService(AutoReminderService.class, auto).create().startCommand(0, 1);
        }

        List<ContentValues> rows = CallsHost.rows(null);
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals(1, (int) row.getAsInteger("reminder_type"));
        assertEquals(1, (int) row.getAsInteger("auto_generated_reminder"));
        assertEquals("5550002222", row.getAsString("contact_name"));
        assertTrue(row.getAsString("note").startsWith("Missed call "));
        // Expected about 30 minutes after the call, allowing 61 s for the time between the call
        // and this check.
        long inHalfAnHour = System.currentTimeMillis() + 30 * 60000;
        assertTrue(Math.abs(row.getAsLong("reminder_time") - inHalfAnHour) < 61000);
        ShadowAlarmManager.ScheduledAlarm alarm = CallsHost.alarms(".receivers.AlarmReceiver").get(0);
        assertEquals(row.getAsLong("reminder_time"), (Long) alarm.triggerAtTime);
        // The alarm's intent carries the same count as the row.
        assertEquals(row.getAsInteger("count"), (Integer) shadowOf(alarm.operation).getSavedIntent().getIntExtra("count", 0));
    }

    // A contact's reminders for today, all of them
    @Test
    public void longEnoughCallCancelsAllOfTodaysRemindersForTheContact() {
        CallsHost.start();
        String dana = CallsHost.contact("Dana Sample", DANA);
        // Two reminders today for the same contact; a 45 s call is over the threshold and must
        // cancel both.
        CallsHost.reminderToday(dana, "Dana Sample", DANA);
        CallsHost.reminderToday(dana, "Dana Sample", DANA);
        app().putBoolean("cancel_reminder_after_call", true);

        CallsHost.incomingCall("5550001111", 45);

        // Cancelled rows are marked active=2 and their alarms are removed.
        assertEquals(2, CallsHost.rows("active=2").size());
        assertEquals("Cancelled 2 reminder(s) for this contact", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CallsHost.alarms(".receivers.AlarmReceiver").size());
    }

    // The call must last cancel_reminder_after_call_value seconds (default 30), either way
    @Test
    public void callShorterThanTheThresholdCancelsNothing() {
        CallsHost.start();
        CallsHost.reminderToday(null, "5550002222", "5550002222");
        app().putBoolean("cancel_reminder_after_call", true);

        // 29 s is under the 30 s default, so the row stays active=1; an outgoing call of exactly
        // 30 s reaches it and sets active=2, so the bound is inclusive.
        CallsHost.incomingCall("5550002222", 29);
        assertEquals(1, CallsHost.rows("active=1").size());
        CallsHost.outgoingCall("5550002222", 30);
        assertEquals(1, CallsHost.rows("active=2").size());
    }

    // Which call kinds each multi-select setting picks
    @Test
    public void eachSettingPicksItsCallKinds() {
        CallsHost.start();
        app().putBoolean("After Call Window", true);
        app().putBoolean("Auto", true);
        // Each set holds one call kind, and the assertions below show that 0 selects incoming, 1
        // outgoing and 2 missed calls for these settings.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("quick_reminder_type", new HashSet<>(Collections.singletonList("2")))
                .putStringSet("after_call_window_type", new HashSet<>(Collections.singletonList("1")))
                .putStringSet("auto_reminder_type", new HashSet<>(Collections.singletonList("0")))
                .apply();

        CallsHost.incomingCall("5550001111", 20);
        // The incoming call starts only the automatic reminder besides CallNoteService, with no
        // window and no quick reminder.
        assertEquals(Arrays.asList(".services.CallNoteService", ".services.AutoReminderService"), CallsHost.started());
        assertNull(CallsHost.quickReminder());

        CallsHost.outgoingCall("5550002222", 20);
        // The outgoing call opens the after-call window only.
        assertEquals(Arrays.asList(".AfterCallWindow", ".services.CallNoteService"), CallsHost.started());
        assertNull(CallsHost.quickReminder());

        CallsHost.missedCall("5550003333");
        // The missed call gets only the quick reminder.
        assertEquals(Collections.singletonList(".services.CallNoteService"), CallsHost.started());
        assertEquals("5550003333", CallsHost.quickReminder().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }
}
