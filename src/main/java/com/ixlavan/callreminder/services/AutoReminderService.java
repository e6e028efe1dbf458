package com.ixlavan.callreminder.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;

import java.util.Calendar;

/**
 * Creates an automatic call reminder for the number in the intent, set AutoTime minutes from now.
 * It skips this when an active auto reminder already exists for that contact or number and
 * AutoDuplicate is on.
 */
public class AutoReminderService extends Service {
	
	int autoTime, count;
	String contactId, phoneNumber;
	long reminderTime;
	ContentValues remindersData;
	MyApplication myApp;	
	/**
	 * Holds only the latest duplicate query; it is closed in onDestroy rather than after use.
	 */
	Cursor checkForDuplicates;
	String ringtone;
	String callType;
	long timeOfCall;

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		if (checkForDuplicates != null) {
			checkForDuplicates.close();
		}
		super.onDestroy();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {

		myApp = (MyApplication) getApplication();
		
		// Get phone number and type
		if (intent != null) {
			phoneNumber = intent.getStringExtra("phone_number");
			callType = intent.getStringExtra("call_type");
			timeOfCall = intent.getLongExtra("time_of_call", 0);
		}
		
		ringtone = myApp.getString("ringtone_call_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		
		if (phoneNumber != null) {
			if (!phoneNumber.isEmpty()) {
				Calendar cal = Calendar.getInstance();					
				// AutoTime is stored as a string of minutes (default "30") and must parse as an
				// integer. Seconds are zeroed, so a call handled at 14:05:42 with 30 gives a
				// reminder at 14:35:00.
				autoTime = Integer.valueOf(myApp.getString("AutoTime", "30"));
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.MINUTE, autoTime);
				reminderTime = cal.getTimeInMillis();
				// A null id means the number matched no saved contact, and it takes the
				// number-only path below.
				contactId = Utils.getContactId(this, phoneNumber);
				// A start while the service runs replaces the previous duplicate check's cursor.
				if (checkForDuplicates != null) {
					checkForDuplicates.close();
				}
				
				if (contactId != null) {
					
					// Check if there is an auto reminder for the same contact already so duplicates are not entered
					final String[] checkDuplicateProjection = new String[] { "contact_id", 
							"active", "reminder_type"};
					final String checkDuplicateWhere = "contact_id=? AND " 
							+ "active=? AND " + "reminder_type=? AND " 
							+ "auto_generated_reminder=?";
					final String[] checkDuplicateArg = new String[] {contactId, String.valueOf(1), 
							String.valueOf(1), "1"};
					
					// Matches active auto reminders of type 1 for this contact. A match blocks the
					// insert only while AutoDuplicate is on, which is the default.
					checkForDuplicates = getContentResolver().query(DBProvider.CONTENT_URI, checkDuplicateProjection, 
							checkDuplicateWhere, checkDuplicateArg, null);
					
					// Enter data into database if there is no duplicates/the preferences are set not to look for duplicates
					if (!(checkForDuplicates.getCount() > 0 && myApp.getBoolean("AutoDuplicate", true))) {

						// Assign unique counter value for alarm manager												
						count = myApp.getCount();
	
						Uri uri = Utils.getLookUpUri(this, phoneNumber);
						String name = Utils.getContactName(this, String.valueOf(uri));
	
						// Build remindersData ContentValues
						remindersData = new ContentValues();
						remindersData.put("active", 1);
						remindersData.put("contact_id", contactId);
						remindersData.put("contact_number", phoneNumber);
						remindersData.put("contact_name", name);
						remindersData.put("reminder_type", 1);
						remindersData.put("reminder_time", reminderTime);
						remindersData.put("sort_time", reminderTime);
						// The same count keys this row and the alarm set after the insert.
						remindersData.put("count", count);
						remindersData.put("photo_uri", String.valueOf(uri));
						remindersData.put("ringtone", ringtone);
						remindersData.put("persistent_ringtone", myApp.getBoolean("persistent_ringtone_auto_reminders", false));
						remindersData.put("repeat_text", getString(R.string.no_repeat));
						remindersData.put("show_on_call_screen", true);
						remindersData.put("created_at", reminderTime);
						remindersData.put("auto_generated_reminder", true);
						// The note records the call type and the abbreviated date and time of the
						// call. Without both values, it is empty.
						if (callType != null && timeOfCall != 0) {
							String callString = callType + " " + DateUtils.formatDateTime(this, timeOfCall, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
							remindersData.put("note", callString);
						} else {
							remindersData.put("note", "");
						}
	
						// Create new entry for auto reminder
						getContentResolver().insert(DBProvider.CONTENT_URI, remindersData);
	
						// Save pending intent to set alarm based on reminderTime
						myApp.setReminderAlarm(reminderTime, count, 1);
					}
				} else {
					// Unknown numbers of five characters or fewer get no reminder.
					if (phoneNumber.length() > 5) {
						// Check database to see if reminder is already set for this number
						final String[] projection = new String[] { "active", "reminder_type", 
								"contact_number", "auto_generated_reminder" };
						final String where = "active=? AND " + "reminder_type=? AND " 
								+ "auto_generated_reminder=?";
						final String[] testArg = new String[] { String.valueOf(1), String.valueOf(1), "1"};
						
						checkForDuplicates = getContentResolver().query(DBProvider.CONTENT_URI, projection, where, testArg, null);

						// Enter data into database if there is no duplicates/the preferences are set not to look for duplicates
						boolean duplicate = false;
						
						// Check each cursor item (contact number) to see if it matches the new number
						if (checkForDuplicates.moveToFirst()) {	
							// The first row was positioned by moveToFirst, and the loop advances
							// with moveToNext up to the row count.
							for (int x = 0; x < checkForDuplicates.getCount(); x++) {
								final String mNumber = checkForDuplicates.getString(checkForDuplicates.getColumnIndex("contact_number"));
								// Numbers match when either one contains the other, so "5551234"
								// and "+15551234" count as the same number despite different
								// formatting.
								if (mNumber.contains(phoneNumber) || phoneNumber.contains(mNumber)) {
									duplicate = true;
									break;
								}
								checkForDuplicates.moveToNext();
							}
						}
						if (!(duplicate && myApp.getBoolean("AutoDuplicate", true))) {		
							// Assign unique counter value for alarm manager												
							count = myApp.getCount();
							
							// Build remindersData ContentValues
							remindersData = new ContentValues();
		
							remindersData.put("active", 1);
							// contactId is null on this path. The number is used as the name, and
							// photo_uri is empty.
							remindersData.put("contact_id", contactId);
							remindersData.put("contact_number", phoneNumber);
							remindersData.put("contact_name", phoneNumber);
							remindersData.put("reminder_type", 1);
							remindersData.put("reminder_time", reminderTime);
							remindersData.put("sort_time", reminderTime);
							remindersData.put("count", count);
							remindersData.put("photo_uri", "");
							remindersData.put("persistent_ringtone", myApp.getBoolean("persistent_ringtone_auto_reminders", false));
							remindersData.put("repeat_text", getString(R.string.no_repeat));
							remindersData.put("show_on_call_screen", true);
							remindersData.put("created_at", reminderTime);
							remindersData.put("auto_generated_reminder", true);
							if (callType != null && timeOfCall != 0) {
								String callString = callType + " " + DateUtils.formatDateTime(this, timeOfCall, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
								remindersData.put("note", callString);
							} else {
								remindersData.put("note", "");
							}
							
							// Create new entry for auto reminder
							getContentResolver().insert(DBProvider.CONTENT_URI, remindersData);
		
							// Save pending intent to set alarm based on reminderTime
							myApp.setReminderAlarm(reminderTime, count, 1);
						}
					}
				}
			}
		}
		
		// Runs even when no reminder was created; each start is one synchronous pass.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

}
