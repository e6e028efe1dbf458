package com.ixlavan.callreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.ixlavan.callreminder.receivers.AlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.WeakHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/**
 * What the reminder tests do as the user and as the host: taps through the app's screens, the
 * contacts app's part, the alarm the AlarmManager delivers; and what they read back.
 */
final class RemindersUser {

    private static final Map<Activity, ActivityController<? extends Activity>> screens = new WeakHashMap<>();

    private RemindersUser() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen that from asked for last, brought up as the system would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
        }
        return bringUp(intent);
    }

    static Activity bringUp(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            screens.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user leaves the screen for another app or screen and comes back to it. */
    static void leaveAndReturn(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
    }

    /** MainActivity's FAB, then an option of ChooseReminder (R.id.callReminder, ...). */
    static Activity choose(Activity main, int option) {
        main.findViewById(R.id.fabBtn).performClick();
        Activity choose = next(main);
        choose.findViewById(option).performClick();
        return next(choose);
    }

    static void type(Activity screen, int field, String text) {
        type(screen.getWindow().getDecorView(), field, text);
    }

    static void type(View root, int field, String text) {
        ((EditText) root.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The date and time pickers' answers: dayOffset days from today at hour:minute. */
    static Calendar pickDateTime(Activity screen, int dayOffset, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, dayOffset);
        ((CalendarDatePickerDialogFragment.OnDateSetListener) screen).onDateSet(null,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        ((RadialTimePickerDialogFragment.OnTimeSetListener) screen).onTimeSet(null, hour, minute);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day;
    }

    /** The save button; the create and edit screens save 100 ms after the tap. */
    static void save(Activity screen) {
        screen.findViewById(R.id.fabBtn).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A reminder made through ChooseReminder and its screen; null name/number/note stay empty. */
    static void create(Activity main, int option, String name, String number, String note,
                       int dayOffset, int hour, int minute) {
        Activity screen = choose(main, option);
        if (name != null) {
            type(screen, R.id.nameEntry, name);
            type(screen, R.id.numberEntry, number);
        }
        if (note != null) {
            type(screen, R.id.noteEntry, note);
        }
        pickDateTime(screen, dayOffset, hour, minute);
        save(screen);
    }

    /**
     * Runs the main thread until done holds, then until the lists' loads (background threads,
     * reloads after a change included) are over, so a later tap reads the cursor on screen.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Launcher.settle();
    }

    /** The list of MainActivity's tab (0 reminders, 2 history), once it shows rows rows. */
    static ListView tabList(Activity main, int tab, int rows) {
        ListView list = (ListView) ((FragmentActivity) main).getSupportFragmentManager().getFragments()
                .get(tab).getView().findViewById(android.R.id.list);
        return shows(list, rows);
    }

    static ListView shows(final ListView list, final int rows) {
        await(() -> list.getCount() == rows);
        return list;
    }

    /** The first text of each of the list's rows (the name, or a misc reminder's note). */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    /** The list, once its rows start with these names. */
    static ListView showsNames(final ListView list, String... expected) {
        final List<String> names = Arrays.asList(expected);
        await(() -> list.getCount() == names.size() && names(list).equals(names));
        return list;
    }

    /** The texts of the list's rows, each row's texts joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A tap on the list's row at position. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** The item of the bottom sheet on screen (R.id.edit, R.id.delete, ...). */
    static void tapSheetItem(int itemId) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        AbsListView grid = Launcher.find(sheet.getWindow().getDecorView(), AbsListView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == itemId) {
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("the sheet has no such item");
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void tapButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapItem(AlertDialog dialog, int position) {
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The reminder rows matching selection, each as its column values. */
    static List<ContentValues> reminders(String selection, String... args) {
        return CallsHost.rows(selection, args);
    }

    /** The one reminder with this name, note or number. */
    static ContentValues reminder(String name) {
        List<ContentValues> rows = reminders("contact_name=? OR note=? OR contact_number=?", name, name, name);
        if (rows.size() != 1) {
            throw new AssertionError(rows.size() + " rows for " + name);
        }
        return rows.get(0);
    }

    /** AlarmReceiver's alarms: count -> trigger time, with the type checked to be type. */
    static Map<Integer, Long> alarms(int type) {
        Map<Integer, Long> alarms = new WeakHashMap<>();
        ShadowAlarmManager manager = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("type", -1) == type) {
                alarms.put(intent.getIntExtra("count", -1), alarm.triggerAtTime);
            }
        }
        return alarms;
    }

    /** The AlarmManager delivers the reminder alarm of count; the service it starts runs. */
    static void fire(int count) {
        ShadowAlarmManager manager = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("count", -1) == count) {
                app().sendBroadcast(intent);
            }
        }
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        try {
            Service service = Robolectric.buildService(
                    Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start).create().get();
            service.onStartCommand(start, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A contacts app that answers intents like request (e.g. ACTION_PICK on phones). */
    static void installContactsApp(Intent request) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.contacts";
        info.activityInfo.name = "com.android.contacts.activities.ContactSelectionActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(request, info);
    }

    /**
     * The contacts app's editor, opened by request: the user keeps the number it was given, saves
     * the contact under typedName, and the editor returns the new contact's lookup URI.
     */
    static Intent contactsAppSaves(Intent request, String typedName) {
        long rawContactId = HostProviders.addContact(app(), typedName);
        HostProviders.addPhone(app(), rawContactId, request.getStringExtra(ContactsContract.Intents.Insert.PHONE),
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                HostProviders.contactId(app(), rawContactId));
        return new Intent().setData(ContactsContract.Contacts.getLookupUri(app().getContentResolver(), contact));
    }
}
