package stubs.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in, not the real thing: the host's contacts provider (authority ContactsContract.AUTHORITY,
 * content://com.android.contacts), absent under Robolectric. Three tables as the contract
 * describes them: contacts, raw contacts (each belongs to a contact) and data rows (each belongs
 * to a raw contact, typed by MIMETYPE, values in DATA1..DATA15). Input goes in the way the contract
 * says: insert a raw contact (RawContacts.CONTENT_URI), then its data rows (Data.CONTENT_URI with
 * RAW_CONTACT_ID and MIMETYPE). A new raw contact gets a new contact of its own unless the values
 * name an existing CONTACT_ID (the stand-in does not aggregate by itself). A contact's display
 * name is the StructuredName DISPLAY_NAME of its first named raw contact.
 *
 * URIs answered, with their callers in this app:
 * - Data.CONTENT_URI: Event rows (Birthdays, Anniversaries, services/CallNoteService), Organization
 *   rows (Utils.getOrganizationNameAndTitle / getCompany / getCompanyTitle), WhatsApp profile rows
 *   by RAW_CONTACT_ID (Utils.getWhatsAppNumbers / getWhatsAppNums, CallNotesList, HistoryList,
 *   RemindersList, CallReminderPopup). Columns: the data row's, plus CONTACT_ID, DISPLAY_NAME.
 * - Phone.CONTENT_URI and Phone.CONTENT_URI/<data id> (the phone picker's result): phone rows with
 *   the contact's DISPLAY_NAME (Utils.getAllPhoneNumbers, BirthdayPopup, AnniversaryPopup,
 *   ContactDetailsFragment, DeletedRemindersList, the Create and Edit screens' pickers).
 * - Email.CONTENT_URI and Email.CONTENT_URI/<data id>: e-mail rows by CONTACT_ID (the popups,
 *   lists and CreateCallReminder.addToCalendar; CreateEmailReminder's picker).
 * - RawContacts.CONTENT_URI: _ID by ACCOUNT_TYPE and CONTACT_ID or DISPLAY_NAME_PRIMARY (the
 *   WhatsApp look-ups).
 * - PhoneLookup.CONTENT_FILTER_URI/<number>: _ID (the contact), DISPLAY_NAME, LOOKUP_KEY, NUMBER,
 *   TYPE, LABEL of every phone row whose number PhoneNumberUtils.compare finds equal (Utils
 *   .getContactId / getContactIDFromNumber / getLookUpUri, the Create and Edit screens).
 * - Contacts.CONTENT_URI, Contacts.CONTENT_URI/<id> and Contacts.CONTENT_LOOKUP_URI/<key>[/<id>]:
 *   _ID, DISPLAY_NAME, LOOKUP_KEY (Utils.getContactName, Contacts.getLookupUri,
 *   Contacts.lookupContact through Picasso).
 * - Contacts.CONTENT_FILTER_URI/<name>: contacts whose display name, or a word of it, starts with
 *   the name, ignoring case (Utils.getContactIdFromName).
 * - Contacts.CONTENT_URI/<id>/photo: the contact's Photo row, PHOTO (DATA15) holding the image
 *   bytes (Contacts.openContactPhotoInputStream, used by every getContactPhoto and by Picasso).
 * - Phone.CONTENT_FILTER_URI/<name> and Email.CONTENT_FILTER_URI/<name>: the phone or e-mail rows of
 *   the contacts whose display name, or a word of it, starts with the name, ignoring case (the
 *   chips' BaseRecipientAdapter on the Create and Edit screens; it reads the data row's columns and
 *   the contact's PHOTO_THUMBNAIL_URI, DISPLAY_NAME_SOURCE and LOOKUP_KEY). The URI's limit and
 *   directory parameters are not read.
 * - Directory.CONTENT_URI: an empty table with the Directory columns, i.e. no directories beside
 *   the local contacts (the chips ask for other directories to search).
 *
 * A contact's PHOTO_THUMBNAIL_URI is its Contacts.CONTENT_URI/<id>/photo when it has a Photo row;
 * its DISPLAY_NAME_SOURCE is STRUCTURED_NAME when it has a display name.
 */
public class ContactsStandIn extends StandInProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_PHOTO = 3;
    private static final int CONTACTS_LOOKUP = 4;
    private static final int CONTACTS_LOOKUP_ID = 5;
    private static final int CONTACTS_FILTER = 6;
    private static final int RAW_CONTACTS = 7;
    private static final int RAW_CONTACTS_ID = 8;
    private static final int DATA = 9;
    private static final int DATA_ID = 10;
    private static final int PHONES = 11;
    private static final int PHONES_ID = 12;
    private static final int EMAILS = 13;
    private static final int EMAILS_ID = 14;
    private static final int PHONE_LOOKUP = 15;
    private static final int PHONES_FILTER = 16;
    private static final int EMAILS_FILTER = 17;
    private static final int DIRECTORIES = 18;

    /** The display name, or a word of it, starts with the argument (given twice), ignoring case. */
    private static final String NAME_STARTS = Contacts.DISPLAY_NAME + " LIKE ? || '%' OR "
            + Contacts.DISPLAY_NAME + " LIKE '% ' || ? || '%'";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(authority, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACTS_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/#", DATA_ID);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/phones/#", PHONES_ID);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(authority, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(authority, "data/emails/filter/*", EMAILS_FILTER);
        MATCHER.addURI(authority, "directories", DIRECTORIES);
    }

    @Override
    String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        StringBuilder dataSelect = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
            dataSelect.append(", data.data").append(i).append(" AS data").append(i);
        }
        return new String[]{
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + RawContacts.CONTACT_ID + " INTEGER, "
                        + RawContacts.ACCOUNT_TYPE + " TEXT, "
                        + RawContacts.ACCOUNT_NAME + " TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Data.RAW_CONTACT_ID + " INTEGER, "
                        + Data.MIMETYPE + " TEXT" + dataColumns + ", data15 BLOB)",
                "CREATE TABLE directories (_id INTEGER PRIMARY KEY, " + Directory.ACCOUNT_NAME + " TEXT, "
                        + Directory.ACCOUNT_TYPE + " TEXT, " + Directory.DISPLAY_NAME + " TEXT, "
                        + Directory.PACKAGE_NAME + " TEXT, " + Directory.TYPE_RESOURCE_ID + " INTEGER)",

                // A raw contact's display name: its first StructuredName row.
                "CREATE VIEW view_raw_contacts AS SELECT raw_contacts._id AS _id, "
                        + RawContacts.CONTACT_ID + ", " + RawContacts.ACCOUNT_TYPE + ", " + RawContacts.ACCOUNT_NAME
                        + ", (SELECT " + StructuredName.DISPLAY_NAME + " FROM data WHERE data.raw_contact_id = raw_contacts._id"
                        + " AND data.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY data._id LIMIT 1) AS "
                        + RawContacts.DISPLAY_NAME_PRIMARY
                        + " FROM raw_contacts",
                // A contact's display name: that of its first raw contact that has one.
                "CREATE VIEW view_contacts AS SELECT contacts._id AS _id, 'key' || contacts._id AS " + Contacts.LOOKUP_KEY
                        + ", (SELECT display_name FROM view_raw_contacts r WHERE r.contact_id = contacts._id"
                        + " AND r.display_name IS NOT NULL ORDER BY r._id LIMIT 1) AS " + Contacts.DISPLAY_NAME
                        + ", CASE WHEN EXISTS (SELECT 1 FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id"
                        + " WHERE r.contact_id = contacts._id AND data.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "')"
                        + " THEN '" + Contacts.CONTENT_URI + "/' || contacts._id || '/" + Contacts.Photo.CONTENT_DIRECTORY
                        + "' END AS " + Contacts.PHOTO_THUMBNAIL_URI
                        + ", CASE WHEN EXISTS (SELECT 1 FROM view_raw_contacts r WHERE r.contact_id = contacts._id"
                        + " AND r.display_name IS NOT NULL) THEN " + DisplayNameSources.STRUCTURED_NAME
                        + " ELSE " + DisplayNameSources.UNDEFINED + " END AS " + Contacts.DISPLAY_NAME_SOURCE
                        + " FROM contacts",
                "CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS " + Data.RAW_CONTACT_ID
                        + ", c._id AS " + Data.CONTACT_ID + ", data.mimetype AS " + Data.MIMETYPE
                        + dataSelect + ", data.data15 AS data15"
                        + ", c.display_name AS " + Data.DISPLAY_NAME + ", c.lookup AS " + Data.LOOKUP_KEY
                        + ", c.photo_thumb_uri AS " + Data.PHOTO_THUMBNAIL_URI
                        + ", c.display_name_source AS " + Data.DISPLAY_NAME_SOURCE
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN view_contacts c ON raw_contacts.contact_id = c._id",
                "CREATE VIEW view_phone_lookup AS SELECT contact_id AS " + PhoneLookup._ID
                        + ", display_name AS " + PhoneLookup.DISPLAY_NAME + ", lookup AS " + PhoneLookup.LOOKUP_KEY
                        + ", " + Phone.NUMBER + " AS " + PhoneLookup.NUMBER + ", " + Phone.TYPE + " AS " + PhoneLookup.TYPE
                        + ", " + Phone.LABEL + " AS " + PhoneLookup.LABEL + ", _id AS " + PhoneLookup.DATA_ID
                        + " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",

                "CREATE TRIGGER contacts_deleted AFTER DELETE ON contacts BEGIN"
                        + " DELETE FROM raw_contacts WHERE contact_id = OLD._id; END",
                "CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = OLD._id;"
                        + " DELETE FROM contacts WHERE _id = OLD.contact_id"
                        + " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = OLD.contact_id); END"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] whereArgs;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return select(uri, "view_contacts", projection, null, null, selection, selectionArgs, sortOrder);
            case CONTACTS_ID:
                return select(uri, "view_contacts", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return select(uri, "view_contacts", projection, Contacts.LOOKUP_KEY + "=?",
                        new String[]{uri.getPathSegments().get(2)}, selection, selectionArgs, sortOrder);
            case CONTACTS_FILTER:
                String name = uri.getLastPathSegment();
                return select(uri, "view_contacts", projection, NAME_STARTS, new String[]{name, name},
                        selection, selectionArgs, sortOrder);
            case CONTACTS_PHOTO:
                return select(uri, "view_data", projection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                        new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE},
                        selection, selectionArgs, sortOrder);
            case RAW_CONTACTS:
                return select(uri, "view_raw_contacts", projection, null, null, selection, selectionArgs, sortOrder);
            case RAW_CONTACTS_ID:
                return select(uri, "view_raw_contacts", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            case DATA:
                return select(uri, "view_data", projection, null, null, selection, selectionArgs, sortOrder);
            case DATA_ID:
                return select(uri, "view_data", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            case PHONES:
                whereArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
                return select(uri, "view_data", projection, Data.MIMETYPE + "=?", whereArgs, selection, selectionArgs, sortOrder);
            case PHONES_ID:
                whereArgs = new String[]{Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()};
                return select(uri, "view_data", projection, Data.MIMETYPE + "=? AND _id=?", whereArgs, selection, selectionArgs, sortOrder);
            case EMAILS:
                whereArgs = new String[]{Email.CONTENT_ITEM_TYPE};
                return select(uri, "view_data", projection, Data.MIMETYPE + "=?", whereArgs, selection, selectionArgs, sortOrder);
            case EMAILS_ID:
                whereArgs = new String[]{Email.CONTENT_ITEM_TYPE, uri.getLastPathSegment()};
                return select(uri, "view_data", projection, Data.MIMETYPE + "=? AND _id=?", whereArgs, selection, selectionArgs, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri, projection, selection, selectionArgs, sortOrder);
            case PHONES_FILTER:
            case EMAILS_FILTER:
                name = uri.getLastPathSegment();
                whereArgs = new String[]{MATCHER.match(uri) == PHONES_FILTER ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE,
                        name, name};
                return select(uri, "view_data", projection, Data.MIMETYPE + "=? AND (" + NAME_STARTS + ")", whereArgs,
                        selection, selectionArgs, sortOrder);
            case DIRECTORIES:
                return select(uri, "directories", projection, null, null, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Phone rows whose number matches the URI's number by PhoneNumberUtils.compare. */
    private Cursor phoneLookup(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String number = uri.getLastPathSegment();
        ArrayList<String> ids = new ArrayList<>();
        Cursor phones = db.query("view_phone_lookup", new String[]{PhoneLookup.DATA_ID, PhoneLookup.NUMBER},
                null, null, null, null, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                ids.add(phones.getString(0));
            }
        }
        phones.close();
        String where = ids.isEmpty() ? "0"
                : PhoneLookup.DATA_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return select(uri, "view_phone_lookup", projection, where, ids.toArray(new String[ids.size()]),
                selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                if (!values.containsKey(RawContacts.CONTACT_ID)) {
                    values = new ContentValues(values);
                    values.put(RawContacts.CONTACT_ID, db.insert("contacts", "_id", new ContentValues()));
                }
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
                break;
            case DATA:
                result = ContentUris.withAppendedId(Data.CONTENT_URI, db.insert("data", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                count = update("raw_contacts", values, null, null, selection, selectionArgs);
                break;
            case RAW_CONTACTS_ID:
                count = update("raw_contacts", values, "_id=?", idArg(uri), selection, selectionArgs);
                break;
            case DATA:
                count = update("data", values, null, null, selection, selectionArgs);
                break;
            case DATA_ID:
                count = update("data", values, "_id=?", idArg(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
                count = delete("contacts", "_id=?", idArg(uri), selection, selectionArgs);
                break;
            case RAW_CONTACTS:
                count = delete("raw_contacts", null, null, selection, selectionArgs);
                break;
            case RAW_CONTACTS_ID:
                count = delete("raw_contacts", "_id=?", idArg(uri), selection, selectionArgs);
                break;
            case DATA:
                count = delete("data", null, null, selection, selectionArgs);
                break;
            case DATA_ID:
                count = delete("data", "_id=?", idArg(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }
}
