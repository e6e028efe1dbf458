/*
 * Handles phone-state broadcasts to run the app's per-call features. When a call starts ringing,
 * it saves the number, call type, time and a missed-call flag through MyApplication, may start
 * CallNoteService and may post a quick-reminder notification. An off-hook state clears the
 * missed-call flag, so when the phone returns to idle the saved values decide whether the call
 * counts as missed, incoming or outgoing. The idle branch may then open AfterCallWindow, start
 * AutoReminderService, post a notification or run CancelReminderTask. That task uses the call log
 * and the reminder provider to cancel or reschedule today's reminders for the number after a long
 * enough call. Settings read from MyApplication decide which of these steps run.
 */
package com.ixlavan.callreminder.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixlavan.callreminder.AfterCallWindow;
import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.services.AutoReminderService;
import com.ixlavan.callreminder.services.CallNoteService;

import java.io.InputStream;
import java.util.Set;

public class IncomingCallReceiver extends BroadcastReceiver {
	String phoneNumber;
	MyApplication myApp;
	/**
	 * Static, so the last seen state outlives this receiver object and is shared with later
	 * broadcasts in the same process; onReceive uses it to ignore a repeated broadcast of the same
	 * state.
	 */
	private static String mLastState;
	private int callType;
	/**
	 * Codes saved under the "call_type" preference and compared in the idle branch; 0, the default
	 * read there, matches no case, so no call-specific work runs.
	 */
	private final int INCOMING_CALL = 1;
	private final int OUTGOING_CALL = 2;
	private final int MISSED_CALL = 3;
	/**
	 * Entries looked for in the string sets stored under after_call_window_type,
	 * quick_reminder_type and auto_reminder_type. An incoming call is "0" in all three sets, but a
	 * missed call is "2" in the first two and "1" in the auto-reminder set, so each set is checked
	 * with its own constant.
	 */
	private final String AFTER_CALL_INCOMING = "0";
	private final String AFTER_CALL_OUTGOING = "1";
	private final String AFTER_CALL_MISSED = "2";
	private final String QUICK_REMINDER_INCOMING = "0";
	private final String QUICK_REMINDER_OUTGOING = "1";
	private final String QUICK_REMINDER_MISSED = "2";
	private final String AUTO_REMINDER_INCOMING = "0";
	private final String AUTO_REMINDER_MISSED = "1";
	private boolean missedCall = false;
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// The extras carry TelephonyManager.EXTRA_STATE and, while ringing, the caller's number
		// under "incoming_number"; with no extras the broadcast is ignored and mLastState is left
		// as it was.
		Bundle bundle = intent.getExtras();
		myApp = (MyApplication) context.getApplicationContext();
		if (bundle != null){
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			Log.d("ixlavan", "State: " + state);
			// The first broadcast compares against a null mLastState and so always passes; a state
			// equal to the previous one, ignoring case, skips all handling.
			if (!state.equalsIgnoreCase(mLastState)){
				Log.d("ixlavan", "Does not equal last state");
				
				// The number check below guards only the notification; CallNoteService is started
				// with whatever "incoming_number" held, null included.
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)){
					phoneNumber = bundle.getString("incoming_number");
					if (myApp.getBoolean("Incoming", true)) {
						Intent callNote = new Intent(context, CallNoteService.class);
						callNote.putExtra("phone_number", phoneNumber);
						context.startService(callNote);
					}
					// These four values carry the ringing data to the later idle broadcast, which
					// may reach a different receiver object; missed_call stays true unless an
					// off-hook state clears it first.
					myApp.putInt("call_type", INCOMING_CALL);					
					myApp.putString("incoming_number", phoneNumber);
					myApp.putBoolean("missed_call", true);
					myApp.putLong("time_of_call", System.currentTimeMillis());
					
					boolean quickReminder = myApp.getBoolean("quick_reminder", true);
					if (quickReminder){
						if (myApp.getSetList("quick_reminder_type").contains(QUICK_REMINDER_INCOMING)) {
							if (phoneNumber != null && !phoneNumber.isEmpty()){
								showNotification(context, phoneNumber);
								// Pairs with setDismissQuickReminderAlarm in the idle branch,
								// which arms the alarm again once the call ends.
								myApp.cancelDismissQuickReminderAlarm();
							}
						}
					}
					// Static flag shared with the rest of the app; it is set here and cleared at
					// the end of the idle branch.
					MyApplication.callInProgress = true;
				}
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)){
					Log.d("ixlavan", "State is idle");
					// Example: ringing sets missed_call to true and answering sends OFFHOOK, which
					// sets it to false, so idle falls through to the stored call_type,
					// INCOMING_CALL. Ringing followed straight by idle leaves it true, so the call
					// is handled as MISSED_CALL even though call_type still holds INCOMING_CALL.
					if (myApp.getBoolean("missed_call", false)) {
						callType = MISSED_CALL;
					} else {
						callType = myApp.getInt("call_type", 0);
					}
					switch (callType) {
					case INCOMING_CALL:
						// get the number
						phoneNumber = myApp.getString("incoming_number", null);
						if (phoneNumber != null && !phoneNumber.isEmpty()) {
							boolean afterCallWindow = myApp.getBoolean("After Call Window", false);
							if (afterCallWindow){
								if (myApp.getSetList("after_call_window_type").contains(AFTER_CALL_INCOMING)) {
									// NEW_TASK is needed to start an activity from a non-activity
									// context; together with CLEAR_TASK it clears any task the
									// window would join before it starts.
									Intent popupIntent = new Intent(context, AfterCallWindow.class);
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
									popupIntent.putExtra("phone_number", phoneNumber);
									popupIntent.putExtra("start_timer", true);
									context.startActivity(popupIntent);
								}
							}

							boolean automaticReminder = myApp.getBoolean("Auto", false);
							if (automaticReminder) {
								Set<String> mSet = myApp.getSetList("auto_reminder_type");
								if (mSet.contains(AUTO_REMINDER_INCOMING)) {
									Intent mIntent = new Intent(context, AutoReminderService.class);
									mIntent.putExtra("phone_number", phoneNumber);
									// AutoReminderService gets the call type as a localized
									// string, not the numeric code.
									mIntent.putExtra("call_type", context.getString(R.string.incoming_call));
									// Passes the ringing time saved earlier, or 0 if none was
									// saved.
									mIntent.putExtra("time_of_call", myApp.getLong("time_of_call", 0));
									context.startService(mIntent);
								}
							}
							
							if (myApp.getBoolean("cancel_reminder_after_call", false)) {
								// Runs off the main thread because it queries the call log and the
								// reminder provider; it checks the call's logged duration before
								// touching any reminder.
								new CancelReminderTask(context).execute(phoneNumber);
							}
						}
						break;
					case OUTGOING_CALL:
						// Outgoing calls use the number stored under "phone_number", a key this
						// receiver only reads; no quick reminder or auto reminder is offered for
						// them here.
						String mPhoneNumber = myApp.getString("phone_number", null);
						if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
							Log.d("ixlavan", "Attempting outgoing");
							boolean afterCallWindow = myApp.getBoolean("After Call Window", false);
							if (afterCallWindow){
								Set<String> mSet = myApp.getSetList("after_call_window_type");
								if (mSet.contains(AFTER_CALL_OUTGOING)) {
									Log.d("ixlavan", "Outgoing");
									Intent popupIntent = new Intent(context, AfterCallWindow.class);
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
									popupIntent.putExtra("phone_number", mPhoneNumber);
									popupIntent.putExtra("start_timer", true);
									context.startActivity(popupIntent);
								}
							}
							if (myApp.getBoolean("cancel_reminder_after_call", false)) {
								new CancelReminderTask(context).execute(mPhoneNumber);
							}
						}
						break;
					case MISSED_CALL:
						// get the number
						String phoneNo = myApp.getString("incoming_number", null);
						if (phoneNo != null && !phoneNo.isEmpty()) {
							boolean afterCallWindow = myApp.getBoolean("After Call Window", false);
							if (afterCallWindow){
								Set<String> mSet = myApp.getSetList("after_call_window_type");
								if (mSet.contains(AFTER_CALL_MISSED)) {
									Intent popupIntent = new Intent(context, AfterCallWindow.class);
									popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
									// add number
									popupIntent.putExtra("phone_number", phoneNo);
									popupIntent.putExtra("start_timer", true);
									context.startActivity(popupIntent);
								}
							} 
							boolean quickReminder = myApp.getBoolean("quick_reminder", true);
							if (quickReminder){
								Set<String> mSet = myApp.getSetList("quick_reminder_type");
								if (mSet.contains(QUICK_REMINDER_MISSED)) {
									// callType was just set to MISSED_CALL, which makes
									// showNotification choose the missed-call icon.
									showNotification(context, phoneNo);
								}
							} 

							boolean automaticReminder = myApp.getBoolean("Auto", false);
							if (automaticReminder) {
								Set<String> mSet = myApp.getSetList("auto_reminder_type");
								if (mSet.contains(AUTO_REMINDER_MISSED)) {
									Intent mIntent = new Intent(context, AutoReminderService.class);
									mIntent.putExtra("phone_number", phoneNo);
									mIntent.putExtra("call_type", context.getString(R.string.missed_call));
									mIntent.putExtra("time_of_call", myApp.getLong("time_of_call", 0));
									context.startService(mIntent);
								}
							}
						}
						break;
					}
					
					// stop the call service if there is one
					String len = myApp.getString("Length", "0");
					if (Integer.valueOf(len) > -1 || myApp.getBoolean("showing_add_note_icon", true)){
						Intent callNote = new Intent(context, CallNoteService.class);
						context.stopService(callNote);
						myApp.putBoolean("showing_add_note_icon", false);
					}
					// "Dismiss" is a delay in milliseconds and must parse as an integer. With the
					// default "60000" the alarm fires one minute after the call ends; 0 or a
					// negative value arms no alarm.
					String dismissString = myApp.getString("Dismiss", "60000");
					int dismissAction = Integer.valueOf(dismissString);
					// dismiss quick reminder set on action alarm
					if (dismissAction > 0) {
						myApp.setDismissQuickReminderAlarm(System.currentTimeMillis() + dismissAction);
					}
					
					MyApplication.callInProgress = false;
				}
				// Answering an incoming call and placing an outgoing one both pass through
				// off-hook; clearing the flag here keeps an answered call from being treated as
				// missed at idle.
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					myApp.putBoolean("missed_call", false);
				}
			}
			
			// Stored even when the state repeated, so the next broadcast is compared with this
			// one.
			mLastState = state;
		}

	}
	
	/**
	 * True only when an active network exists and reports itself connected; getActiveNetworkInfo
	 * returns null when there is no network.
	 */
	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Runs once per ended call. It reads the newest call-log entry for the number and, if that
	 * call lasted at least minimumCallLength seconds, cancels or reschedules the number's active
	 * type-1 reminders due today; counter, written in the background, is reported in
	 * onPostExecute.
	 */
	class CancelReminderTask extends AsyncTask<String, Void, String> {
		Context context;
		Cursor cursor, logCursor;
		MyApplication myApp;
		int counter = 0;
		int minimumCallLength;
		
		public CancelReminderTask(Context context) {
			this.context = context;
			myApp = (MyApplication) context.getApplicationContext();
			// Threshold in seconds taken from settings; null or empty falls back to 30, and a
			// non-numeric value makes Integer.valueOf throw.
			String value = myApp.getString("cancel_reminder_after_call_value", "30");
			if (value != null && !value.isEmpty()) {
				minimumCallLength = Integer.valueOf(value);
			} else {
				minimumCallLength = 30;
			}
		}
	     @Override
	     protected String doInBackground(String... number) {
	  		String phoneNumber = number[0];
	  		// Null numbers and numbers of five characters or fewer skip all work, so counter stays
	  		// 0 and no toast appears; "12345" is skipped and "123456" is processed.
	  		if (phoneNumber != null && phoneNumber.length() > 5) {
				// Exact match on the call log's number column, newest first, with "LIMIT 1" added
				// to the sort order so that only the latest call for this number is read.
				String selection = CallLog.Calls.NUMBER + "=?";
				logCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
						null, 
						selection, 
						new String[]{phoneNumber},
		                CallLog.Calls.DATE + " DESC LIMIT 1");
				if (logCursor != null && logCursor.moveToFirst()) {
					int lengthOfCall = logCursor.getInt(logCursor.getColumnIndex(CallLog.Calls.DURATION));
					// CallLog DURATION is in seconds: with the default of 30, a 45-second call
					// acts on reminders and a 20-second call does nothing.
					if (lengthOfCall >= minimumCallLength) {
						// cancel today's reminders for this number
						String id = Utils.getContactId(context, phoneNumber);
						if (id != null) {
							// contact exisits in phone book - reminder would be set against contact id
							String[] projection = new String[] {"_id", "contact_id",
										"contact_number",
										"reminder_time",
										"reminder_type",
										"active",
										"count",
										"rrule",
										"created_at"};
							// Only rows with reminder_type 1 and active 1 are selected; handled
							// rows are written with active 2, so later queries no longer pick them
							// up.
							String sel = "reminder_type" + "=? AND " + "active" + "=? AND " +
										"contact_id" + "=?";
							String[] selectionArgs = new String[]{String.valueOf(1), // match type
									String.valueOf(1), // match active
									id}; // match contact id
							cursor = context.getContentResolver().query(DBProvider.CONTENT_URI, 
									projection, 
									sel, 
									selectionArgs ,
					                "reminder_time");
							if (cursor != null && cursor.moveToFirst()) {
								Log.d("ixlavan", "Cursor count: " + cursor.getCount());
								// loop through items
								for (int x = 0; x < cursor.getCount(); x++) { 
									// if the reminder is for today
									// cancel the reminder
									long time = cursor.getLong(cursor.getColumnIndex("reminder_time"));
									Log.d("ixlavan", "Time : " + time);
									// DateUtils.isToday tests whether the millisecond timestamp
									// falls on the current local day.
									if (DateUtils.isToday(time)) {
										// we need to get info
										String mId = cursor.getString(cursor.getColumnIndex("_id"));
										int rowCount = cursor.getInt(cursor.getColumnIndex("count"));
										int typeId = cursor.getInt(cursor.getColumnIndex("reminder_type"));
										String rrule = cursor.getString(cursor.getColumnIndex("rrule"));
										
										// cancel reminder
										Log.d("ixlavan", "RRULE: " + rrule);
										// check if recurring or not
										if (rrule == null || rrule.isEmpty()) {
											// cancel reminder
											ContentValues values = new ContentValues();
											// put active as deleted
											values.put("active", 2);
											// put canceled date
											values.put("date_deleted", System.currentTimeMillis());
											// delete
											context.getContentResolver().update(
													DBProvider.CONTENT_URI, // URI
													values, // values
													"_id" +"="+ mId, // match ID
													null);
											myApp.cancelReminderAlarm(rowCount, typeId);
											counter++;
										} else {
											// is recurring
											// check if is hourly
											if (!rrule.startsWith("FREQ=HOURLY")) {
												// is not hourly
												long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
												long setTime = Utils.skipNextDueDate(context, createdAt, time, rrule);
												// A positive time reschedules the reminder:
												// reminder_time and sort_time move to it, any snooze
												// is cleared and the alarm is set again with the
												// same count and type. Zero or less soft-deletes the
												// row just like a one-off reminder.
												if (setTime > 0) {
													// we have an alarm time
													// we need to set it
													// we need to update the DB
													// set the reminder alarm
													ContentValues values = new ContentValues();
													values.put("reminder_time", setTime);
													values.put("sort_time", setTime);
													values.put("snooze_time", 0);
													values.put("is_snoozed", false);
													context.getContentResolver().update(
															DBProvider.CONTENT_URI, // URI
															values, // values
															"_id" +"="+ mId, // match ID
															null);
													myApp.setReminderAlarm(setTime, rowCount, typeId);
													counter++;
												} else {
													// we have no set time as <= 0
													// we need to update the DB
													// cancel reminder
													ContentValues values = new ContentValues();
													// put active as deleted
													values.put("active", 2);
													// put canceled date
													values.put("date_deleted", System.currentTimeMillis());
													// delete
													context.getContentResolver().update(
															DBProvider.CONTENT_URI, // URI
															values, // values
															"_id" +"="+ mId, // match ID
															null);
													myApp.cancelReminderAlarm(rowCount, typeId);
													counter++;
												}
											}
										}
									}
									cursor.moveToNext();
								}
							}
						} else {
							// we check by number
							String[] projection = new String[] {"_id",
									"contact_id",
									"contact_number",
									"reminder_time",
									"reminder_type",
									"active",
									"count",
									"rrule",
									"created_at"};
							// Without a contact id the query cannot filter by number, so all
							// active type-1 reminders are fetched and filtered inside the loop.
							String sel = "reminder_type" + "=? AND " +
										"active" + "=?";
							String[] args = new String[]{String.valueOf(1), // match type
									String.valueOf(1)}; // match active
							cursor = context.getContentResolver().query(DBProvider.CONTENT_URI, 
									projection, 
									sel, 
									args ,
					                "reminder_time");
							if (cursor != null && cursor.moveToFirst()) {
								// loop through and find number in database
								Log.d("ixlavan", "Cursor count: " + cursor.getCount());
								// loop through items
								for (int x = 0; x < cursor.getCount(); x++) { 
									String aNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
									Log.d("ixlavan", "DB Number: " + aNumber);
									// Matching by containment in either direction lets a stored
									// number with or without a prefix match. For example, stored
									// "5551234" matches caller "+15551234" because the caller's
									// number contains the stored one.
									if (aNumber != null && (aNumber.contains(phoneNumber) || phoneNumber.contains(aNumber))) {
										long time = cursor.getLong(cursor.getColumnIndex("reminder_time"));
										if (DateUtils.isToday(time)) {
											// we need to get info
											String mId = cursor.getString(cursor.getColumnIndex("_id"));
											int rowCount = cursor.getInt(cursor.getColumnIndex("count"));
											int type = cursor.getInt(cursor.getColumnIndex("reminder_type"));
											String rrule = cursor.getString(cursor.getColumnIndex("rrule"));

											// check if recurring or not
											if (rrule == null || rrule.isEmpty()) {
												// cancel reminder
												ContentValues values = new ContentValues();
												// put active as deleted
												values.put("active", 2);
												// put canceled date
												values.put("date_deleted", System.currentTimeMillis());
												// delete
												context.getContentResolver().update(
														DBProvider.CONTENT_URI, // URI
														values, // values
														"_id" +"="+ mId, // match ID
														null);
												myApp.cancelReminderAlarm(rowCount, type);
												counter++;
											} else {
												// is recurring
												// need to re-set reminder if is not hourly
												if (!rrule.startsWith("FREQ=HOURLY")) {
													// is not hourly
													// re-set reminder
													long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
													long setTime = Utils.skipNextDueDate(context, createdAt, time, rrule);
													if (setTime > 0) {
														// we have an alarm time
														// we need to set it
														// we need to update the DB
														// set the reminder alarm
														ContentValues values = new ContentValues();
														values.put("reminder_time", setTime);
														values.put("sort_time", setTime);
														values.put("snooze_time", 0);
														values.put("is_snoozed", false);
														context.getContentResolver().update(
																DBProvider.CONTENT_URI, // URI
																values, // values
																"_id" +"="+ mId, // match ID
																null);
														myApp.setReminderAlarm(setTime, rowCount, type);
														counter++;
													} else {
														// we have no set time as <= 0
														// we need to update the DB
														// cancel reminder
														ContentValues values = new ContentValues();
														// put active as deleted
														values.put("active", 2);
														// put canceled date
														values.put("date_deleted", System.currentTimeMillis());
														// delete
														context.getContentResolver().update(
																DBProvider.CONTENT_URI, // URI
																values, // values
																"_id" +"="+ mId, // match ID
																null);
														myApp.cancelReminderAlarm(rowCount, type);
														counter++;
													}
												}
											}
										}
									}
									cursor.moveToNext();
								}
							}
						}
						// Closed here, inside the duration check, because the reminder cursor is
						// only opened on this path.
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				if (logCursor != null) {
					logCursor.close();
				}
	  		}
	         return null;
	     }
	 
	     @Override
	     protected void onPostExecute(String result) {
	  	   // onPostExecute runs on the main thread after doInBackground finishes, so counter holds
	  	   // the full total; a total of zero shows no toast.
	  	   if (counter > 0) {
	  		   myApp.longToast("Cancelled " + counter + " reminder(s) for this contact");
			   }
	     }
	}
	
	
	
	/**
	 * Builds the quick-reminder notification: the title is the contact's name or the unknown
	 * string, tapping it opens AfterCallWindow, and its one action broadcasts to
	 * QuickActionClickReceiver. It is always posted under id -1, so a newer quick reminder
	 * replaces the one already shown.
	 */
	private void showNotification(Context context, String phoneNumber) {
		int smallIcon = R.drawable.ic_stat_communication_call_received;
        String name = context.getString(R.string.unknown);
		String id = Utils.getContactId(context, phoneNumber);
		if (id != null) {
			Uri uri = Utils.getLookUpUri(context, phoneNumber);
			if (uri != null) {
				name = Utils.getContactName(context, 
						String.valueOf(uri));
			}
		}
	
		if (callType == MISSED_CALL) {
			smallIcon = R.drawable.ic_stat_communication_call_missed;
		}
		
	    
	    Intent resultIntent = new Intent(context, AfterCallWindow.class);
	    resultIntent.putExtra("phone_number", phoneNumber);
	    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    // Request code -1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
	    // notification overwrites the phone_number extra of an earlier one that is still pending.
	    PendingIntent resultPendingIntent =
	        PendingIntent.getActivity(
	            context,
	            -1,
	            resultIntent,
	            PendingIntent.FLAG_UPDATE_CURRENT
	        );
	    
	    Intent previousIntent = new Intent(context, QuickActionClickReceiver.class);
		previousIntent.putExtra("index", 0);
		previousIntent.putExtra("action", 1);
		// The request code comes from myApp.getActionCount(); QuickActionClickReceiver receives
		// index 0 and action 1.
		PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, myApp.getActionCount(), previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(smallIcon)
		        .setContentTitle(name)
		        .setContentText(context.getString(R.string.quick_reminder_content_text))
		        .setSubText(phoneNumber)
		        .setAutoCancel(true)
		        .setContentIntent(resultPendingIntent)
		        .addAction(0, context.getString(R.string.previous), previousPendingIntent);
		
		// if id exists
		if (id != null) {
			// Thumbnail from the contact's photo; it is null when the contact has none, which
			// leaves no large icon.
			Bitmap largeIcon = getContactPhoto(context, id, false);
			mBuilder.setLargeIcon(largeIcon);
			// if we have an enlarged picture
			Bitmap picture = getContactPhoto(context, id, true);
			// A full-size photo, when present, switches the notification to big-picture style.
			if (picture != null) {
				mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getContactPhoto(context, id, true)));
			}
		}
		
		// persistent
		boolean persistent = myApp.getBoolean("persistent_notification_quick_reminder", false);
		if (persistent) {
			// An ongoing notification cannot be swiped away; it still closes when tapped because
			// auto-cancel is set.
			mBuilder.setOngoing(true);
		}
	    
	    // Sets an ID for the notification
	    int mNotificationId = -1;
	    // Gets an instance of the NotificationManager service
	    NotificationManager mNotifyMgr = 
	        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
    /**
     * Returns the decoded contact photo for a numeric contact id, the high-resolution one when
     * large is true. It returns null for a null id, a contact without a photo, or any exception,
     * such as a non-numeric id.
     */
    private Bitmap getContactPhoto(Context context, String id, boolean large) {
        Bitmap bitmap = null;
        Bitmap photo = null;
        if (id != null) {
            try {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), 
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 
							                    new Long(id).longValue()),
							                    large);

                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                    input.close();
                }
                bitmap = photo;
            } catch (Exception ex) {	
                ex.printStackTrace();
            }
        }
        return bitmap;
    }
}
