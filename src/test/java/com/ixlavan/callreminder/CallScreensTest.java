/*
 * Tests the screens reached around a call, with a contact set up before each test: picking a call
 * from the call log into a new call reminder, the after-call window's shortcuts, and the
 * call-screen note editor. Activities are opened through the Screens helpers, either from an
 * explicit intent or from the one the previous screen started, and stored notes are read back as
 * reminder rows.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The screens around a call: the call-log picker, the after-call window, the call-screen note. */
@RunWith(AppTestRunner.class)
public class CallScreensTest {

    /**
     * Contact id of Alex Sample, set in setUp and expected in the intents and rows made for calls
     * from 5550101.
     */
    private String alexId;

    @Before
    public void setUp() {
        // Registers the host providers, then adds Alex with mobile number 5550101 so the screens
        // can resolve that number to a name.
        HostProviders.register();
        long raw = HostProviders.addContact(Screens.app(), "Alex Sample");
        HostProviders.addPhone(Screens.app(), raw, "5550101", Phone.TYPE_MOBILE);
        alexId = HostProviders.contactId(Screens.app(), raw);
    }

    @Test
    public void callLogPickerFillsTheCallReminder() {
        long now = System.currentTimeMillis();
        HostProviders.addCall(Screens.app(), "5550101", "Alex Sample", CallLog.Calls.INCOMING_TYPE, now - 7200000, 60);
        // A later missed call from an unknown number, so the list holds two entries.
        HostProviders.addCall(Screens.app(), "5550177", null, CallLog.Calls.MISSED_TYPE, now - 60000, 0);
        CreateCallReminder create = Screens.open(CreateCallReminder.class, new Intent(Screens.app(), CreateCallReminder.class));
        create.findViewById(R.id.callLogPicker).performClick();
        // Keeps the picker request so its result can be delivered back to the create screen later.
        Intent pick = shadowOf(create).peekNextStartedActivityForResult().intent;
        CreateFromCallLog picker = Screens.openStarted(CreateFromCallLog.class);

        ListView list = (ListView) picker.findViewById(R.id.list);
        // Lays out the list's items so getCount and item clicks work.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        // Item 1 is Alex's call, the older of the two, so the list is newest first.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Alex Sample", result.getStringExtra("contact_name"));
        assertEquals("5550101", result.getStringExtra("contact_number"));

        // Delivering the result to the create screen fills its name and number fields.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("Alex Sample", create.nameInput.getText().toString());
        assertEquals("5550101", create.numberInput.getText().toString());
    }

    @Test
    public void afterAMissedCallTheWindowOffersCallAndSmsRemindersForTheCaller() {
        Screens.app().putBoolean("After Call Window", true);
        // Ringing then idle with no off-hook state in between makes a missed call.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            Screens.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550101"));
            Screens.idle();
        }
        AfterCallWindow window = Screens.openStarted(AfterCallWindow.class);
        assertEquals("Alex Sample", ((TextView) window.findViewById(R.id.name)).getText().toString());

        window.findViewById(R.id.callReminder).performClick();
        CreateCallReminder create = Screens.openStarted(CreateCallReminder.class);
        assertEquals(alexId, create.getIntent().getStringExtra("contact_id"));
        assertEquals("Alex Sample", create.nameInput.getText().toString());
        assertEquals("5550101", create.numberInput.getText().toString());
        // Choosing a reminder also closes the window.
        assertTrue(window.isFinishing());

        // A second window opened straight from an intent holding only phone_number still resolves
        // Alex for the SMS reminder.
        AfterCallWindow again = Screens.open(AfterCallWindow.class,
                new Intent(Screens.app(), AfterCallWindow.class).putExtra("phone_number", "5550101"));
        again.findViewById(R.id.smsReminder).performClick();
        CreateSmsReminder sms = Screens.openStarted(CreateSmsReminder.class);
        assertEquals("Alex Sample", sms.nameInput.getText().toString());
        assertEquals("5550101", sms.numberInput.getText().toString());
    }

    @Test
    public void callScreenNoteInsertsATypeFiveNoteForTheCallerAndNothingWhenEmpty() {
        Intent intent = new Intent(Screens.app(), EditCallScreenNote.class)
                .putExtra("new_note", true).putExtra("phone_number", "5550101").putExtra("contact_id", alexId);
        EditCallScreenNote empty = Screens.open(EditCallScreenNote.class, intent);
        // Saving an empty note inserts no type 5 row but still closes the screen.
        empty.findViewById(R.id.save).performClick();
        assertNull(Screens.row("reminder_type=?", "5"));
        assertTrue(empty.isFinishing());

        // Reopened from the same intent, this time with text.
        EditCallScreenNote note = Screens.open(EditCallScreenNote.class, intent);
        ((EditText) note.findViewById(R.id.noteEditText)).setText("Ask about the lease");
        note.findViewById(R.id.save).performClick();

        ContentValues row = Screens.row("reminder_type=?", "5");
        assertEquals("Ask about the lease", row.getAsString("note"));
        assertEquals("Alex Sample", row.getAsString("contact_name"));
        assertEquals("5550101", row.getAsString("contact_number"));
        assertEquals(alexId, row.getAsString("contact_id"));
        // Columns are read back as strings, so the flags compare against "1".
        assertEquals("1", row.getAsString("show_on_call_screen"));
        assertEquals("1", row.getAsString("active"));
        assertTrue(note.isFinishing());
    }
}
