package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(AppTestRunner.class)
public class HostProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void contactIsFoundByNumberNameAndLookupUri() {
        // Registered directly since no activity is started here.
        HostProviders.register();
        long raw = HostProviders.addContact(context, "Ada Lovelace");
        // Stored with country code and spaces; the look-ups below pass it as "(555) 010-9999" and
        // "5550109999" and still must match, while "555 010 1234" must not.
        HostProviders.addPhone(context, raw, "+1 555 010 9999", Phone.TYPE_MOBILE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the photo is an image that decodes, not arbitrary bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HostProviders.addPhoto(context, raw, png.toByteArray());
        String id = HostProviders.contactId(context, raw);

        assertEquals(id, Utils.getContactId(context, "(555) 010-9999"));
        assertEquals(id, Utils.getContactIDFromNumber("5550109999", context));
        assertNull(Utils.getContactId(context, "555 010 1234"));
        assertEquals(id, Utils.getContactIdFromName(context, "Ada Lovelace"));
        assertEquals("Ada Lovelace",
                Utils.getContactName(context, Utils.getLookUpUri(context, "5550109999").toString()));
        // Numbers come back in their stored form, not the form used to look them up.
        assertEquals("[+1 555 010 9999]", Utils.getAllPhoneNumbers(context, id).toString());
        assertNotNull(Utils.getContactPhoto(context, id));
    }

    @Test
    public void birthdayOfAContactReachesTheBirthdaysList() {
        Activity main = Launcher.start();
        long raw = HostProviders.addContact(context, "Ada Lovelace");
        HostProviders.addEvent(context, raw, "1815-12-10", Event.TYPE_BIRTHDAY, null);
        // An anniversary on a second contact, which the birthdays list must leave out, so the
        // expected count is 1.
        HostProviders.addEvent(context, HostProviders.addContact(context, "Charles Babbage"),
                "1814-06-01", Event.TYPE_ANNIVERSARY, null);

        shadowOf(main).clickMenuItem(R.id.action_birthdays);
        // The menu click only records the started intent; the screen is built from that intent
        // here.
        Activity birthdays = Robolectric.buildActivity(Birthdays.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        ListView list = (ListView) birthdays.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        Contact contact = (Contact) list.getAdapter().getItem(0);
        assertEquals("Ada Lovelace", contact.getName());
        // The list item carries the aggregate contact id, not the raw one returned by addContact.
        assertEquals(HostProviders.contactId(context, raw), contact.getContactId());
    }
}
