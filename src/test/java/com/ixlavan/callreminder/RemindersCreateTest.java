/*
 * Creates each kind of reminder the way a user would. MainActivity is started, a create screen is
 * opened with choose, fields are typed or picked, and save is tapped. The checks then cover the
 * stored row, the map of alarms for its type, and MainActivity's list. Contacts, numbers, emails
 * and call-log entries are seeded through HostProviders. Pickers are answered by handing a result
 * intent back to the screen, or by running the picker activity itself. The quick-time presets are
 * reached from the create screens and from Settings, both as a free user and, through PaidUser, as
 * a paid one.
 */
package com.ixlavan.callreminder;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ixlavan.callreminder.RemindersUser.alarms;
import static com.ixlavan.callreminder.RemindersUser.app;
import static com.ixlavan.callreminder.RemindersUser.bringUp;
import static com.ixlavan.callreminder.RemindersUser.choose;
import static com.ixlavan.callreminder.RemindersUser.dialog;
import static com.ixlavan.callreminder.RemindersUser.installContactsApp;
import static com.ixlavan.callreminder.RemindersUser.leaveAndReturn;
import static com.ixlavan.callreminder.RemindersUser.message;
import static com.ixlavan.callreminder.RemindersUser.next;
import static com.ixlavan.callreminder.RemindersUser.pickDateTime;
import static com.ixlavan.callreminder.RemindersUser.reminder;
import static com.ixlavan.callreminder.RemindersUser.reminders;
import static com.ixlavan.callreminder.RemindersUser.rows;
import static com.ixlavan.callreminder.RemindersUser.save;
import static com.ixlavan.callreminder.RemindersUser.shows;
import static com.ixlavan.callreminder.RemindersUser.tabList;
import static com.ixlavan.callreminder.RemindersUser.tapButton;
import static com.ixlavan.callreminder.RemindersUser.tapItem;
import static com.ixlavan.callreminder.RemindersUser.tapRow;
import static com.ixlavan.callreminder.RemindersUser.text;
import static com.ixlavan.callreminder.RemindersUser.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlavan.callreminder.premium_tour.PremiumTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Creating call, SMS, email and misc reminders from MainActivity's FAB and ChooseReminder, and the
 * quick-time presets they offer (TimeValues).
 */
@RunWith(AppTestRunner.class)
public class RemindersCreateTest {

    @Test
    public void callReminderWithPickedContactRepeatAndRingtone() {
        Activity main = Launcher.start();
        // A contact with one mobile number. The returned phone Uri is the data the picker result
        // hands back.
        long dee = HostProviders.addContact(app(), "Dee Example");
        Uri deePhone = HostProviders.addPhone(app(), dee, "555-0199", Phone.TYPE_MOBILE);
        installContactsApp(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI));

        Activity screen = choose(main, R.id.callReminder);
        // A first save with nothing entered must be refused with the name-and-number message and
        // must write no row.
        save(screen);
        assertEquals(app().getString(R.string.name_number_required), message(dialog()));
        assertEquals(0, reminders(null).size());
        tapButton(dialog(), BUTTON_POSITIVE);

