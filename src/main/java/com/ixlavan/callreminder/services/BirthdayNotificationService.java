package com.ixlavan.callreminder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixlavan.callreminder.BirthdayPopup;
import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Shows the notification for a birthday reminder and schedules the reminder for the next year.
 */	


public class BirthdayNotificationService extends Service {
		
	/**
	 * Fields hold the state of one onStartCommand run, and each start overwrites the values it
	 * reads.
	 */
	int count;	
	Calendar quietStartCal, quietEndCal, currentTimeCal;
	String name, number, contactId, note, ringtone, rrule, rowId;		
	long reminderTime, createdAt, snoozeTime;
	boolean wasSnoozed = false, reminderAlertOn = true, reminderVibrationOn = true, vibrateOnSilent = true, quietHours = false, makeNoise = true;
	Bitmap userPhoto;
	Notification alert;
	MyApplication myApp;
	
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onCreate() {
		super.onCreate();
		Log.d("ReminderApp", "service created");
    }

	@SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Record the count of the event that this alarm is set to work for
    	count = intent != null ? intent.getIntExtra("count", -1) : -1;
    	
    	// If count has a number store that number, otherwise don't
    	if (count != -1) {
    		
	    	myApp = (MyApplication) getApplication();	    
	    	    	
			reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
			reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
			vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);
			quietHours = myApp.getBoolean("quiet_hours", false);	
	    	
	    	// Create projection to get appropriate rows
	    	final String[] projection = new String[] { 
	    			"_id", "contact_id", "contact_name", 
	    			"contact_number", "ringtone", "persistent_ringtone", 
	    			"rrule", "created_at", 
	    			"reminder_time", "note",
	    			"snooze_time", "is_snoozed"};
			
