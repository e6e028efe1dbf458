/*
 * Drives the app through Robolectric as a user would, following reminders out of the main list:
 * into history when their alarm fires, into the trash when deleted, and into a new contact when
 * the contacts app saves their number. Each test starts the main screen with Launcher.start,
 * builds reminders through the RemindersUser helpers, and then checks both the rows DBProvider
 * holds and what the lists show. Deleted reminders stay as rows that the trash screen lists.
 * Purging there removes the row, while restoring goes through the edit screen and needs the
 * PaidUser shadow. Rows are looked up by name, note or number, and each lookup must match exactly
 * one row, so each test gives them distinct values.
 */
package com.ixlavan.callreminder;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ixlavan.callreminder.RemindersUser.alarms;
import static com.ixlavan.callreminder.RemindersUser.app;
import static com.ixlavan.callreminder.RemindersUser.contactsAppSaves;
import static com.ixlavan.callreminder.RemindersUser.create;
import static com.ixlavan.callreminder.RemindersUser.dialog;
import static com.ixlavan.callreminder.RemindersUser.fire;
import static com.ixlavan.callreminder.RemindersUser.message;
import static com.ixlavan.callreminder.RemindersUser.names;
import static com.ixlavan.callreminder.RemindersUser.next;
import static com.ixlavan.callreminder.RemindersUser.pickDateTime;
import static com.ixlavan.callreminder.RemindersUser.reminder;
import static com.ixlavan.callreminder.RemindersUser.reminders;
import static com.ixlavan.callreminder.RemindersUser.save;
import static com.ixlavan.callreminder.RemindersUser.shows;
import static com.ixlavan.callreminder.RemindersUser.showsNames;
import static com.ixlavan.callreminder.RemindersUser.tabList;
import static com.ixlavan.callreminder.RemindersUser.tapButton;
import static com.ixlavan.callreminder.RemindersUser.tapRow;
import static com.ixlavan.callreminder.RemindersUser.tapSheetItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Where reminders go after the list: history once done, the trash (DeletedRemindersList) once
 * deleted, and the contacts app for a number that has no contact yet.
 */
@RunWith(AppTestRunner.class)
public class RemindersTrashTest {

    @Test
    public void doneReminderShowsInHistory() {
        Activity main = Launcher.start();
        // Ann is due tomorrow at 9:00 and the note-only reminder two days out at 8:00, so only
        // Ann's alarm is fired below.
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        create(main, R.id.miscReminder, null, null, "Water plants", 2, 8, 0);
        // fire broadcasts every scheduled alarm whose count extra matches this row's count, then
        // runs the service that the broadcast starts.
        fire(reminder("Ann Example").getAsInteger("count"));

        // A fired reminder stays in the table with active set to 0 rather than being deleted.
        assertEquals(0, (int) reminder("Ann Example").getAsInteger("active"));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Tab 2 is history, and tabList waits for it to hold exactly one row. The reminders tab
        // must still hold the misc reminder alone.
        assertEquals(Arrays.asList("Ann Example"), names(showsNames(tabList(main, 2, 1), "Ann Example")));
        assertEquals(Arrays.asList("Water plants"), names(showsNames(tabList(main, 0, 1), "Water plants")));
    }

    @Test
    public void trashRestoreIsPremiumAndPurgeDeletesTheRow() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        create(main, R.id.smsReminder, "Bob Example", "555-0101", "Happy birthday", 2, 12, 0);
        // Row 0 is Ann, due a day before Bob, as the trash list below confirms.
        tapRow(tabList(main, 0, 2), 0);
        tapSheetItem(R.id.delete);
        // Opens the trash through the options menu. next builds that screen from the intent
        // MainActivity started.
        shadowOf(main).clickMenuItem(R.id.action_deleted_reminders);
        Activity trash = next(main);
        ListView list = showsNames((ListView) trash.findViewById(android.R.id.list), "Ann Example");

        // Without PaidUser, tapping a trashed row shows the upgrade message instead of an editor,
        // so no activity is started.
        tapRow(list, 0);
        assertEquals(app().getString(R.string.free_version_edit_reminder), message(dialog()));
        assertNull(shadowOf(trash).getNextStartedActivity());
        tapButton(dialog(), AlertDialog.BUTTON_NEUTRAL);

