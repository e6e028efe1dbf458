/*
 * Covers the create and edit screens. A create screen is reached by tapping an option in
 * ChooseReminder and opening the activity it started. An editor is opened on a row that editorFor
 * inserts, with the row's id passed as row_id. Most tests first save with a required field empty,
 * check that the dialog shows and that nothing was stored or changed, then fill the field and save
 * again. They then check the stored row, the alarms under its count and type, and that the screen
 * finishes.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.PreAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The create and edit screens: each saves its row and arms its alarm, and refuses empty input. */
@RunWith(AppTestRunner.class)
public class NewScreensTest {

    /**
     * Two hours ahead, computed once when the class loads and shared by every test. The editors
     * are expected to keep it as the reminder time.
     */
    private static final long LATER = System.currentTimeMillis() + 2 * 3600000L;

    /** Taps the option of ChooseReminder (the FAB's menu) and opens the screen it starts. */
    private static <T extends BaseActivity> T choose(int option, Class<T> screen) {
        ChooseReminder choose = Screens.open(ChooseReminder.class, new Intent(Screens.app(), ChooseReminder.class));
        choose.findViewById(option).performClick();
        return Screens.openStarted(screen);
    }

    /** A saved row of this type as the list hands it to an editor: the intent with its row_id. */
    private static Intent editorFor(Class<?> editor, int type, int count, String number) {
        // The row starts inactive (active 0), snoozed, and with a created_at of 1000. The edit
        // tests can then see a save set active to 1, clear is_snoozed and rewrite created_at.
        ContentValues values = new ContentValues();
        values.put("active", 0);
        values.put("reminder_type", type);
        values.put("contact_name", "Alex Sample");
        values.put("contact_number", number);
        values.put("reminder_time", LATER);
        values.put("sort_time", LATER);
        values.put("created_at", 1000L);
        values.put("count", count);
        values.put("note", "old note");
        values.put("is_snoozed", 1);
        values.put("snooze_time", LATER - 60000);
        // With pre_alarm_time 0, the row is expected to end up with no pre-alarm after an edit.
        values.put("pre_alarm_time", 0);
        // Screens.insert returns the new row's id as a String, and the editor reads it from the
        // row_id extra.
        return new Intent(Screens.app(), editor).putExtra("row_id", Screens.insert(values));
    }

    private static void assertRefused(AlertDialog dialog, BaseActivity screen, String rowId, String note) {
        // A refused save leaves the dialog showing, the screen open and the stored note unchanged.
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertEquals(note, Screens.row("_id=?", rowId).getAsString("note"));
    }

    @Test
    public void createMiscReminderNeedsANoteAndSavesWithAlarmAndPreAlarm() {
        CreateMiscReminder create = choose(R.id.miscReminder, CreateMiscReminder.class);
        // Saving with no note must show the dialog and store nothing: Screens.row(null) finds no
        // row at all.
        create.save.performClick();
        assertTrue(create.alertDialog.isShowing());
        assertNull(Screens.row(null));

        create.alertDialog.dismiss();
        create.noteInput.setText("Water the plants");
        // Opens the pre-alarm choices and picks position 1. The only check on that choice is that
        // the stored pre_alarm_time is positive.
        create.preAlarmContainer.performClick();
        create.alertDialog.getListView().performItemClick(null, 1, 1);
        create.save.performClick();

        ContentValues row = Screens.row("reminder_type=?", "3");
        long time = row.getAsLong("reminder_time");
        int count = row.getAsInteger("count");
        long preAlarm = row.getAsLong("pre_alarm_time");
        assertEquals("Water the plants", row.getAsString("note"));
        assertEquals("1", row.getAsString("active"));
        assertTrue(preAlarm > 0);
        assertEquals(Long.valueOf(time), Screens.alarm(AlarmReceiver.class, count, 3));
        // pre_alarm_time is in seconds, so the pre-alarm fires that many seconds times 1000 before
        // the reminder. For example, 900 gives the reminder time minus 900000 ms.
        assertEquals(Long.valueOf(time - preAlarm * 1000), Screens.alarm(PreAlarmReceiver.class, count, 3));
        assertTrue(create.isFinishing());
    }

