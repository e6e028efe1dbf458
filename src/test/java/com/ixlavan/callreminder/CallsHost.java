package com.ixlavan.callreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;


/**
 * The phone around the app in the call tests: the program's start, the telephony broadcasts, the
 * people in the contacts, the overlay windows, and the reminder rows read back.
 */
final class CallsHost {

    private CallsHost() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The program's start. The framework's clock (which DateUtils.isToday reads) is set to the
     * wall-clock time the app's own code reads, as on a phone; AsyncTasks run in line, so their
     * results are there once the main looper is idle.
     */
    static Activity start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return Launcher.start();
    }

    /** A person in the phone's contacts; returns the contact id. */
    static String contact(String name, String number) {
        long rawContactId = HostProviders.addContact(app(), name);
        HostProviders.addPhone(app(), rawContactId, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return HostProviders.contactId(app(), rawContactId);
    }

    /** The telephony PHONE_STATE broadcast; the number goes with RINGING. */
    static void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** An answered incoming call, logged with its length in seconds. */
    static void incomingCall(String number, int seconds) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        HostProviders.addCall(app(), number, null, CallLog.Calls.INCOMING_TYPE,
                System.currentTimeMillis(), seconds);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    static void missedCall(String number) {
        phone(TelephonyManager.EXTRA_STATE_RINGING, number);
        HostProviders.addCall(app(), number, null, CallLog.Calls.MISSED_TYPE,
                System.currentTimeMillis(), 0);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /**
     * The dialler's ordered NEW_OUTGOING_CALL broadcast; returns the number the call goes to once
     * every receiver has had it, or null when the call was cancelled.
     */
    static String dial(String number) {
        final String[] placed = new String[1];
        app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                        .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        placed[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        return placed[0];
    }

    /** An outgoing call that goes through, logged with its length, then hung up. */
    static void outgoingCall(String number, int seconds) {
        dial(number);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        HostProviders.addCall(app(), number, null, CallLog.Calls.OUTGOING_TYPE,
                System.currentTimeMillis(), seconds);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** The started services and activities so far, by class name, and forgets them. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /** The windows added over other apps (the call-screen overlay's). */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                views.add(view);
            }
        }
        return views;
    }

    /** The scheduled alarms that go to that receiver (e.g. ".receivers.AlarmReceiver"). */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(String receiver) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName().equals(receiver)) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    static Notification quickReminder() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(-1);
    }

    /** The visible text of a view tree, " | " between the pieces. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        text(view, out);
        return out.toString();
    }

    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the item of a dialog's list (or a bottom sheet's grid) at that position. */
    static void tapItem(Dialog dialog, int position) {
        AbsListView list = Launcher.find(dialog.getWindow().getDecorView(), AbsListView.class);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Reminder rows, one ContentValues each, by _id. */
    static List<ContentValues> rows(String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(DBProvider.CONTENT_URI, null, selection, args, "_id");
        List<ContentValues> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /** A call note saved through CreateCallNote, opened with a caller's extras as the call screens do. */
    static void note(String contactId, String name, String number, String text) {
        Intent intent = new Intent(app(), CreateCallNote.class).putExtra("contact_id", contactId)
                .putExtra("contact_name", name).putExtra("contact_number", number);
        CreateCallNote screen = Robolectric.buildActivity(CreateCallNote.class, intent).setup().get();
        screen.noteInput.setText(text);
        screen.save.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A call reminder for today at noon, saved through CreateCallReminder opened with a caller's extras. */
    static void reminderToday(String contactId, String name, String number) {
        Intent intent = new Intent(app(), CreateCallReminder.class).putExtra("contact_id", contactId)
                .putExtra("contact_name", name).putExtra("contact_number", number);
        CreateCallReminder screen = Robolectric.buildActivity(CreateCallReminder.class, intent).setup().get();
        Calendar today = Calendar.getInstance();
        screen.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        screen.onTimeSet(null, 12, 0);
        screen.findViewById(R.id.fabBtn).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
