package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import stubs.providers.CalendarStandIn;
import stubs.providers.CallLogStandIn;
import stubs.providers.ContactsStandIn;

/**
 * Puts the host's contacts, calendar and call log providers in place (stand-ins from
 * stubs/java/stubs/providers, empty at the start) and puts input into them with plain
 * ContentResolver inserts through the contract URIs.
 */
public final class HostProviders {

    private HostProviders() {
    }

    public static void register() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
    }

    /** A new contact with the given display name; returns its raw contact id. */
    public static long addContact(Context context, String name) {
        // Inserts an empty raw contact; its id is taken from the last segment of the URI the
        // insert returns.
        long rawContactId = ContentUris.parseId(context.getContentResolver()
                .insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(StructuredName.DISPLAY_NAME, name);
        // The name is kept as its own data row, not on the raw contact.
        addData(context, rawContactId, StructuredName.CONTENT_ITEM_TYPE, values);
        return rawContactId;
    }

    /** The contact id of a raw contact (what the app's look-ups return). */
    public static String contactId(Context context, long rawContactId) {
        // Asks the raw contact row for its CONTACT_ID, which is not the raw id and is what the app
        // compares against.
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[]{RawContacts.CONTACT_ID}, null, null, null);
        // Null when no raw contact has that id.
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    /**
     * type is one of the Phone.TYPE_ constants, such as Phone.TYPE_MOBILE; the number is stored as
     * given, spacing and all.
     */
    public static Uri addPhone(Context context, long rawContactId, String number, int type) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        return addData(context, rawContactId, Phone.CONTENT_ITEM_TYPE, values);
    }

    /**
     * type is one of the Email.TYPE_ constants; the result is the URI of the new data row.
     */
    public static Uri addEmail(Context context, long rawContactId, String address, int type) {
        ContentValues values = new ContentValues();
        values.put(Email.ADDRESS, address);
        values.put(Email.TYPE, type);
        return addData(context, rawContactId, Email.CONTENT_ITEM_TYPE, values);
    }

    /** startDate as the contacts app stores it: "yyyy-MM-dd", or "--MM-dd" without a year. */
    public static Uri addEvent(Context context, long rawContactId, String startDate, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Event.START_DATE, startDate);
        values.put(Event.TYPE, type);
        values.put(Event.LABEL, label);
        return addData(context, rawContactId, Event.CONTENT_ITEM_TYPE, values);
    }

    /** photo: the encoded image (e.g. PNG bytes). */
    public static Uri addPhoto(Context context, long rawContactId, byte[] photo) {
        // The bytes are stored as given, without being decoded or checked.
        ContentValues values = new ContentValues();
        values.put(Photo.PHOTO, photo);
        return addData(context, rawContactId, Photo.CONTENT_ITEM_TYPE, values);
    }

    /**
     * All contact details share one Data table; the raw contact id and mimetype are what tie a row
     * to its contact and its kind. The caller's values object is filled in place.
     */
    private static Uri addData(Context context, long rawContactId, String mimetype, ContentValues values) {
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimetype);
        return context.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /** type: CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE; cachedName may be null. */
    public static Uri addCall(Context context, String number, String cachedName, int type, long date, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        return context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Only the display name is set; the returned URI identifies the new calendar row.
     */
    public static Uri addCalendar(Context context, String displayName) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        return context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }
}
