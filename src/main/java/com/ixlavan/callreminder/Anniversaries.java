/*
 * Builds a name-sorted list of contacts' anniversary events from the system contacts provider and
 * hands it to a ContactsAdapter on the list view. onCreate first loads the ids of contacts that
 * already have DBProvider rows with reminder_type 7. createContactObjects then walks the contacts
 * cursor and turns each event's start date into its next occurrence at the user's reminder hour
 * and minute. It flags each contact whose id is in that list. getDateDiffString turns the gap
 * between now and that occurrence into a day-count label.
 */
package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Anniversaries extends BaseActivity {

    Toolbar toolbar;
    ListView listView;
    ContactsAdapter mAdapter;
    /**
     * Contact ids from DBProvider rows with reminder_type 7, consulted once per event row while
     * the Contact objects are built.
     */
    public ArrayList<String> checked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anniversaries);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list);

        // Must run before createContactObjects, which calls checked.contains for every event row.
        checked = getCheckedContacts();

        ArrayList<Contact> contactList = createContactObjects();

        // Sort ArrayList
        Collections.sort(contactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact v1, Contact v2) {
                return v1.getName().compareTo(v2.getName());
            }
        });

        // Create Adapter
        mAdapter = new ContactsAdapter(this, contactList, listView);
        listView.setAdapter(mAdapter);
    }

    /**
     * Keeps only start dates that reduce to 8 or 4 digits once dashes are stripped and skips other
     * formats silently. Builds one Contact per kept row with its next occurrence, day-count label,
     * description and contact URI, and closes the cursor before returning.
     */
    private ArrayList<Contact> createContactObjects() {
        // Captured once so every row is compared with, and counted from, the same moment.
        Calendar today = Calendar.getInstance();
        ArrayList<Contact> list = new ArrayList<>();
        Cursor cursor = getContactAnniversaries();
        int startDateColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
        int nameCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int contactIdCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);
        int eventLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL);
        int eventType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
        String eventDescription = "";
        while (cursor.moveToNext()) {
            String startDate = cursor.getString(startDateColumn);
            String contactId = cursor.getString(contactIdCol);
            String name = cursor.getString(nameCol);
            String label = cursor.getString(eventLabel);
            int type = cursor.getInt(eventType);

            // A full date such as "1990-06-15" becomes "19900615" (8 chars), and a yearless one
            // such as "--06-15" becomes "0615" (4 chars).
            startDate = startDate.replace("-", "");
            switch (type) {
                case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                    eventDescription = "Anniversary";
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                    eventDescription = "Birthday";
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                    eventDescription = "Custom: " + label;
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                    eventDescription = "Other";
                    break;
                default:
                    break;
            }
            if (startDate.length() == 8) {
                Calendar cal = Calendar.getInstance();
                // The year stays the current one; substring(4, 6) of "19900615" is "06", and
                // Calendar months are zero-based, so June becomes 5. Seconds and milliseconds keep
                // the current moment's values.
                cal.set(Calendar.MONTH, Integer.valueOf(startDate.substring(4, 6)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(startDate.substring(6, 8)));
                cal.set(Calendar.MINUTE, myApp.getInt("event_reminder_minute", 0));
                cal.set(Calendar.HOUR_OF_DAY, myApp.getInt("event_reminder_hour", 9));
                // If upcoming date is in the past, put in next year
                if (cal.before(today)) {
                    // Example: on July 1, June 15 at 09:00 is before now, so it moves to June 15
                    // next year; an event dated today also moves once today's reminder time has
                    // passed.
                    cal.add(Calendar.YEAR, 1);
                }
                // Counts local calendar days, so an occurrence later today yields the today
                // string.
                String difference = getDateDiffString(new Date(today.getTimeInMillis()), new Date(cal.getTimeInMillis()));
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.valueOf(contactId));
                list.add(new Contact(contactId, difference,
                        new Date(cal.getTimeInMillis()), eventDescription,
                        label, type, checked.contains(contactId), name, person));
            } else if (startDate.length() == 4) {
                Calendar cal = Calendar.getInstance();
                // Yearless "0615" gives month "06" (index 5) and day 15; from here the branch
                // matches the full-date one.
                cal.set(Calendar.MONTH, Integer.valueOf(startDate.substring(0, 2)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(startDate.substring(2, 4)));
                cal.set(Calendar.MINUTE, myApp.getInt("event_reminder_minute", 0));
                cal.set(Calendar.HOUR_OF_DAY, myApp.getInt("event_reminder_hour", 9));
                // If upcoming date is in the past, put in next year
                if (cal.before(today)) {
                    cal.add(Calendar.YEAR, 1);
                }
                String difference = getDateDiffString(new Date(today.getTimeInMillis()), new Date(cal.getTimeInMillis()));
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.valueOf(contactId));
                list.add(new Contact(contactId, difference,
                        new Date(cal.getTimeInMillis()), eventDescription,
                        label, type, checked.contains(contactId), name, person));
            }
            Log.d("Acme Studio", "Label: " + cursor.getString(eventLabel));
            Log.d("Acme Studio", "Type: " + cursor.getString(eventType));
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Counts the calendar days from dateOne's day to dateTwo's day, in local time. For example,
     * tomorrow at 09:00 seen at 20:00 today gives "1 days", and the same day shows the "today"
     * string.
     */
    public String getDateDiffString(Date dateOne, Date dateTwo) {
        long timeOne = dateOne.getTime();
        long timeTwo = dateTwo.getTime();
        // 86,400,000 ms; the int product fits below Integer.MAX_VALUE before widening to long.
        long oneDay = 1000 * 60 * 60 * 24;
        TimeZone zone = TimeZone.getDefault();
        // Adding each instant's zone offset turns UTC milliseconds into local wall-clock time, so
        // integer division gives a local day number and the difference counts midnights crossed.
        // Zero or a negative delta both yield the today string.
        long delta = (timeTwo + zone.getOffset(timeTwo)) / oneDay - (timeOne + zone.getOffset(timeOne)) / oneDay;
        return delta > 0 ? delta + " " + getString(R.string.days) : getString(R.string.today);
    }

    /**
     * Returns the contact_id of each DBProvider row whose reminder_type is 7, or an empty list
     * when none match.
     */
    private ArrayList<String> getCheckedContacts() {
        ArrayList<String> list = new ArrayList<>();

        String[] projection = { "contact_id" };
        String selection = "reminder_type=7";
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection,
                selection, null, null);
        // A false moveToFirst means no rows; otherwise getCount rows are read, advancing after
        // each.
        if (cursor.moveToFirst()) {
            for (int x = 0; x < cursor.getCount(); x++) {
                list.add(cursor.getString(cursor.getColumnIndex("contact_id")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Selects contacts Data rows of the event mimetype with the anniversary event type, using
     * bound arguments. No sort order is given because onCreate sorts by name itself, and the
     * caller closes the returned cursor.
     */
    private Cursor getContactAnniversaries() {
        // Run query
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL };
        String selection = ContactsContract.Data.MIMETYPE + "=? AND " +
                ContactsContract.CommonDataKinds.Event.TYPE + "=?";
        String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) };
        String sortOrder = null;
        Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        return c;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_birthdays, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            //noinspection ResourceType
            case android.R.id.home:
                // Closes this activity, returning to whatever sits beneath it on the back stack,
                // then still passes the item to super.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
