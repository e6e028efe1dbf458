/*
 * Follows a finished call into the caller's details. AfterCallWindow is built from the intent the
 * call started, its contact area is tapped, and ContactDetails is built from the intent that tap
 * started. The test then reads the list in that screen's first fragment. One test checks a known
 * caller's reminder and note and the premium prompt that a note tap brings up. The other adds an
 * unknown caller to the contacts from the details screen and checks that the stored row and the
 * screen's result carry the new contact.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.CallsHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.ixlavan.callreminder.services.AutoReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(AppTestRunner.class)
public class ContactDetailsTest {

    // From the window after a call, the caller's reminders and notes
    @Test
    public void afterCallWindowOpensTheCallersRemindersAndNotes() {
        // start comes first, so the framework clock and the in-line AsyncTask executor are in
        // place before the note and reminder screens save.
        CallsHost.start();
        String dana = CallsHost.contact("Dana Sample", "555-000-1111");
        CallsHost.note(dana, "Dana Sample", "555-000-1111", "Ask about the invoice");
        CallsHost.reminderToday(dana, "Dana Sample", "555-000-1111");
        // Eli's note has no contact id and a different number, so the list count of 2 counts only
        // Dana's reminder and note.
        CallsHost.note(null, "Eli Sample", "555-000-2222", "Bring the quote");
        app().putBoolean("After Call Window", true);

        // The number arrives without dashes, unlike the contact's "555-000-1111". The title check
        // shows the caller is still matched to Dana.
        CallsHost.incomingCall("5550001111", 20);
        Activity details = details(shadowOf(app()).getNextStartedActivity());
        assertEquals("Dana Sample", ((android.support.v7.app.AppCompatActivity) details).getSupportActionBar().getTitle());
        ListView list = list(details);
        assertEquals(2, list.getCount());
        // Row 0 is the reminder and row 1 the note. Each row's text begins with the caller's name.
        assertEquals("Dana Sample", CallsHost.text(list.getChildAt(0)).split(" \\| ")[0]);
        assertTrue(CallsHost.text(list.getChildAt(1)).startsWith("Dana Sample | Ask about the invoice |"));

        // A free user's tap on the note offers the premium tour instead of the editor.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the dialog button before the started activity is read from
        // the details screen.
        CallsHost.idle();
        assertEquals("com.ixlavan.callreminder.premium_tour.PremiumTour",
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    // An unknown caller added to the contacts from their details
    @Test
    public void unknownCallerAddedToContactsLinksTheTappedRow() {
        CallsHost.start();
        app().putBoolean("After Call Window", true);
        // With "Auto" also on, the missed call starts services as well as the after-call window.
        app().putBoolean("Auto", true);
        CallsHost.missedCall("5550002222");
        Intent window = shadowOf(app()).getNextStartedActivity();
        // The first started service is discarded. The second is built as AutoReminderService and
        // run with start id 1 to make the reminder row that the final checks read.
        shadowOf(app()).getNextStartedService();
        Robolectric.buildService(AutoReminderService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);

        Activity details = details(window);
        // The tap is on the picture of the first row, not on the row itself. The dialog that
        // follows is confirmed to start the contacts insert screen.
        list(details).getChildAt(0).findViewById(R.id.pic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallsHost.idle();
        ShadowActivity.IntentForResult insert = shadowOf(details).getNextStartedActivityForResult();
        assertEquals("5550002222", insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // The contacts app saves the person under the name the user types, and returns the contact.
        String eli = CallsHost.contact("Eli Sample", insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // A lookup URI built from the new contact id stands for what the contacts app returns on
        // save.
        Uri saved = ContactsContract.Contacts.getLookupUri(app().getContentResolver(),
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, eli));
        // The result is matched to the request by the same intent that started the insert screen.
        shadowOf(details).receiveResult(insert.intent, Activity.RESULT_OK, new Intent().setData(saved));
        Launcher.settle();

        List<ContentValues> rows = CallsHost.rows(null);
        // The row first made for the bare number now holds Eli's contact id and name, and the
        // details screen returns that id in its result.
        assertEquals(eli, rows.get(0).getAsString("contact_id"));
        assertEquals("Eli Sample", rows.get(0).getAsString("contact_name"));
        assertEquals(eli, shadowOf(details).getResultIntent().getStringExtra("contact_id"));
    }

    /** The after-call window that the intent opens, and the caller's details from a tap on the caller. */
    private static Activity details(Intent afterCallWindow) {
        Activity window = Robolectric.buildActivity(AfterCallWindow.class, afterCallWindow).setup().get();
        // Clearing the application's started activities keeps the intent that opened the window
        // out of the tests' later reads.
        shadowOf(app()).clearNextStartedActivities();
        // The tap on the contact area starts ContactDetails, whose intent is read from the
        // window's shadow.
        window.findViewById(R.id.contactContainer).performClick();
        Activity details = Robolectric.buildActivity(ContactDetails.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        // This second clear drops anything ContactDetails started while being set up, before
        // settle runs.
        shadowOf(app()).clearNextStartedActivities();
        Launcher.settle();
        return details;
    }

    private static ListView list(Activity details) {
        // The first fragment of the details screen is taken to hold the list.
        return ((FragmentActivity) details).getSupportFragmentManager().getFragments().get(0)
                .getView().findViewById(R.id.listView);
    }
}
