/*
 * Each test creates its reminders through create, which types them in through the create screens,
 * and takes the first tab's list with tabList. It then drives the menu, the search field, the row
 * sheet or the snackbar. The checks cover the names the list shows (through showsNames and names),
 * the stored rows, the alarm maps per type, and the text handed to the share chooser.
 */
package com.ixlavan.callreminder;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.ixlavan.callreminder.RemindersUser.alarms;
import static com.ixlavan.callreminder.RemindersUser.app;
import static com.ixlavan.callreminder.RemindersUser.await;
import static com.ixlavan.callreminder.RemindersUser.create;
import static com.ixlavan.callreminder.RemindersUser.dialog;
import static com.ixlavan.callreminder.Launcher.find;
import static com.ixlavan.callreminder.RemindersUser.message;
import static com.ixlavan.callreminder.RemindersUser.names;
import static com.ixlavan.callreminder.RemindersUser.next;
import static com.ixlavan.callreminder.RemindersUser.pickDateTime;
import static com.ixlavan.callreminder.RemindersUser.reminder;
import static com.ixlavan.callreminder.RemindersUser.save;
import static com.ixlavan.callreminder.RemindersUser.showsNames;
import static com.ixlavan.callreminder.RemindersUser.tabList;
import static com.ixlavan.callreminder.RemindersUser.tapButton;
import static com.ixlavan.callreminder.RemindersUser.tapItem;
import static com.ixlavan.callreminder.RemindersUser.tapRow;
import static com.ixlavan.callreminder.RemindersUser.tapSheetItem;
import static com.ixlavan.callreminder.RemindersUser.text;
import static com.ixlavan.callreminder.RemindersUser.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.callreminder.premium_tour.PremiumTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The reminders tab of MainActivity: its filter (MainActivity's menu), search and sort, the
 * editors behind the premium gate, inline notes, deleting with undo, and the text export.
 */
@RunWith(AppTestRunner.class)
public class RemindersListTest {

    @Test
    public void filterFromTheMainMenu() {
        Activity main = Launcher.start();
        // create takes the option, name, number and note, then the days ahead, hour and minute.
        // Offsets 0, 1, 6 and 7 sit on both sides of the seven-day filter: the sixth-day row is
        // inside it and the seventh-day row is not.
        create(main, R.id.callReminder, "Ann Today", "555-0100", null, 0, 0, 5);
        create(main, R.id.smsReminder, "Bob Tomorrow", "555-0101", "Call back", 1, 12, 0);
        create(main, R.id.emailReminder, "Cy Sixth", "cy@example.com", "Report", 6, 12, 0);
        create(main, R.id.miscReminder, null, null, "Seventh day", 7, 12, 0);
        ListView list = tabList(main, 0, 4);

        shadowOf(main).clickMenuItem(R.id.action_filter_today);
        assertEquals(Arrays.asList("Ann Today"), names(showsNames(list, "Ann Today")));
        shadowOf(main).clickMenuItem(R.id.action_filter_tomorrow);
        assertEquals(Arrays.asList("Bob Tomorrow"), names(showsNames(list, "Bob Tomorrow")));
        shadowOf(main).clickMenuItem(R.id.action_filter_next_seven);
        assertEquals(Arrays.asList("Ann Today", "Bob Tomorrow", "Cy Sixth"),
                names(showsNames(list, "Ann Today", "Bob Tomorrow", "Cy Sixth")));
        shadowOf(main).clickMenuItem(R.id.action_filter_all);
        assertEquals(Arrays.asList("Ann Today", "Bob Tomorrow", "Cy Sixth", "Seventh day"),
                names(showsNames(list, "Ann Today", "Bob Tomorrow", "Cy Sixth", "Seventh day")));
    }

    @Test
    public void searchAndSort() {
        Activity main = Launcher.start();
        // The number is stored with punctuation, yet searching its digits 0100100 must find it.
        // Upper-case REPORT must match a note and lower-case bob a name, so search ignores case.
        create(main, R.id.callReminder, "Ann Example", "(555) 010-0100", null, 2, 9, 0);
        create(main, R.id.smsReminder, "Bob Example", "555-0101", "Happy birthday", 1, 12, 0);
        create(main, R.id.emailReminder, "Cy Example", "cy@example.com", "Send the report", 3, 12, 0);
        create(main, R.id.miscReminder, null, null, "Water plants", 4, 8, 0);
        ListView list = tabList(main, 0, 4);

        shadowOf(main).clickMenuItem(R.id.action_search);
        EditText search = (EditText) main.findViewById(R.id.searchEditText);
        search.setText("0100100");
        assertEquals(Arrays.asList("Ann Example"), names(showsNames(list, "Ann Example")));
        search.setText("REPORT");
        assertEquals(Arrays.asList("Cy Example"), names(showsNames(list, "Cy Example")));
        search.setText("bob");
        assertEquals(Arrays.asList("Bob Example"), names(showsNames(list, "Bob Example")));
        main.findViewById(R.id.cancelSearch).performClick();

        // Sort option i must give row i of this table. The rows are dated 2, 1, 3 and 4 days ahead
        // for Ann, Bob, Cy and the misc note.
        String[][] orders = {
                {"Water plants", "Ann Example", "Bob Example", "Cy Example"},
                {"Bob Example", "Ann Example", "Cy Example", "Water plants"},
                {"Water plants", "Cy Example", "Ann Example", "Bob Example"},
                {"Ann Example", "Bob Example", "Water plants", "Cy Example"}};
        for (int order = 0; order < orders.length; order++) {
            shadowOf(main).clickMenuItem(R.id.action_sort);
            tapItem(dialog(), order);
            assertEquals(Arrays.asList(orders[order]), names(showsNames(list, orders[order])));
        }
    }

    @Test
    public void editorIsPremiumForFreeUsers() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        tapRow(tabList(main, 0, 1), 0);
        // Tapping a row opens a sheet, and for a free user its edit item shows the premium dialog
        // instead of an editor.
        tapSheetItem(R.id.edit);

        AlertDialog premium = dialog();
        assertEquals(app().getString(R.string.free_version_edit_reminder), message(premium));
        tapButton(premium, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PremiumTour.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only PremiumTour was started, and no editor follows it.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void paidUserEditsAReminder() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        // The count is read before the edit so the test can check that the edit keeps it.
        int count = reminder("Ann Example").getAsInteger("count");
        tapRow(tabList(main, 0, 1), 0);
        tapSheetItem(R.id.edit);
        Activity editor = next(main);
        assertTrue(editor instanceof EditCallReminder);
        assertEquals("Ann Example", text(editor, R.id.nameEntry));

        type(editor, R.id.noteEntry, "Ask about the invoice");
        Calendar when = pickDateTime(editor, 2, 10, 15);
        save(editor);

        ContentValues row = reminder("Ann Example");
        assertEquals("Ask about the invoice", row.getAsString("note"));
        assertEquals(when.getTimeInMillis() / 60000, row.getAsLong("reminder_time") / 60000);
        assertEquals(count, (int) row.getAsInteger("count"));
        // Exactly one type-1 alarm exists after the edit, under the same count, so the old one was
        // replaced, not doubled.
        assertEquals(1, alarms(1).size());
        assertEquals(row.getAsLong("reminder_time"), alarms(1).get(count));
    }

    @Test
    public void noteEditedInline() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        create(main, R.id.smsReminder, "Bob Example", "555-0101", "Happy birthday", 2, 12, 0);
        ListView list = tabList(main, 0, 2);

        list.getChildAt(0).findViewById(R.id.noteContainer).performClick();
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.noteEditText)).setText("Ask about the invoice");
        tapButton(editor, BUTTON_POSITIVE);
        assertEquals("Ask about the invoice", reminder("Ann Example").getAsString("note"));
        // await waits until the redrawn row's note view has text, and only then is the text
        // compared.
        await(() -> ((TextView) list.getChildAt(0).findViewById(R.id.note)).getText().length() > 0);
        assertEquals("Ask about the invoice", text(list.getChildAt(0), R.id.note));

        // An SMS row's note is a premium edit: nothing opens for a free user.
        list.getChildAt(1).findViewById(R.id.noteContainer).performClick();
        // The latest dialog is still the first one, which shows that no new editor opened.
        assertSame(editor, dialog());
    }

    @Test
    public void deletedToTheTrashWithUndo() {
        Activity main = Launcher.start();
        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        create(main, R.id.smsReminder, "Bob Example", "555-0101", "Happy birthday", 2, 12, 0);
        create(main, R.id.miscReminder, null, null, "Water plants", 3, 8, 0);
        ListView list = tabList(main, 0, 3);
        int ann = reminder("Ann Example").getAsInteger("count");

        tapRow(list, 0);
        tapSheetItem(R.id.delete);
        ContentValues row = reminder("Ann Example");
        // Delete moves the row to the trash, setting active to 2 and stamping date_deleted, and
        // cancels its alarm.
        assertEquals(2, (int) row.getAsInteger("active"));
        assertNotNull(row.getAsLong("date_deleted"));
        assertFalse(alarms(1).containsKey(ann));
        showsNames(list, "Bob Example", "Water plants");
        assertEquals("1 " + app().getString(R.string.main_deleted), snackbarText(main));

        // The snackbar's action is found as a Button inside its layout. Idling the main looper
        // afterwards lets the undo run before the checks.
        find(find(main.getWindow().getDecorView(), Snackbar.SnackbarLayout.class), Button.class).performClick();
        ShadowLooper.idleMainLooper();
        row = reminder("Ann Example");
        assertEquals(1, (int) row.getAsInteger("active"));
        assertEquals(row.getAsLong("reminder_time"), alarms(1).get(ann));
        showsNames(list, "Ann Example", "Bob Example", "Water plants");

        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        main.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        // The batch delete is given 400 ms of main-looper time before the rows are checked.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, (int) reminder("Bob Example").getAsInteger("active"));
        assertEquals(2, (int) reminder("Water plants").getAsInteger("active"));
        assertTrue(alarms(2).isEmpty());
        assertTrue(alarms(3).isEmpty());
        assertEquals(Arrays.asList("Ann Example"), names(showsNames(list, "Ann Example")));
        // The snackbar text starts with the number of rows just deleted.
        assertEquals("2 " + app().getString(R.string.main_deleted), snackbarText(main));
    }

    @Test
    public void activeRemindersExportedAsText() {
        Activity main = Launcher.start();
        // With no reminders, export must only toast and start nothing.
        shadowOf(main).clickMenuItem(R.id.action_export);
        assertEquals(app().getString(R.string.nothing_to_export), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        create(main, R.id.callReminder, "Ann Example", "555-0100", null, 1, 9, 0);
        create(main, R.id.emailReminder, "Cy Example", "cy@example.com", "Send the report", 2, 12, 0);
        create(main, R.id.miscReminder, null, null, "Water plants", 3, 8, 0);
        shadowOf(main).clickMenuItem(R.id.action_export);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Each reminder becomes one block, and blocks are separated by a blank line. A block
        // starts with the name, the number or address, and the type label, and an email block ends
        // with its note.
        String[] blocks = text.split("\n\n");
        assertEquals(3, blocks.length);
        assertTrue(blocks[0], blocks[0].startsWith("Ann Example\n555-0100\n" + app().getString(R.string.call_reminder) + "\n"));
        assertTrue(blocks[1], blocks[1].startsWith("Cy Example\ncy@example.com\n" + app().getString(R.string.label_email_reminder) + "\n"));
        assertTrue(blocks[1], blocks[1].endsWith("\nSend the report"));
        assertTrue(blocks[2], blocks[2].startsWith(app().getString(R.string.misc_reminder) + "\n"));
    }

    /**
     * Returns the text of the TextView that find returns inside the snackbar layout, for example 1
     * followed by the deleted label.
     */
    private static String snackbarText(Activity main) {
        return find(find(main.getWindow().getDecorView(), Snackbar.SnackbarLayout.class), TextView.class)
                .getText().toString();
    }
}