        // The purge acts on checked rows. Its delete view is found through the window's decor
        // view, and the looper is idled so the deletion runs before the query.
        list.setItemChecked(0, true);
        trash.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        // Purging removes the row itself, unlike the first delete, and leaves Bob's reminder
        // untouched and active.
        assertEquals(0, reminders("contact_name=?", "Ann Example").size());
        shows(list, 0);
        assertEquals(1, (int) reminder("Bob Example").getAsInteger("active"));
    }

    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void paidUserRestoresFromTheTrash() {
        Activity main = Launcher.start();
        create(main, R.id.emailReminder, "Cy Example", "cy@example.com", "Send the report", 1, 12, 0);
        // The count is read before deleting because it keys the reminder's alarm, which is checked
        // after restoring.
        int count = reminder("Cy Example").getAsInteger("count");
        tapRow(tabList(main, 0, 1), 0);
        tapSheetItem(R.id.delete);
        shadowOf(main).clickMenuItem(R.id.action_deleted_reminders);
        Activity trash = next(main);
        ListView list = showsNames((ListView) trash.findViewById(android.R.id.list), "Cy Example");

        // With PaidUser the same tap opens the editor that matches the reminder type, here the
        // email one.
        tapRow(list, 0);
        Activity editor = next(trash);
        assertTrue(editor instanceof EditEmailReminder);
        Calendar when = pickDateTime(editor, 5, 12, 0);
        save(editor);

        ContentValues row = reminder("Cy Example");
        assertEquals(1, (int) row.getAsInteger("active"));
        // The returned Calendar keeps the current seconds and milliseconds, so only whole minutes
        // are compared. For example, 12:00:37.412 and 12:00:00.000 divide to the same minute.
        assertEquals(when.getTimeInMillis() / 60000, row.getAsLong("reminder_time") / 60000);
        // A type 4 alarm must be scheduled under the same count at the saved reminder time.
        assertEquals(row.getAsLong("reminder_time"), alarms(4).get(count));
        // A restored reminder leaves the trash, so its list empties.
        shows(list, 0);
    }

    @Test
    public void unknownNumberLinkedToANewContactFromTheList() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Plumber", "555-0142", null, 1, 10, 0);
        ListView list = tabList(main, 0, 1);

        // Tapping a row's picture first asks to add the number to contacts. Accepting starts the
        // contacts editor for a result.
        list.getChildAt(0).findViewById(R.id.pic).performClick();
        assertEquals(app().getString(R.string.add_to_contacts), message(dialog()));
        tapButton(dialog(), BUTTON_POSITIVE);
        IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.intent.getAction());
        // contactsAppSaves stores a contact under the new name with the intent's PHONE extra, and
        // returns its lookup URI as the result data.
        Intent saved = contactsAppSaves(editor.intent, "Pat Plumber");
        shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK, saved);

        // The row is fetched by number because its name has changed to the saved one.
        assertLinked(reminder("555-0142"), saved, "Pat Plumber");
        showsNames(list, "Pat Plumber");
    }

    @Test
    public void unknownNumberLinkedToANewContactFromTheTrash() {
        Activity main = Launcher.start();
        create(main, R.id.smsReminder, "Electrician", "555-0143", "Quote?", 1, 10, 0);
        tapRow(tabList(main, 0, 1), 0);
        tapSheetItem(R.id.delete);
        shadowOf(main).clickMenuItem(R.id.action_deleted_reminders);
        Activity trash = next(main);
        ListView list = showsNames((ListView) trash.findViewById(android.R.id.list), "Electrician");

        // From the trash, the picture tap starts ACTION_INSERT with no dialog and the reminder's
        // name prefilled. The list instead asked first and used ACTION_INSERT_OR_EDIT.
        list.getChildAt(0).findViewById(R.id.pic).performClick();
        IntentForResult editor = shadowOf(trash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, editor.intent.getAction());
        assertEquals("Electrician", editor.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        Intent saved = contactsAppSaves(editor.intent, "Eli Electrician");
        shadowOf(trash).receiveResult(editor.intent, Activity.RESULT_OK, saved);

        assertLinked(reminder("555-0143"), saved, "Eli Electrician");
    }

    /** The row holds the contact the contacts app saved: its id, name and lookup URI. */
    private static void assertLinked(ContentValues row, Intent saved, String name) {
        // A lookup URI ends with the contact's numeric id. Its last segment is therefore compared
        // both with contact_id and with the last segment of photo_uri.
        assertEquals(saved.getData().getLastPathSegment(), row.getAsString("contact_id"));
        assertEquals(name, row.getAsString("contact_name"));
        assertEquals(saved.getData().getLastPathSegment(),
                android.net.Uri.parse(row.getAsString("photo_uri")).getLastPathSegment());
    }
}
