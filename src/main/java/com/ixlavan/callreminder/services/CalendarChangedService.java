/*
 * When started with an event_id extra equal to one fixed value, writes the intent's description
 * and that id into the note column of every reminder row whose contact_name equals a fixed name,
 * then stops itself. The query and the updates all run synchronously inside onStartCommand on the
 * main thread. A null intent or any other id only stops the service.
 */
package com.ixlavan.callreminder.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.ixlavan.callreminder.DBProvider;

public class CalendarChangedService extends Service {
    public CalendarChangedService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // TODO - Does this service need to extend and/or use AsyncTask?
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent, so both extras fall back to null
        // and the id check below then fails.
        String description = intent != null ? intent.getStringExtra("description") : null;
        String eventId = intent != null ? intent.getStringExtra("event_id") : null;

        String contactName = "Jordan Sample";


        // Get a list of reminders for that contact
        if ("1082".equals(eventId)) {

            String[] projection = {
                    "_id",
                    "contact_name",
                    "note"
            };

            // Gets all reminders for the contact
            String selection = "contact_name" + "=?";
            String[] selArgs = {contactName};

            Cursor getReminders = getContentResolver().query(
                    DBProvider.CONTENT_URI,
                    projection,
                    selection,
                    selArgs,
                    null
            );

            if (getReminders.moveToFirst()) {

                for (int x = 0; x < getReminders.getCount(); x++) {
                    String rowId = getReminders.getString(getReminders.getColumnIndex("_id"));

                    ContentValues values = new ContentValues();
                    // Every matched row gets the same text, which replaces its previous note; a
                    // null description is concatenated as the word null.
                    values.put("note", description + " " + eventId);

                    getContentResolver().update(DBProvider.CONTENT_URI, values, "_id" + "=?", new String[]{rowId});
                    getReminders.moveToNext();
                }
            }
            if (getReminders != null) {
                getReminders.close();
            }
        }

        // Stopping before returning ends the service right after its single update pass.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);

    }
}