    @Test
    public void editMiscReminderUpdatesItsRowAndReArmsUnderItsCount() {
        Intent intent = editorFor(EditMiscReminder.class, 3, 21, null);
        // A pre-alarm armed earlier; the row now has none.
        Screens.app().setPreAlarm(LATER - 900000, 21, 3);
        EditMiscReminder edit = Screens.open(EditMiscReminder.class, intent);
        assertEquals("old note", edit.noteInput.getText().toString());
        edit.noteInput.setText("new note");
        edit.save.performClick();

        ContentValues row = Screens.row("_id=?", intent.getStringExtra("row_id"));
        assertEquals("new note", row.getAsString("note"));
        // The editor keeps count 21, so the alarm is re-armed under the same count and type as
        // before.
        assertEquals("21", row.getAsString("count"));
        assertEquals("1", row.getAsString("active"));
        assertEquals("0", row.getAsString("is_snoozed"));
        // After the edit, created_at must equal the reminder time, not the 1000 that was inserted.
        assertEquals(LATER, row.getAsLong("created_at").longValue());
        assertEquals(Long.valueOf(LATER), Screens.alarm(AlarmReceiver.class, 21, 3));
        // The pre-alarm armed before the editor opened must be gone, since the row's
        // pre_alarm_time is 0.
        assertNull(Screens.alarm(PreAlarmReceiver.class, 21, 3));
    }

    @Test
    public void editCallReminderNeedsANumberAndUpdatesItsRowAndAlarm() {
        Intent intent = editorFor(EditCallReminder.class, 1, 31, "5550101");
        EditCallReminder edit = Screens.open(EditCallReminder.class, intent);
        edit.numberInput.setText("");
        edit.save.performClick();
        Screens.idle();
        assertRefused(edit.alertDialog, edit, intent.getStringExtra("row_id"), "old note");

        edit.numberInput.setText("5550199");
        edit.save.performClick();
        Screens.idle();

        ContentValues row = Screens.row("_id=?", intent.getStringExtra("row_id"));
        assertEquals("5550199", row.getAsString("contact_number"));
        assertEquals("1", row.getAsString("reminder_type"));
        assertEquals("31", row.getAsString("count"));
        assertEquals("1", row.getAsString("active"));
        assertEquals("0", row.getAsString("is_snoozed"));
        assertEquals(Long.valueOf(LATER), Screens.alarm(AlarmReceiver.class, 31, 1));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editEmailReminderNeedsAMessageAndUpdatesItsRowAndAlarm() {
        // For an email reminder, the address is kept in the contact_number column.
        Intent intent = editorFor(EditEmailReminder.class, 4, 41, "alex@example.com");
        EditEmailReminder edit = Screens.open(EditEmailReminder.class, intent);
        edit.noteInput.setText("");
        edit.save.performClick();
        Screens.idle();
        assertRefused(edit.alertDialog, edit, intent.getStringExtra("row_id"), "old note");

        edit.noteInput.setText("Send the photos");
        edit.save.performClick();
        Screens.idle();

        ContentValues row = Screens.row("_id=?", intent.getStringExtra("row_id"));
        assertEquals("Send the photos", row.getAsString("note"));
        assertEquals("alex@example.com", row.getAsString("contact_number"));
        assertEquals("4", row.getAsString("reminder_type"));
        assertEquals("41", row.getAsString("count"));
        assertEquals("1", row.getAsString("active"));
        assertEquals(Long.valueOf(LATER), Screens.alarm(AlarmReceiver.class, 41, 4));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void createCallNoteNeedsANoteAndInsertsATypeFiveRowWithoutAlarm() {
        CreateCallNote create = choose(R.id.callNote, CreateCallNote.class);
        create.nameInput.setText("Alex Sample");
        create.numberInput.setText("5550101");
        // Name and number are filled but the note is not, so this save must be refused.
        create.save.performClick();
        Screens.idle();
        assertTrue(create.alertDialog.isShowing());
        assertFalse(create.isFinishing());

        create.noteInput.setText("Owes me a book");
        create.save.performClick();
        Screens.idle();

        ContentValues row = Screens.row("reminder_type=?", "5");
        assertEquals("Owes me a book", row.getAsString("note"));
        assertEquals("5550101", row.getAsString("contact_number"));
        assertEquals("1", row.getAsString("show_on_call_screen"));
        int count = row.getAsInteger("count");
        // The row's count must equal the count preference after the save, and no reminder alarm
        // may exist under it for type 5.
        assertEquals(Screens.app().getInt("count", 0), count);
        assertNull(Screens.alarm(AlarmReceiver.class, count, 5));
        assertTrue(create.isFinishing());
    }

    @Test
    public void aFreeUserAskingForAPremiumFeatureCanOpenThePremiumTour() {
        CreateCallReminder create = choose(R.id.callReminder, CreateCallReminder.class);
        // For a free user, the microphone button shows a dialog whose positive button starts
        // PremiumTour.
        create.findViewById(R.id.microphone).performClick();
        create.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        PremiumTour tour = Screens.openStarted(PremiumTour.class);
        // The tour is identified by its action-bar title.
        assertEquals(tour.getString(R.string.premium_tour_title), tour.getSupportActionBar().getTitle());
    }
}
