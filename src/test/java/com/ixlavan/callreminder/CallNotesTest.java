/*
 * Covers call notes from creation to the call screen: notes made through the menu or through
 * CallsHost.note are read back from the reminder table and from the notes tab's list, searched,
 * edited, converted into call reminders, and shown over a ringing call. Activities are built with
 * Robolectric from the intents the previous screen started, so each step follows the app's own
 * navigation. Two tests run as a paying user through the PaidUser shadow.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.CallsHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.callreminder.services.CallNoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class CallNotesTest {

    @Test
    public void noteCreatedFromTheMenuIsStoredAndListed() {
        // Follows the menu path: the floating button starts ChooseReminder, whose call-note entry
        // starts CreateCallNote.
        Activity main = CallsHost.start();
        main.findViewById(R.id.fabBtn).performClick();
        Activity choose = Robolectric.buildActivity(ChooseReminder.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        choose.findViewById(R.id.callNote).performClick();
        CreateCallNote create = Robolectric.buildActivity(CreateCallNote.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        create.nameInput.setText("Dana Sample");
        create.numberInput.setText("555-000-1111");
        create.noteInput.setText("Ask about the invoice");
        create.save.performClick();
        // Runs main-looper work due within the next 200 ms so the save has completed before the
        // table is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        List<ContentValues> rows = CallsHost.rows(null);
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        // Type 5 marks a call note; the new note is active and set to show on the call screen.
        assertEquals(5, (int) row.getAsInteger("reminder_type"));
        assertEquals(1, (int) row.getAsInteger("active"));
        assertEquals(1, (int) row.getAsInteger("show_on_call_screen"));
        assertEquals("Ask about the invoice", row.getAsString("note"));
        assertEquals("555-000-1111", row.getAsString("contact_number"));
        // listed renders the name and note of every row, so this proves the notes tab shows the
        // new note.
        assertEquals("[Dana Sample | Ask about the invoice]", listed(notesTab(main)));
    }

    @Test
    public void notesAreSearchedByNameNoteAndDigits() {
        Activity main = CallsHost.start();
        // The first number has brackets and spaces and the second has dashes, so the digit search
        // below must look past formatting.
        CallsHost.note(null, "Dana Sample", "(555) 000-1111", "Ask about the invoice");
        CallsHost.note(null, "Eli Sample", "555-000-2222", "Bring the quote");
        Fragment notes = notesTab(main);

        shadowOf(main).clickMenuItem(R.id.action_search);
        EditText search = notes.getView().findViewById(R.id.searchEditText);
        // 5550001 is a prefix of Dana's digits 5550001111 but not of Eli's 5550002222, so only
        // Dana remains; QUOTE and eli then check that note and name matching ignore case.
        search.setText("5550001");
        Launcher.settle();
        assertEquals("[Dana Sample | Ask about the invoice]", listed(notes));
        search.setText("QUOTE");
        Launcher.settle();
        assertEquals("[Eli Sample | Bring the quote]", listed(notes));
        search.setText("eli");
        Launcher.settle();
        assertEquals("[Eli Sample | Bring the quote]", listed(notes));
    }

    // Edited from the list's sheet (a paying user), then turned into a call reminder
    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void editedNoteKeepsItsCountAndConvertsIntoACallReminder() {
        Activity main = CallsHost.start();
        CallsHost.note(null, "Dana Sample", "555-000-1111", "Ask about the invoice");
        // The count before editing; both the edit and the later conversion must leave it
        // unchanged.
        int count = CallsHost.rows(null).get(0).getAsInteger("count");
        Intent edit = editFromNotesTab(main);

        EditCallNote editor = Robolectric.buildActivity(EditCallNote.class, edit).setup().get();
        editor.noteInput.setText("Ask about the invoice and the quote");
        editor.save.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ContentValues row = CallsHost.rows(null).get(0);
        assertEquals("Ask about the invoice and the quote", row.getAsString("note"));
        assertEquals(count, (int) row.getAsInteger("count"));

        // A second editor built from the same intent does the conversion, apart from the first
        // editor instance.
        Calendar tomorrow = convertTomorrowAtHalfPastNine(Robolectric.buildActivity(EditCallNote.class, edit).setup().get());
        row = CallsHost.rows(null).get(0);
        assertEquals(1, (int) row.getAsInteger("reminder_type"));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(row.getAsLong("reminder_time"));
        // Packs day of year, hour and minute into one number, so day 45 at 9:30 gives 450930 and
        // the date and time are checked in a single assertion.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR) * 10000 + 930,
                due.get(Calendar.DAY_OF_YEAR) * 10000 + due.get(Calendar.HOUR_OF_DAY) * 100 + due.get(Calendar.MINUTE));
        // The alarm's saved intent carries the row's original count, which ties the scheduled
        // alarm to the converted note.
        assertEquals(count, shadowOf(CallsHost.alarms(".receivers.AlarmReceiver").get(0).operation)
                .getSavedIntent().getIntExtra("count", 0));
    }

    // A note converted after its screen was turned (and so made again) keeps its count
    @Test
    @Config(shadows = PaidUser.class, instrumentedPackages = "stubs.billing")
    public void noteConvertedAfterItsScreenTurnedKeepsItsCount() {
        Activity main = CallsHost.start();
        CallsHost.note(null, "Dana Sample", "555-000-1111", "Ask about the invoice");
        int count = CallsHost.rows(null).get(0).getAsInteger("count");

        // recreate() destroys the editor and builds it again, as a rotation does, before the
        // conversion runs.
        convertTomorrowAtHalfPastNine(Robolectric.buildActivity(EditCallNote.class, editFromNotesTab(main)).setup().recreate().get());
        assertEquals(count, (int) CallsHost.rows(null).get(0).getAsInteger("count"));
    }

    /** Opens the notes tab from the start and the first note's editor from its sheet; the editor's intent. */
    private static Intent editFromNotesTab(Activity main) {
        // Clicks the first list child, which opens that note's sheet as the latest dialog.
        ListView list = notesTab(main).getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CallsHost.tapItem(ShadowDialog.getLatestDialog(), 3); // the sheet's "edit"
        return shadowOf(main).getNextStartedActivity();
    }

    /** Converts the note into a call reminder for tomorrow at 9:30; tomorrow. */
    private static Calendar convertTomorrowAtHalfPastNine(EditCallNote editor) {
        // Picks the convert action and its first option, then calls the date and time callbacks
        // directly with a null picker instead of driving the dialogs.
        shadowOf(editor).clickMenuItem(R.id.action_convert);
        CallsHost.tapItem(ShadowDialog.getLatestDialog(), 0); // "call reminder"
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar.MONTH is zero-based, which matches what a date-set callback receives.
        editor.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        editor.onTimeSet(null, 9, 30);
        return tomorrow;
    }

    // The caller's notes and today's birthday over the call screen, until the call ends
    @Test
    public void callScreenShowsTheCallersNotesAndBirthday() {
        CallsHost.start();
        long raw = HostProviders.addContact(app(), "Dana Sample");
        HostProviders.addPhone(app(), raw, "555-000-1111", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // The birthday is today's date in yyyy-MM-dd form, so the overlay greets the caller.
        HostProviders.addEvent(app(), raw, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, null);
        String dana = HostProviders.contactId(app(), raw);
        CallsHost.note(dana, "Dana Sample", "555-000-1111", "Ask about the invoice");

        // The ringing number has no dashes yet must match Dana's stored 555-000-1111 for her notes
        // to appear.
        CallsHost.phone(TelephonyManager.EXTRA_STATE_RINGING, "5550001111");
        // The phone-state change starts CallNoteService; it is built from that intent and given a
        // start command so it adds its overlay views.
        Robolectric.buildService(CallNoteService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        List<View> overlay = CallsHost.overlays();
        assertEquals(2, overlay.size());
        assertEquals("Dana Sample | Happy birthday! | Ask about the invoice | Add note", CallsHost.text(overlay.get(0)));
        assertEquals(View.GONE, overlay.get(1).getVisibility()); // the chat head

        // Going idle ends the call, and CallNoteService is stopped from outside the service.
        CallsHost.phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(CallNoteService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    // No notes, so the add-note bubble; a note added during the call shows at once
    @Test
    public void addNoteBubbleStoresANoteForTheCaller() {
        CallsHost.start();
        // Enables the add-note bubble and stores a chat head position that a plain tap must not
        // change.
        app().putBoolean("show_add_note_icon", true);
        app().putInt("chat_head_x", 100);
        CallsHost.phone(TelephonyManager.EXTRA_STATE_RINGING, "5550004444");
        ServiceController<CallNoteService> overlay = Robolectric.buildService(CallNoteService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        CallsHost.phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        View bubble = CallsHost.overlays().get(0);
        // Down and up at the same point form a tap rather than a drag, so the bubble opens the
        // note editor and the service stops itself.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // Destroying the service removes its overlays, and chat_head_x still reads 100 because
        // nothing was dragged.
        overlay.destroy();
        assertEquals(0, CallsHost.overlays().size());
        assertEquals(100, app().getInt("chat_head_x", 0));

        Activity editor = Robolectric.buildActivity(EditCallScreenNote.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.noteEditText)).setText("Call back about the quote");
        editor.findViewById(R.id.save).performClick();
        ContentValues row = CallsHost.rows(null).get(0);
        assertEquals(5, (int) row.getAsInteger("reminder_type"));
        // With no matching contact the note is stored under the ringing number, which also appears
        // as the caller's name on the overlay below.
        assertEquals("5550004444", row.getAsString("contact_number"));
        assertEquals("Call back about the quote", row.getAsString("note"));

        // Back on the call screen, the overlay opens again with the new note.
        Robolectric.buildService(CallNoteService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("5550004444 | Call back about the quote | Add note", CallsHost.text(CallsHost.overlays().get(0)));
        CallsHost.phone(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** Shows the call notes tab and returns its fragment. */
    private static Fragment notesTab(Activity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        Launcher.settle();
        // setCurrentItem(1, false) switches without animation; the fragment list is taken to
        // follow tab order, so index 1 is the notes tab.
        return ((FragmentActivity) main).getSupportFragmentManager().getFragments().get(1);
    }

    /** The rows the list shows: name and note of each. */
    private static String listed(Fragment notes) {
        ListView list = notes.getView().findViewById(android.R.id.list);
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so rows not laid out on
            // screen are counted too.
            View row = list.getAdapter().getView(i, null, list);
            // Rows are joined as [name | note, name | note].
            out.append(i > 0 ? ", " : "")
                    .append(((TextView) row.findViewById(R.id.name)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.note)).getText());
        }
        return out.append("]").toString();
    }
}
