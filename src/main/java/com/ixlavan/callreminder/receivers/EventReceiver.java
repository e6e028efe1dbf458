/*
 * Shows a one-time advance notification for an upcoming birthday or anniversary reminder. It first
 * checks the event_advance_notification setting. It then looks up the reminder row by its count in
 * DBProvider and formats the row's time as a relative string. If the row's active flag is not 1,
 * it posts a notification and sets active to 1, so later broadcasts for the same count show
 * nothing. The count also serves as the pending-intent request code and the notification id.
 */
package com.ixlavan.callreminder.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.Events;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;

import java.util.Date;

public class EventReceiver extends BroadcastReceiver {
	
	String daysUntilString;
	int active;
	String name;
	int reminderType;
	int count;
	MyApplication myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (MyApplication)context.getApplicationContext();
		
		// check if this option is enabled
		if(myApp.getInt("event_advance_notification", 7) != 0) {
		
			Log.d("ixlavan", "event receiver");
		
			//get info from intent
			count = intent.getIntExtra("count", 0);
			reminderType = intent.getIntExtra("type", -1);
			
			// A missing count extra reads as 0, so no lookup is made.
			if(count != 0) {
				
				// query for the reminder
				String reminderProjection[] = {"reminder_time", "contact_name", "reminder_type", "active"};
				String where = "count=" + String.valueOf(count);
		
				Cursor cursor = context.getContentResolver().query(DBProvider.CONTENT_URI, reminderProjection, where, null, null);

				// Only the first matching row is read; if no row matches, these fields are not
				// assigned in this call.
				if(cursor != null && cursor.moveToFirst()) {
					daysUntilString = formatDate(context, cursor.getLong(cursor.getColumnIndex("reminder_time")));
					name = cursor.getString(cursor.getColumnIndex("contact_name"));
					active = cursor.getInt(cursor.getColumnIndex("active"));
				}
				if (cursor != null) {
					cursor.close();
				}
				
				// if it's already been shown, then don't show again
				if(active != 1) {
					//check if need to show strings
					if(daysUntilString != null && !daysUntilString.isEmpty()) {
						showNotification(context, name, reminderType, daysUntilString);
					}
					
					// mark reminder as shown
					ContentValues reminderValues = new ContentValues();
					reminderValues.put("active", 1);
					where = "count=" + String.valueOf(count);
					context.getContentResolver().update(DBProvider.CONTENT_URI, reminderValues, where, null);
				}
			}
		}
	}
	
	// returns relative date string
	private String formatDate(Context c, long when) {
	    // Gives a relative phrase at minute resolution for times within a week and an absolute
	    // date beyond that, each followed by a time of day; flags 0 keeps the default formatting.
	    return DateUtils.getRelativeDateTimeString(c, when, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
	}
	
	public String getDateDiffString(Context context, Date dateOne, Date dateTwo) {
	    long timeOne = dateOne.getTime();
	    long timeTwo = dateTwo.getTime();
	    // Integer division truncates to whole days. For example, 2.5 days apart gives 2, while a
	    // gap under one day or a negative gap gives the today string.
	    long delta = (timeTwo - timeOne) / DateUtils.DAY_IN_MILLIS;
	    if (delta > 0) {
	        return delta + " " + context.getString(R.string.days);
	    }
	    else {
	        return context.getString(R.string.today);
	    }
	}
	
	private void showNotification(Context context, String name, int type, String daysUntil) {		 
		Intent resultIntent = new Intent(context, Events.class);
		resultIntent.putExtra("count", count);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Using count as the request code gives each reminder its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its count extra if that PendingIntent already exists.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setAutoCancel(true)
			.setContentTitle(name)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(resultPendingIntent);
		
		// determine which notification to display
		switch (type) {
			case 6:
				mBuilder.setSmallIcon(R.drawable.ic_notification_cake);
				mBuilder.setContentText(context.getString(R.string.upcoming_birthday) + " " + daysUntil);
				break;
			case 7:
				mBuilder.setSmallIcon(R.drawable.ic_notification_anniversary);
				mBuilder.setContentText(context.getString(R.string.upcoming_anniversary) + " " + daysUntil);
				break;
			default:
				break;
		}

		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		
		NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(count, mBuilder.build());
   }
}