        screen.findViewById(R.id.contactPicker).performClick();
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The pick result is delivered straight back to the screen, as if the picker had returned
        // the phone Uri.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(deePhone));
        Calendar when = pickDateTime(screen, 1, 9, 30);
        ((CreateCallReminder) screen).onRecurrenceSet("FREQ=WEEKLY;WKST=SU;BYDAY=MO");
        screen.findViewById(R.id.ringtoneContainer).performClick();
        IntentForResult ringtones = shadowOf(screen).getNextStartedActivityForResult();
        Uri chimes = Uri.parse("content://media/internal/audio/media/chimes");
        // The ringtone picker's answer arrives in EXTRA_RINGTONE_PICKED_URI, and its Uri string is
        // what the row stores.
        shadowOf(screen).receiveResult(ringtones.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chimes));
        save(screen);

        assertTrue(screen.isFinishing());
        ContentValues row = reminder("Dee Example");
        assertEquals(1, (int) row.getAsInteger("reminder_type"));
        assertEquals(1, (int) row.getAsInteger("active"));
        assertEquals(HostProviders.contactId(app(), dee), row.getAsString("contact_id"));
        assertEquals("555-0199", row.getAsString("contact_number"));
        // Dividing both times by 60000 compares whole minutes since the epoch. For example,
        // 9:30:00 and 9:30:59 fall in the same minute, so seconds in the stored time do not
        // matter.
        assertEquals(when.getTimeInMillis() / 60000, row.getAsLong("reminder_time") / 60000);
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO", row.getAsString("rrule"));
        // repeat_text must be the readable form of the RRULE given to onRecurrenceSet.
        assertEquals("Weekly on Monday", row.getAsString("repeat_text"));
        assertEquals(chimes.toString(), row.getAsString("ringtone"));
        // alarms(1) maps the count of each type-1 reminder to its trigger time, and the row's
        // count must map to its reminder_time.
        assertEquals(row.getAsLong("reminder_time"), alarms(1).get(row.getAsInteger("count")));
        // The last argument of tabList matches the number of rows each test has created.
        assertTrue(rows(tabList(main, 0, 1)).get(0).startsWith("Dee Example"));
    }

    @Test
    public void createScreensTakeTheQuickTimeChosenInSettings() {
        Activity main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = next(main);
        tapPreference(settings, "quick_time_default");
        // The preference opens a framework AlertDialog, so it is taken from ShadowAlertDialog, not
        // from the dialog() helper used for the support dialogs.
        android.app.AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 is chosen, and both create screens below must then show it as 5 minutes.
        choices.getListView().performItemClick(null, 0, 0);
        // What the list dialog's posted dismiss does; Robolectric doesn't run posts on its window.
        choices.dismiss();

        // The call screen reads the same choice.
        Activity call = choose(main, R.id.callReminder);
        call.findViewById(R.id.quickTimeBtn).performClick();
        // The spaces inside and after the label are part of the expected text.
        assertEquals("5  minutes  ", text(call, R.id.quickTime));
        call.finish();

        Activity screen = choose(main, R.id.smsReminder);
        type(screen, R.id.nameEntry, "Bob Example");
        type(screen, R.id.numberEntry, "555-0101");
        save(screen);
        // An SMS reminder needs a name, a number and a message, so this save with no message must
        // be refused.
        assertEquals(app().getString(R.string.name_number_message_required), message(dialog()));
        assertEquals(0, reminders(null).size());
        tapButton(dialog(), BUTTON_POSITIVE);

        type(screen, R.id.noteEntry, "Happy birthday");
        screen.findViewById(R.id.quickTimeBtn).performClick();
        assertEquals("5  minutes  ", text(screen, R.id.quickTime));
        // before and after bracket the save, so the stored time must fall between them plus 300000
        // ms, the five minutes picked.
        long before = System.currentTimeMillis();
        save(screen);
        long after = System.currentTimeMillis();

        ContentValues row = reminder("Bob Example");
        assertEquals(2, (int) row.getAsInteger("reminder_type"));
        assertEquals("Happy birthday", row.getAsString("note"));
        // confirm_before_sending is expected as 1 without any toggle being tapped.
        assertEquals(1, (int) row.getAsInteger("confirm_before_sending"));
        long time = row.getAsLong("reminder_time");
        assertTrue(time >= before + 300000 && time <= after + 300000);
        assertEquals(time, (long) alarms(2).get(row.getAsInteger("count")));
    }

    @Test
    public void emailReminderFromTheCallLogGetsNoPhoneNumberAsAddress() {
        Activity main = Launcher.start();
        long dee = HostProviders.addContact(app(), "Dee Example");
        HostProviders.addPhone(app(), dee, "555-0199", Phone.TYPE_MOBILE);
        HostProviders.addEmail(app(), dee, "dee@example.com", Email.TYPE_WORK);
        HostProviders.addCall(app(), "555-0199", "Dee Example", CallLog.Calls.INCOMING_TYPE,
                System.currentTimeMillis() - 3600000, 60);

        Activity screen = choose(main, R.id.emailReminder);
        type(screen, R.id.noteEntry, "Send the report");
        screen.findViewById(R.id.callLogPicker).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The call-log picker is really started with bringUp. Its first row is tapped, and its
        // result code and intent are handed back to the create screen.
        Activity callLog = bringUp(pick.intent);
        tapRow(shows((ListView) callLog.findViewById(R.id.list), 1), 0);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(callLog).getResultCode(), shadowOf(callLog).getResultIntent());
        assertEquals("Dee Example", text(screen, R.id.nameEntry));
        // Picking from the call log fills in the name but leaves the address empty for an email
        // reminder. The next save is therefore refused until an address is typed.
        assertEquals("", text(screen, R.id.numberEntry));
        save(screen);
        assertEquals(app().getString(R.string.name_email_message_required), message(dialog()));
        assertEquals(0, reminders(null).size());
        tapButton(dialog(), BUTTON_POSITIVE);

        type(screen, R.id.numberEntry, "dee@example.com");
        Calendar when = pickDateTime(screen, 2, 8, 0);
        save(screen);

        ContentValues row = reminder("Dee Example");
        assertEquals(4, (int) row.getAsInteger("reminder_type"));
        assertEquals("dee@example.com", row.getAsString("contact_number"));
        // contact_id still links the row to the picked contact, even though the address was typed
        // by hand.
        assertEquals(HostProviders.contactId(app(), dee), row.getAsString("contact_id"));
        assertEquals(when.getTimeInMillis() / 60000, row.getAsLong("reminder_time") / 60000);
        assertEquals(row.getAsLong("reminder_time"), alarms(4).get(row.getAsInteger("count")));
    }

    @Test
    public void miscReminderNeedsANote() {
        Activity main = Launcher.start();
        Activity screen = choose(main, R.id.miscReminder);
        save(screen);
        // A misc reminder has no contact, so the only required field is the note.
        assertEquals(app().getString(R.string.misc_note_required), message(dialog()));
        assertEquals(0, reminders(null).size());
        tapButton(dialog(), BUTTON_POSITIVE);

        type(screen, R.id.noteEntry, "Water plants");
        Calendar when = pickDateTime(screen, 3, 18, 0);
        save(screen);

        ContentValues row = reminder("Water plants");
        assertEquals(3, (int) row.getAsInteger("reminder_type"));
        assertEquals(when.getTimeInMillis() / 60000, row.getAsLong("reminder_time") / 60000);
        assertEquals(row.getAsLong("reminder_time"), alarms(3).get(row.getAsInteger("count")));
        assertTrue(rows(tabList(main, 0, 1)).get(0).startsWith("Water plants"));
    }

    @Test
    public void presetsArePremiumForFreeUsers() {
        Activity main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = next(main);
        // For a free user, the snooze-presets preference opens the time-values screen, which at
        // once shows the premium dialog.
        tapPreference(settings, "time_values_snooze");
        Activity values = next(settings);

        AlertDialog premium = dialog();
        assertEquals(app().getString(R.string.premium_editing_values), message(premium));
        // The positive button starts PremiumTour. The neutral button then closes the time-values
        // screen.
        tapButton(premium, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PremiumTour.class.getName(), shadowOf(values).getNextStartedActivity().getComponent().getClassName());
        tapButton(premium, BUTTON_NEUTRAL);
        assertTrue(values.isFinishing());
        // Nine stored values of type 1 remain, as nothing was edited.
        assertEquals(9, timeValues(1).size());
    }

    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void paidUserEditsQuickTimePresetsFromTheCreateScreen() {
        Activity main = Launcher.start();
        Activity screen = choose(main, R.id.callReminder);
        screen.findViewById(R.id.quickTimeBtn).performClick();
        screen.findViewById(R.id.quickTime).performClick();
        // Item 4 of the quick-time list is expected to read 1 hour.
        tapItem(dialog(), 4);
        assertEquals("1  hour  ", text(screen, R.id.quickTime));
        screen.findViewById(R.id.quickTime).performClick();
        // The neutral button opens the time-values editor, which must list five presets.
        tapButton(dialog(), BUTTON_NEUTRAL);
        Activity values = next(screen);
        ListView list = shows((ListView) values.findViewById(R.id.listView), 5);

        // Adds a 2-hour value through the FAB dialog, making six rows.
        values.findViewById(R.id.fabBtn).performClick();
        type(dialog().getWindow().getDecorView(), R.id.hours, "2");
        tapButton(dialog(), BUTTON_POSITIVE);
        shows(list, 6);
        // Tapping the first row opens the same dialog, this time to change that value to 10
        // minutes.
        tapRow(list, 0);
        type(dialog().getWindow().getDecorView(), R.id.minutes, "10");
        tapButton(dialog(), BUTTON_POSITIVE);
        // Deletes the last row four times. The list goes from 6 to 5, 4 and 3, and the fourth
        // delete is refused because three is the minimum, which leaves three rows and the
        // requirement toast.
        for (int left = 5; left >= 2; left--) {
            list.getChildAt(list.getChildCount() - 1).findViewById(R.id.deleteIcon).performClick();
            shows(list, Math.max(left, 3));
        }
        assertEquals(app().getString(R.string.delete_values_requirement), ShadowToast.getTextOfLatestToast());
        List<Integer> expected = new ArrayList<>();
        expected.add(600);
        expected.add(900);
        expected.add(1800);
        // The remaining values are in seconds, sorted ascending by the query: 600, 900 and 1800
        // are 10, 15 and 30 minutes.
        assertEquals(expected, timeValues(2));

        values.finish();
        // After leaving and returning, the screen must show 30 minutes, since the 1-hour preset it
        // had chosen was deleted.
        leaveAndReturn(screen);
        assertEquals("30  minutes  ", text(screen, R.id.quickTime));
        type(screen, R.id.nameEntry, "Ann Example");
        type(screen, R.id.numberEntry, "555-0100");
        long before = System.currentTimeMillis();
        save(screen);
        long time = reminder("Ann Example").getAsLong("reminder_time");
        // 30 minutes is 1800000 ms, so the reminder time must fall that far after the window
        // around the save.
        assertTrue(time >= before + 1800000 && time <= System.currentTimeMillis() + 1800000);
    }

    /** A tap on the settings screen's preference with that key. */
    private static void tapPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // The preference's position in the root adapter is found by identity, and onItemClick at
        // that position clicks it as a tap would. A key that is not listed fails the test.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Reads the stored values of one type in ascending order. An empty result fails the test, so a
     * wrong type number cannot pass silently.
     */
    private static List<Integer> timeValues(int valueType) {
        List<Integer> values = new ArrayList<>();
        Cursor cursor = app().getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, new String[]{"time_value"},
                "time_value_type=?", new String[]{String.valueOf(valueType)}, "time_value");
        while (cursor.moveToNext()) {
            values.add(cursor.getInt(0));
        }
        cursor.close();
        assertFalse(values.isEmpty());
        return values;
    }
}
