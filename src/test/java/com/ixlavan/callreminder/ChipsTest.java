/*
 * Drives the call-reminder and e-mail-reminder create screens through their chips field. Each test
 * puts two people in the host's contacts, opens the screen from the main screen's FAB and the
 * chooser, types a fragment into the chips field and takes the first suggestion. It then sets a
 * date and time, saves, and reads the stored reminder row back by contact name. open must build
 * the screen with window focus and app visibility before chooseFromChips types, or no dropdown
 * appears and the suggestion wait fails.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.RemindersUser.app;
import static com.ixlavan.callreminder.RemindersUser.pickDateTime;
import static com.ixlavan.callreminder.RemindersUser.reminder;
import static com.ixlavan.callreminder.RemindersUser.rows;
import static com.ixlavan.callreminder.RemindersUser.save;
import static com.ixlavan.callreminder.RemindersUser.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

/** Contact entry by the chips field (RecipientEditTextView) on the create screens. */
@RunWith(AppTestRunner.class)
public class ChipsTest {

    @Test
    public void callReminderSavesTheContactChosenFromTheChips() {
        Activity main = Launcher.start();
        long dee = HostProviders.addContact(app(), "Dee Example");
        HostProviders.addPhone(app(), dee, "555-0199", Phone.TYPE_MOBILE);
        long don = HostProviders.addContact(app(), "Don Other");
        HostProviders.addPhone(app(), don, "555-0111", Phone.TYPE_MOBILE);

        Activity screen = open(main, R.id.callReminder);
        // Only Dee Example's row is expected for "dee". The row's pieces are name, number and
        // phone type label, joined by " | ".
        assertEquals(Collections.singletonList("Dee Example | 555-0199 | (MOBILE)"), chooseFromChips(screen, "dee"));
        pickDateTime(screen, 1, 9, 30);
        save(screen);

        ContentValues row = reminder("Dee Example");
        assertEquals("Dee Example", row.getAsString("contact_name"));
        assertEquals("555-0199", row.getAsString("contact_number"));
        // The stored contact_id is compared with the id HostProviders.contactId derives from Dee's
        // raw contact id, not with the raw id held in dee.
        assertEquals(HostProviders.contactId(app(), dee), row.getAsString("contact_id"));
    }

    @Test
    public void emailReminderSavesTheAddressChosenFromTheChips() {
        Activity main = Launcher.start();
        long dee = HostProviders.addContact(app(), "Dee Example");
        HostProviders.addPhone(app(), dee, "555-0199", Phone.TYPE_MOBILE);
        HostProviders.addEmail(app(), dee, "dee@example.com", Email.TYPE_WORK);
        long don = HostProviders.addContact(app(), "Don Other");
        HostProviders.addEmail(app(), don, "don@example.com", Email.TYPE_HOME);

        Activity screen = open(main, R.id.emailReminder);
        // Exactly one suggestion is expected, Dee's work address, so the chosen chip is an e-mail
        // address rather than a phone number.
        assertEquals(Collections.singletonList("Dee Example | dee@example.com | (WORK)"), chooseFromChips(screen, "Exa"));
        type(screen, R.id.noteEntry, "Send the report");
        pickDateTime(screen, 2, 8, 0);
        save(screen);

        ContentValues row = reminder("Dee Example");
        assertEquals("Dee Example", row.getAsString("contact_name"));
        // An e-mail reminder keeps the chosen address in the contact_number column.
        assertEquals("dee@example.com", row.getAsString("contact_number"));
        assertEquals(HostProviders.contactId(app(), dee), row.getAsString("contact_id"));
    }

    /**
     * MainActivity's FAB, then ChooseReminder's option; the screen comes up with the window focus
     * and shown, as the window manager tells it on a device (Robolectric adds windows without the
     * app-visible flag, and an AutoCompleteTextView in a hidden window opens no dropdown).
     */
    private static Activity open(Activity main, int option) {
        // The FAB starts the chooser and the option click starts the create screen. That screen's
        // intent is read from the chooser's own shadow, not from the application's.
        main.findViewById(R.id.fabBtn).performClick();
        Activity choose = RemindersUser.next(main);
        choose.findViewById(option).performClick();
        Intent intent = shadowOf(choose).getNextStartedActivity();
        Activity screen;
        try {
            // The class is resolved from the intent's component, so whichever create screen the
            // option starts is the one built. setup takes it to the resumed state before focus is
            // given.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
        } catch (ClassNotFoundException e) {
            // Wrapping the checked exception as an AssertionError fails the test without a throws
            // clause on every caller.
            throw new AssertionError(e);
        }
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return screen;
    }

    /** Types into the chips field, waits for its suggestions and taps the first; returns the rows shown. */
    private static List<String> chooseFromChips(Activity screen, String typed) {
        RecipientEditTextView chips = (RecipientEditTextView) screen.findViewById(R.id.nameEntry);
        // The field gets focus before typing, as a user's tap gives it.
        chips.requestFocus();
        // Inserting at the selection end appends to any text already in the field, as typing at
        // the cursor would.
        chips.getText().insert(chips.getSelectionEnd(), typed);
        // The filter's results come to the main thread from the filter's thread (on a device).
        for (int i = 0; i < 200 && !chips.isPopupShowing(); i++) {
            // There are at most 200 rounds of idling plus a 10 ms sleep, about two seconds in all.
            // The loop ends as soon as the popup shows.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs work posted after the popup appeared, before its rows are read.
        ShadowLooper.idleMainLooper();
        assertTrue("no suggestions for " + typed, chips.isPopupShowing());
        // The most recent list popup window is taken to be the chips dropdown.
        ListView dropdown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        List<String> shown = rows(dropdown);
        // The rows are captured before the click. Clicking position 0 with its item id picks the
        // first suggestion, which save then stores.
        dropdown.performItemClick(dropdown.getChildAt(0), 0, dropdown.getItemIdAtPosition(0));
        return shown;
    }
}
