package com.ixlavan.callreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

/**
 * What the firing tests share: reminders saved through the app's create screens, reached from
 * the program's start, and alarms, services and notification buttons delivered the way the host
 * delivers them.
 */
final class FiringHost {

    private FiringHost() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** The host is a phone: calls and mail go straight to ACTION_CALL / ACTION_SENDTO. */
    static void phone() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * From the start screen: the FAB, the reminder kind in ChooseReminder, then the date, time
     * and repeat the pickers hand back (rule null: no repeat).
     */
    static Activity createScreen(int kind, Calendar when, String rule) {
        Activity main = Launcher.start();
        main.findViewById(R.id.fabBtn).performClick();
        build(next()).findViewById(kind).performClick();
        Activity screen = build(next());
        ((CalendarDatePickerDialogFragment.OnDateSetListener) screen).onDateSet(null,
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        ((RadialTimePickerDialogFragment.OnTimeSetListener) screen).onTimeSet(null,
                when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        if (rule != null) {
            ((RecurrencePickerDialogFragment.OnRecurrenceSetListener) screen).onRecurrenceSet(rule);
        }
        return screen;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The save FAB (the screens save after a short delay); returns the new reminder's count. */
    static int save(Activity screen) {
        screen.findViewById(R.id.fabBtn).performClick();
        idle(500);
        return app().getInt("count", 0);
    }

    /** A minute ago, so the alarm is due when it is fired. */
    static Calendar aMinuteAgo() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1);
        return cal;
    }

    /** The same time of day, days later, on the whole second (as the repeat rules give it). */
    static long daysLater(long time, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    static Activity build(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarm of that receiver and count, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int count) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("count", -1) == count) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The host's alarm delivery: the one-shot alarm leaves the list, its broadcast goes out, and
     * the services the receiver started run.
     */
    static void fire(Class<?> receiver, int count) {
        PendingIntent operation = alarm(receiver, count).operation;
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        app().sendBroadcast(shadowOf(operation).getSavedIntent());
        runServices();
    }

    /** Runs the started services in turn, as the host does; returns the first one's class. */
    static Class<?> runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> first = null;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
                first = first == null ? cls : first;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return first;
    }

    static Notification notification(int count) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(count);
    }

    static String titles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(titles.length() == 0 ? "" : ", ").append(action.title);
        }
        return titles.toString();
    }

    /**
     * Taps the notification button of that title: an activity button opens its screen (returned),
     * a broadcast button reaches its receiver and the services it starts run.
     */
    static Activity tap(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                if (shadowOf(action.actionIntent).isActivity()) {
                    return build(intent);
                }
                app().sendBroadcast(intent);
                runServices();
                return null;
            }
        }
        throw new AssertionError("no button " + title + " in " + titles(notification));
    }

    /** The reminder row of that count. */
    static ContentValues row(int count) {
        return Screens.row("count=?", String.valueOf(count));
    }
}
