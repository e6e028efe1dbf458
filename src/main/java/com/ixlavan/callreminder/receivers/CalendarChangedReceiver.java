/*
 * Finds calendar events that the system calendar provider marks as changed or deleted and hands
 * each one to CalendarChangedService. It queries the calendar events content URI for rows with
 * dirty=1 or deleted=1 and logs each row. It then starts the service once per row, passing that
 * row's description and event id as extras.
 */
package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ixlavan.callreminder.services.CalendarChangedService;

public class CalendarChangedReceiver extends BroadcastReceiver {	
	/**
	 * These fields are overwritten for each row, so after the loop they hold the last row's
	 * values.
	 */
	String description = "";
	String eventId = "";

	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d("ixlavan", "onReceive");
	     
	    //Fetch the uri
	    Uri uri = Uri.parse("content://com.android.calendar/events"); 

		String[] projection = new String[] { "_id", "original_id", "calendar_id", "title", "description", "dtstart", "dtend", "eventLocation" };

        // changed or deleted events
        Cursor cursor = context.getContentResolver().query(uri, projection, "dirty=1 OR deleted=1", null, null);
        
        if (cursor != null && cursor.moveToFirst()) {
            // The loop runs getCount times and advances with moveToNext at its end, so three
            // matching rows give three service starts. With no rows, moveToFirst returns false and
            // the loop is never entered.
            for (int x = 0; x < cursor.getCount(); x++) {
            	Log.d("ixlavan", "cursor moved to first");
                String title = cursor.getString(cursor.getColumnIndex("title"));
                description = cursor.getString(cursor.getColumnIndex("description"));
                eventId = cursor.getString(cursor.getColumnIndex("_id"));
                String originalId = cursor.getString(cursor.getColumnIndex("original_id"));
                
                Log.d("ixlavan", String.valueOf(title));
                Log.d("ixlavan", String.valueOf(description));
                Log.d("ixlavan", "Id = " + eventId);
                Log.d("ixlavan", "Original Id = " + originalId);

                Intent calendar = new Intent(context, CalendarChangedService.class);
                calendar.putExtra("description", description);
                calendar.putExtra("event_id", eventId);
				context.startService(calendar);

                cursor.moveToNext();
        	}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
}
