package com.ixlavan.callreminder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * What the birthday and anniversary tests share: people in the host's contacts, the app's screens
 * opened the way a user opens them, and the alarms fired the way the host fires them.
 */
final class EventsHost {

    private EventsHost() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** A contact with a phone number, an optional e-mail address and one event. */
    static void addPerson(String name, String phone, String email, int eventType, String startDate) {
        Context context = app();
        long raw = HostProviders.addContact(context, name);
        HostProviders.addPhone(context, raw, phone, Phone.TYPE_MOBILE);
        if (email != null) {
            HostProviders.addEmail(context, raw, email, Email.TYPE_HOME);
        }
        HostProviders.addEvent(context, raw, startDate, eventType, null);
    }

    /** "MM-dd" of the day that many days from today, for "yyyy-MM-dd" or "--MM-dd" dates. */
    static String monthDay(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("MM-dd", Locale.US).format(day.getTime());
    }

    /** The day that many days from today at hour:00, the time the screens give the event. */
    static long dayAt(int daysFromToday, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        return day.getTimeInMillis();
    }

    /** The main screen's menu item, and the screen it starts. */
    static <T extends Activity> T openFromMenu(Activity main, int itemId, Class<T> screen) {
        shadowOf(main).clickMenuItem(itemId);
        return open(shadowOf(app()).getNextStartedActivity(), screen);
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Launcher.settle();
        return activity;
    }

    /** The activity that the notification with this id opens when tapped. */
    static Activity openNotification(int id) throws Exception {
        Intent intent = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
        return open(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Ticks (or unticks) the row of this contact on the Birthdays or Anniversaries screen. */
    static void tick(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.contactName)).getText().toString())) {
                row.findViewById(R.id.checkBox).performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The stored reminder row of this contact, or null. */
    static ContentValues row(String name) {
        return Screens.row("contact_name=?", name);
    }

    static void setRow(String name, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app().getContentResolver().update(DBProvider.CONTENT_URI, values, "contact_name=?", new String[]{name});
    }

    /** The alarm set for this receiver, count and type, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, int count, int type) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("count", 0) == count && intent.getIntExtra("type", 0) == type) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers the alarm as the host does, then runs the services the receiver starts. */
    static void fire(Class<?> receiver, int count, int type) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver, count, type);
        assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        Launcher.settle();
        runStartedServices();
    }

    /** Runs each service the app started until it stops itself (BootService works on a thread). */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Launcher.settle();
        }
    }

    /** The list of a fragment of this screen (the reminders tab, an Events tab). */
    static ListView list(FragmentActivity screen, Class<? extends Fragment> fragment, int listId) {
        for (Fragment shown : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(shown)) {
                return (ListView) shown.getView().findViewById(listId);
            }
        }
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /** Taps the row that shows this name; false when no row shows it. */
    static boolean tapRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                Launcher.settle();
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The host is a phone: the popups call, text and mail straight away, with no chooser. */
    static void phone() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** Picks the item of the bottom sheet on screen. */
    static void sheet(int itemId) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = find(sheet.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                Launcher.settle();
                return;
            }
        }
        throw new AssertionError("no such item in the sheet");
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