	    	// Create where statement to find only the row for this alarm
	    	final String where = "count=?";
	    	final String[] arg = new String[] {String.valueOf(count)};
			
			Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, where, arg, null);
			
			// Read the reminder row if there is one
			if (cursor.moveToFirst()) {
				Log.d("ReminderApp", "move to first");
				// Get record info
				name = cursor.getString(cursor.getColumnIndex("contact_name"));
				contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
				reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
				note = cursor.getString(cursor.getColumnIndex("note"));
				rowId = cursor.getString(cursor.getColumnIndex("_id"));
				snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
				wasSnoozed = cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1;
				
				// The notification is shown with the current time
				Long notificationTime = 0l;				
				notificationTime = System.currentTimeMillis();

				// Create PendingIntent and Intent to open the BirthdayPopup activity
				Intent resultIntent = new Intent(this, BirthdayPopup.class);
				resultIntent.putExtra("count", count);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The request code is the reminder's count, so each reminder gets its own
				// PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would replace the "count"
				// extra of another reminder's notification.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// Build the notification
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_notification_cake)
						.setContentTitle(name)
						.setContentText(getString(R.string.birthday_reminder))
						.setWhen(notificationTime)
						.setContentIntent(resultPendingIntent);
				
				// Add contact photo if there is one
				if (contactId != null) {
					// The contact id is parsed as a number for the photo lookup. A non-numeric id
					// or a contact without a photo gives null here.
					userPhoto = getContactPhoto(contactId, false);
					mBuilder.setLargeIcon(userPhoto);
				}
				
				// Record quiet hours time
				if (quietHours == true) {
					quietStartCal = Calendar.getInstance();
					int startHour, startMinute;

					startHour = myApp.getInt("quiet_hours_start_hour", 22);
					startMinute = myApp.getInt("quiet_hours_start_minute", 0);
					quietStartCal.set(Calendar.HOUR_OF_DAY, startHour);
					quietStartCal.set(Calendar.MINUTE, startMinute);

					quietEndCal = Calendar.getInstance();
					int endHour, endMinute;

					endHour = myApp.getInt("quiet_hours_end_hour", 8);
					endMinute = myApp.getInt("quiet_hours_end_minute", 0);
					quietEndCal.set(Calendar.HOUR_OF_DAY, endHour);
					quietEndCal.set(Calendar.MINUTE, endMinute);
					

					currentTimeCal = Calendar.getInstance();
					

					// Only the hours decide whether the window crosses midnight; the minutes are
					// ignored in that test. With 22:00 to 08:00, at 23:00 the end moves to 08:00
					// tomorrow, and at 03:00 the start moves to 22:00 yesterday. Equal start and
					// end hours are treated as a same-day window.
					int currentHour = currentTimeCal.get(Calendar.HOUR_OF_DAY);
					// If the two hours are set up in the night time (ie start = 10pm and end is 8am)
					if (startHour > endHour) {
						// If it is already past the start hour (ie, it's 11pm) the quiet hours end tomorrow,
						// otherwise they started yesterday
						if (currentHour >= startHour) {
							quietEndCal.add(Calendar.DAY_OF_MONTH, 1);
						} else {
							quietStartCal.add(Calendar.DAY_OF_MONTH, -1);
						}
					}
					
					// Both bounds are exclusive. Inside the window the notification is built now,
					// before any sound or vibration is set, so it is posted silently.
					if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal)) {
						makeNoise = false;
						alert = mBuilder.build();
					} else {
						makeNoise = true;
					}					
				}		

				// Sound follows play_notification_sound. Vibration is added along with the sound,
				// or on its own only when vibrate_on_silent is also on.
				if (makeNoise == true) {
					if (reminderAlertOn == true) {
						Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mBuilder.setSound(defaultSound);
						if (reminderVibrationOn == true) {
			
							mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
						
						}
					} else if (reminderVibrationOn == true && vibrateOnSilent == true) {
						mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
					}
					
					alert = mBuilder.build();

				}

				// Both paths above have built alert by this point. The LED fields are set on the
				// built Notification, so they must come after build(): green, 300 ms on, 1500 ms
				// off.
				alert.ledARGB = Color.GREEN;
				alert.ledOnMS = 300;
				alert.ledOffMS = 1500;
				alert.flags |= Notification.FLAG_SHOW_LIGHTS;
				
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// The notification id is the reminder's count, so a repeat for the same reminder
				// replaces the earlier notification instead of adding another.
				mNotifyMgr.notify(count, alert);
				
				// This runs only after the notification is posted, and it moves the row on to next
				// year.
				updateDatabase(reminderTime);
				
			}
			// Close the query
			if (cursor != null) {
				cursor.close();
			}
    	}
		// Stop the service
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    
    /**
     * Moves this reminder one year on. It sets next year's reminder alarm and an earlier alarm
     * that moves the event back to the reminder list. It then stores both times in the row matched
     * by count.
     */
    private void updateDatabase(long reminderTime) {
    	Calendar cal = Calendar.getInstance();    	
		cal.setTimeInMillis(reminderTime);
		// A snooze fires after the event has already been moved to next year.
		if (!wasSnoozed) cal.add(Calendar.YEAR, 1);
		// Set the alarm for next year's reminder (6 is the birthday reminder type)
		myApp.setReminderAlarm(cal.getTimeInMillis(), count, 6);
	
		// Create ContentValues
		ContentValues remindersData = new ContentValues();	
		remindersData.put("active", "-1");
		remindersData.put("is_snoozed", false);
		// reminder_time and sort_time take the one-year-later time, so they must be read before cal
		// is shifted below.
		remindersData.put("reminder_time", cal.getTimeInMillis());
		remindersData.put("sort_time", cal.getTimeInMillis());
			
		// Set the next earlier snoozeTime to become the next reminderTime for this entry
		remindersData.put("snooze_time", cal.getTimeInMillis());
		// cal is shifted by event_advance_notification days, with a default of -7. The put below
		// replaces the earlier snooze_time, so the stored value is this earlier time.
		cal.add(Calendar.DAY_OF_MONTH, myApp.getInt("event_advance_notification", -7));
		remindersData.put("snooze_time", cal.getTimeInMillis());
	
		// Set an alarm for the next date for this item to be move to the Reminder List
		myApp.setMoveEventtoRemindersListAlarm(cal.getTimeInMillis(), count, 6);
		
		// Number of the entry to added the values to
		final String where = "count=" + String.valueOf(count);
		
		// Update the database
		getContentResolver().update(DBProvider.CONTENT_URI, remindersData, where, null);
    }
    
	
	/**
	 * Returns the contact's thumbnail, or the full-size photo when fullSizePhoto is true. It
	 * returns null when the id is null, not numeric, has no photo, or cannot be read. The
	 * parameter carries a contact id, not a phone number.
	 */
	private Bitmap getContactPhoto(String contactId, boolean fullSizePhoto) {
		Bitmap ret = null;
		if (contactId != null) {
			try {
				InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), 
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), fullSizePhoto);
				Bitmap photo = null;
				if (in != null) {
					photo = BitmapFactory.decodeStream(in);
					in.close();
				}
				ret = photo;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return ret;		
	}
}
