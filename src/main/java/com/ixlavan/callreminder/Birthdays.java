/*
 * Lists the birthdays stored in the phone's contacts, each with the days until its next occurrence
 * and a flag for whether the contact already has a reminder row of type 6. onCreate first loads
 * the flagged contact ids from DBProvider, then reads the birthday rows and turns each into a
 * Contact. It then sorts them by name and hands them to ContactsAdapter. The flagged ids must be
 * loaded before the Contact objects are built, because each Contact's flag is taken from that
 * list.
 */
package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Birthdays extends BaseActivity {

    ListView listView;
    Toolbar toolbar;
    ContactsAdapter mAdapter;
    /**
     * Contact ids that have a reminder_type=6 row in DBProvider; each Contact is flagged by
     * checking membership here.
     */
    public ArrayList<String> checked;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView(R.layout.activity_birthdays);

        toolbar = (Toolbar) findViewById ( R.id.toolbar );
        setSupportActionBar ( toolbar );
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );


        listView = (ListView) findViewById ( R.id.list );


        // Must run before createContactObjects, which reads this list for every row; if the order
        // were swapped, the lookup would hit a null list.
        checked = getCheckedContacts ();
        ArrayList<Contact> contactList = createContactObjects ();
        // String.compareTo orders by character code, so names starting with uppercase letters sort
        // before lowercase ones.
        Collections.sort ( contactList, new Comparator<Contact> () {
            @Override
            public int compare ( Contact v1, Contact v2 ) {
                return v1.getName ().compareTo ( v2.getName () );
            }
        } );
        mAdapter = new ContactsAdapter ( this, contactList, listView );
        listView.setAdapter ( mAdapter );

    }


    /**
     * Queries the app's own provider for the contact_id of every row with reminder_type=6. A
     * contact with several such rows appears several times, and the list is empty when none match.
     */
    private ArrayList<String> getCheckedContacts () {
        ArrayList<String> list = new ArrayList<> ();

        String[] projection = {
                "contact_id"
        };

        String selection = "reminder_type=6";


        Cursor cursor = getContentResolver ()
                .query ( DBProvider.CONTENT_URI,
                        projection,
                        selection,
                        null,
                        null );

        // moveToFirst returns false on an empty cursor, so the loop is skipped and an empty list
        // is returned; otherwise each of the getCount rows is read and then the cursor advances.
        if ( cursor.moveToFirst () ) {
            for ( int x = 0; x < cursor.getCount (); x++ ) {
                list.add ( cursor.getString ( cursor.getColumnIndex ( "contact_id" ) ) );
                cursor.moveToNext ();
            }
        }

        if ( cursor != null ) cursor.close ();

        return list;

    }

    /**
     * Turns each birthday row into a Contact dated at its next occurrence, at the reminder hour
     * and minute stored in preferences. Rows whose date is neither 8 nor 4 digits once dashes are
     * removed are skipped.
     */
    private ArrayList<Contact> createContactObjects () {


        Calendar today = Calendar.getInstance ();

        ArrayList<Contact> list = new ArrayList<> ();

        Cursor cursor = getContactsBirthdays ();

        // Column indexes are looked up once by name, outside the loop; the name column resolves to
        // the DISPLAY_NAME projected by getContactsBirthdays.
        int bDayColumn = cursor.getColumnIndex ( ContactsContract.CommonDataKinds.Event.START_DATE );
        int nameCol = cursor.getColumnIndex ( ContactsContract.Contacts.DISPLAY_NAME );
        int contactIdCol = cursor.getColumnIndex ( ContactsContract.CommonDataKinds.Event.CONTACT_ID );
        int eventLabel = cursor.getColumnIndex ( ContactsContract.CommonDataKinds.Event.LABEL );
        int eventType = cursor.getColumnIndex ( ContactsContract.CommonDataKinds.Event.TYPE );

        // Declared outside the loop, so a type that matches no case keeps the previous row's text;
        // getContactsBirthdays selects only TYPE_BIRTHDAY rows, so the switch yields Birthday for
        // those rows.
        String eventDescription = "";

        // The cursor starts before the first row, so moveToNext visits every row in turn; an empty
        // cursor gives an empty list.
        while ( cursor.moveToNext () ) {


            String bDay = cursor.getString ( bDayColumn );
            String contactId = cursor.getString ( contactIdCol );
            String name = cursor.getString ( nameCol );
            String label = cursor.getString ( eventLabel );
            int type = cursor.getInt ( eventType );

            // Normalises the date so its length tells the format: "1990-05-17" becomes "19900517"
            // (8 characters, with year) and "--05-17" becomes "0517" (4 characters, no year).
            bDay = bDay.replace ( "-", "" );

            switch ( type ) {
                case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                    eventDescription = "Custom: " + label;
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                    eventDescription = "Anniversary";
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                    eventDescription = "Other";
                    break;
                case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                    eventDescription = "Birthday";
                    break;
            }


            // The year digits are ignored; the month is taken from characters 4 to 6 and the day
            // from 6 to 8, and the month is reduced by 1 because Calendar months are zero-based.
            // The Calendar keeps the current year and its current seconds.
            if ( bDay.length () == 8 ) {//bDay with year
                Calendar cal = Calendar.getInstance ();
                cal.set ( Calendar.MONTH, Integer.valueOf ( bDay.substring ( 4, 6 ) ) - 1 );
                cal.set ( Calendar.DAY_OF_MONTH, Integer.valueOf ( bDay.substring ( 6, 8 ) ) );

                cal.set ( Calendar.MINUTE, myApp.getInt ( "event_reminder_minute", 0 ) );
                // Reminder time comes from preferences, defaulting to 09:00 when unset.
                cal.set ( Calendar.HOUR_OF_DAY, myApp.getInt ( "event_reminder_hour", 9 ) );

                // If that moment has already passed this year, it moves to next year. Example:
                // birthday May 17 with a 09:00 reminder, seen on May 17 at 10:00, gives next May
                // 17 and a difference of about 365 days.
                if ( cal.before ( today ) ) cal.add ( Calendar.YEAR, 1 );

                String difference = getDateDiffString ( new Date ( today.getTimeInMillis () ),
                        new Date ( cal.getTimeInMillis () ) );


                Uri person = ContentUris.withAppendedId ( ContactsContract.Contacts.CONTENT_URI, Long.valueOf ( contactId ) );


                // The checked flag is true when this contact id appears in the DBProvider list
                // loaded in onCreate.
                list.add ( new Contact ( contactId, difference, new Date ( cal.getTimeInMillis () ), eventDescription, label, type, checked.contains ( contactId ), name, person ) );


            } else {
                // The year-less form reads the month from characters 0 to 2 and the day from 2 to
                // 4; the rest matches the dated branch.
                if ( bDay.length () == 4 ) {//bDay without year
                    Calendar cal = Calendar.getInstance ();
                    cal.set ( Calendar.MONTH, Integer.valueOf ( bDay.substring ( 0, 2 ) ) - 1 );
                    cal.set ( Calendar.DAY_OF_MONTH, Integer.valueOf ( bDay.substring ( 2, 4 ) ) );

                    cal.set ( Calendar.MINUTE, myApp.getInt ( "event_reminder_minute", 0 ) );
                    cal.set ( Calendar.HOUR_OF_DAY, myApp.getInt ( "event_reminder_hour", 9 ) );

                    if ( cal.before ( today ) ) cal.add ( Calendar.YEAR, 1 );

                    String difference = getDateDiffString ( new Date ( today.getTimeInMillis () ),
                            new Date ( cal.getTimeInMillis () ) );

                    Uri person = ContentUris.withAppendedId ( ContactsContract.Contacts.CONTENT_URI, Long.valueOf ( contactId ) );


                    list.add ( new Contact ( contactId, difference, new Date ( cal.getTimeInMillis () ), eventDescription, label, type, checked.contains ( contactId ), name, person ) );
                }
            }

        }//end while loop

        // Closes the cursor opened by getContactsBirthdays, which leaves closing to its caller.
        if ( cursor != null ) cursor.close ();
        return list;
    }

    /**
     * Returns the calendar days from dateOne's day to dateTwo's day, in local time. For example,
     * tomorrow at 09:00 seen at 20:00 today gives "1 days", and the same day gives the "today"
     * string.
     */
    public String getDateDiffString ( Date dateOne, Date dateTwo ) {
        long timeOne = dateOne.getTime ();
        long timeTwo = dateTwo.getTime ();
        // 86,400,000 ms still fits in an int, so the int multiplication does not overflow.
        long oneDay = 1000 * 60 * 60 * 24;
        TimeZone zone = TimeZone.getDefault ();
        // Each instant is shifted by the zone offset in effect at that moment before dividing by a
        // day, so day boundaries fall on local midnights even when a daylight-saving change lies
        // between the two dates.
        long delta = ( timeTwo + zone.getOffset ( timeTwo ) ) / oneDay - ( timeOne + zone.getOffset ( timeOne ) ) / oneDay;

        // A zero or negative difference both give the today text.
        if ( delta > 0 ) {
            return delta + " " + getString ( R.string.days );
        } else {
            return getString ( R.string.today );
        }
    }

    /**
     * Returns the contact Data rows that are Event rows of TYPE_BIRTHDAY, unsorted, since sorting
     * by name happens in onCreate; the caller must close the returned cursor.
     */
    private Cursor getContactsBirthdays () {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL,

        };

        // Both values are passed as selection arguments that replace the two question marks in
        // order.
        String where =
                ContactsContract.Data.MIMETYPE + "=? AND " +
                        ContactsContract.CommonDataKinds.Event.TYPE + "=?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf ( ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY )
        };
        String sortOrder = null;

        Cursor cursor = getContentResolver ().query ( uri, projection, where, selectionArgs, sortOrder );
        return cursor;
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate ( R.menu.menu_birthdays, menu );
        return true;
    }


    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId ();

        switch ( id ) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish ();
                break;
        }

        return super.onOptionsItemSelected ( item );
    }
}
