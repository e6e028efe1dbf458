/*
 * Handles one due SMS reminder per start: it reads the reminder row whose count matches the
 * "count" extra, then either posts a notification that lets the user dismiss, snooze or send the
 * text, or, when no confirmation is wanted, hands the reminder straight to SendSmsService. The
 * notification's sound, vibration and lights follow the user's preferences and a quiet-hours
 * window. In both branches updateDatabase then moves a repeating reminder to its next due time and
 * schedules its alarm, or deactivates a one-off reminder. The row's values are kept in fields so
 * that updateDatabase and the builder code can share them, and the service stops itself when the
 * start finishes.
 */
package com.ixlavan.callreminder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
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

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.SmsReminderPopup;
import com.ixlavan.callreminder.SnoozeActionActivity;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.InputStream;
import java.util.Calendar;

public class SmsReminderNotificationService extends Service {

    /**
     * Key of the reminder being handled; it is the "count" column value, the notification id and
     * the request code of the content PendingIntent.
     */
    int count;
    String name;
    String number;
    String contactId;
    String ringtone;
    boolean persistentRingtone;
    String note;
    String rrule;
    long createdAt;
    long reminderTime;
    /**
     * The row's _id, used by updateDatabase as the key for its update, unlike count, which selects
     * the row for reading.
     */
    String rowId;
    long snoozeTime;
    MyApplication myApp;
    Calendar currentTimeCal;
    Calendar quietStartCal;
    Calendar quietEndCal;
    /**
     * Codes sent as the "type" extra so NotificationActionButtonReciever can tell the dismiss
     * action from the send action.
     */
    int typeDismiss = 1;
    int typeSendSms = 4;
    boolean confirmBeforeSending = false;
    boolean wasSnoozed = false;
    boolean reminderAlertOn = true;
    boolean reminderVibrationOn = true;
    boolean vibrateOnSilent = true;
    boolean quietHours = false;
    /**
     * Starts true and is only set to false inside the quiet-hours window, so with quiet hours off
     * the alert always gets its sound settings.
     */
    boolean makeNoise = true;
    boolean popupWindowEnabled = false;
    Notification alert;

    public SmsReminderNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ixlavan", "SMS Service OnStart");
        // A null intent or a missing extra both give -1, which skips all work and goes straight to
        // stopSelf.
        count = intent != null ? intent.getIntExtra("count", -1) : -1;

        if (count != -1){
            myApp = (MyApplication)getApplication();

            // Global preferences, each defaulting when unset; sound and vibration default on,
            // quiet hours off.
            reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
            reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
            vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);
            quietHours = myApp.getBoolean("quiet_hours", false);

            String projection[] = {"_id",
                    "contact_id",
                    "contact_name",
                    "contact_number",
                    "ringtone",
                    "persistent_ringtone",
                    "confirm_before_sending",
                    "note",
                    "rrule","created_at",
                    "reminder_time",
                    "is_snoozed",
                    "snooze_time"};
            // Rows are matched on the "count" column, not on _id.
            String selection = "count=?";
            String args[] = new String[] {String.valueOf(count)};

            // don't give user a popup unless they really want one
            if (myApp.getBoolean("Show Popup", false) && myApp.getBoolean("show_popup_sms_reminders", false))
                popupWindowEnabled = true;


            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI,projection,selection,args,null);

            if(cursor.moveToFirst()){
                name=cursor.getString(cursor.getColumnIndex("contact_name"));
                number=cursor.getString(cursor.getColumnIndex("contact_number"));
                contactId=cursor.getString(cursor.getColumnIndex("contact_id"));
                ringtone=cursor.getString(cursor.getColumnIndex("ringtone"));
                // Boolean flags are stored as integers, so only the value 1 counts as true.
                persistentRingtone=cursor.getInt(cursor.getColumnIndex("persistent_ringtone"))==1;
                confirmBeforeSending =cursor.getInt(cursor.getColumnIndex("confirm_before_sending"))==1;
                note=cursor.getString(cursor.getColumnIndex("note"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
                reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
                snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                wasSnoozed = cursor.getInt(cursor.getColumnIndex("is_snoozed"))==1;

                // Ask the user through a notification before sending; otherwise send right away
                if (confirmBeforeSending) {
                    // Tapping the notification body opens the popup activity for this same
                    // reminder.
                    Intent resultIntent = new Intent(this, SmsReminderPopup.class);
                    resultIntent.putExtra("count", count);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Using count as the request code keeps each reminder's PendingIntent
                    // separate, and FLAG_UPDATE_CURRENT refreshes its extras if one already
                    // exists.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Create pending intents for the notification actions.

                    Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
                    dismissIntent.putExtra("count", count);
                    dismissIntent.putExtra("type", typeDismiss);

                    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this,
                            myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Intent sendIntent = new Intent(this, NotificationActionButtonReciever.class);
                    sendIntent.putExtra("note", note);
                    sendIntent.putExtra("count", count);
                    sendIntent.putExtra("type", typeSendSms);
                    // The phone number travels under the "email_address" key, together with the
                    // note as the message text.
                    sendIntent.putExtra("email_address", number);

                    PendingIntent sendPendingIntent = PendingIntent.getBroadcast(this,
                            myApp.getActionCount(), sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
                    snoozeIntent.putExtra("count", count);
                    snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent snoozePendingIntent = PendingIntent.getActivity(this,
                            myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Set up the notification

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_notification_sms)
                                    .setContentTitle(getResources().getString(R.string.text) + " " + name)
                                    .setContentText(getString(R.string.tap_here_for_more_details))
                                    .setSubText(number)
                                    .setWhen(reminderTime)
                                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                                    .setContentIntent(resultPendingIntent)
                                    .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                                    .addAction(0, getString(R.string.snooze), snoozePendingIntent)
                                    .addAction(0, getString(R.string.text), sendPendingIntent);

                    // A contact photo is looked up only when the reminder is linked to a contact;
                    // the small thumbnail is requested.
                    if (contactId != null){
                        mBuilder.setLargeIcon(getContactPhoto(contactId, false));
                    }

                    if (note != null && !note.isEmpty()) {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                    }

                    // Defaults to true, so the notification cannot be swiped away unless the user
                    // turns the preference off.
                    if (myApp.getBoolean("persistent_notification", true)) {
                        mBuilder.setOngoing(true);
                    }

                    // if there's no popup window, make it heads up
                    if (!popupWindowEnabled) {
                        mBuilder.setPriority(Notification.PRIORITY_MAX);
                    }

                    if (quietHours) {
                        // check if current time is within quiet hours
                        quietStartCal = Calendar.getInstance();
                        int quietStartHour = myApp.getInt("quiet_hours_start_hour", 22);
                        int quietStartMinute = myApp.getInt("quiet_hours_start_minute", 0);
                        quietStartCal.set(Calendar.HOUR_OF_DAY, quietStartHour);
                        quietStartCal.set(Calendar.MINUTE, quietStartMinute);

                        quietEndCal = Calendar.getInstance();
                        int quietEndHour = myApp.getInt("quiet_hours_end_hour", 8);
                        int quietEndMinute = myApp.getInt("quiet_hours_end_minute", 0);
                        quietEndCal.set(Calendar.HOUR_OF_DAY, quietEndHour);
                        quietEndCal.set(Calendar.MINUTE, quietEndMinute);

                        currentTimeCal = Calendar.getInstance();

                        // quiet hours span midnight when the start hour is after the end hour
                        int currentHour = currentTimeCal.get(Calendar.HOUR_OF_DAY);
                        // Example with the defaults 22:00 to 08:00: at 23:30 the end moves to
                        // tomorrow 08:00, at 07:00 the start moves to yesterday 22:00, and both
                        // times fall inside; at 12:00 the start also moves to yesterday, but 12:00
                        // is after today's 08:00 end, so noise is allowed. A same-day window such
                        // as 13:00 to 15:00 is compared unchanged.
                        if (quietStartHour > quietEndHour) {
                            if (currentHour >= quietStartHour) {
                                // quiet hours began today and end tomorrow
                                quietEndCal.add(Calendar.DAY_OF_MONTH, 1);
                            } else {
                                // quiet hours began yesterday and end today
                                quietStartCal.add(Calendar.DAY_OF_MONTH, -1);
                            }
                        }

                        if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal) ) {
                            makeNoise = false;
                            // Inside quiet hours the alert is built with no sound or vibration
                            // set.
                            alert = mBuilder.build();
                        } else {
                            makeNoise = true;
                        }

                    }
                    if (makeNoise) {
                        if (reminderAlertOn) {
                            if (ringtone != null) {
                                mBuilder.setSound(Uri.parse(ringtone));
                            } else {
                                // With no per-reminder ringtone the SMS reminder preference is
                                // used, and if that is unset the system default ringtone URI.
                                mBuilder.setSound(Uri.parse(myApp.getString
                                        ("ringtone_sms_reminders", (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)).toString())));
                            }
                            if (reminderVibrationOn) {
                                // setDefaults replaces the defaults with vibration only, so the
                                // chosen sound set above still applies.
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            }
                        } else {
                            // With sound off, vibration happens only when both vibration and
                            // vibrate-on-silent are enabled.
                            if (reminderVibrationOn && vibrateOnSilent) {
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            }

                        }

                        alert = mBuilder.build();
                        // Assigning flags overwrites those build() set, including the ongoing flag
                        // from setOngoing, so FLAG_ONGOING_EVENT is added back when the persistent
                        // preference is on; FLAG_INSISTENT repeats the sound until the user
                        // responds.
                        if (reminderAlertOn && persistentRingtone) {
                            if (myApp.getBoolean("persistent_notification", true)) {
                                alert.flags = Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
                            } else {
                                alert.flags = Notification.FLAG_INSISTENT;
                            }
                        }
                    }

                    // Green LED, 300 ms on and 1500 ms off; the OR keeps every flag set above.
                    alert.ledARGB = Color.GREEN;
                    alert.ledOnMS = 300;
                    alert.ledOffMS = 1500;
                    alert.flags |= Notification.FLAG_SHOW_LIGHTS;

                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Posting with count as the id replaces any earlier notification for the same
                    // reminder.
                    mNotifyMgr.notify(count, alert);

                    // The popup is shown in addition to the notification, not instead of it.
                    if (popupWindowEnabled) {
                        Intent popup = new Intent(this, SmsReminderPopup.class);
                        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        popup.putExtra("count", count);
                        startActivity(popup);
                    }

                }else{
                    Intent send = new Intent(this, SendSmsService.class);
                    // Here count is put as a String, not an int, so it has to be read back as a
                    // string extra.
                    send.putExtra("count", String.valueOf(count));
                    startService(send);
                }
                // Runs for both the confirm and the send-now branch, after the row's fields have
                // been loaded.
                updateDatabase();
            }
            if (cursor != null){
                cursor.close();
            }
        }
        // All work is done synchronously within this call, so the service stops itself after each
        // start.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relies on rowId, rrule, createdAt, reminderTime, count and myApp having been filled from the
     * cursor first.
     */
    private void updateDatabase() {
        // get the next due date of a repeating reminder
        long nextDueDate = 0;
        boolean isRepeating = false;
        // Only a non-empty rrule is asked for a next occurrence; a result of 0 is taken to mean
        // there is none.
        if (rrule != null && !rrule.isEmpty()) {
            nextDueDate = Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
        }
        if (nextDueDate != 0) isRepeating = true;

        String whereId = "_id=?";
        String whereArgs[] = new String[]{rowId};
        ContentValues remindersData = new ContentValues();
        // The snooze flag is cleared in both cases, since this occurrence has now fired.
        remindersData.put("is_snoozed", false);
        if (isRepeating) {
            // if we have a repeating reminder, schedule the next alarm and update
            // the reminder and sort times
            remindersData.put("active", 1);
            remindersData.put("reminder_time", nextDueDate);
            remindersData.put("sort_time", nextDueDate);
            // The next alarm is keyed by the same count, so later occurrences reuse this
            // reminder's row and notification id.
            myApp.setReminderAlarm(nextDueDate, count, 2);

        } else {

            // no further occurrences, deactivate the reminder
            remindersData.put("active", 0);

        }

        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, whereId, whereArgs);
    }

    /**
     * Returns null when contactId is null or on any exception, for example when contactId is not a
     * number.
     */
    private Bitmap getContactPhoto(String contactId, boolean highres) {
        Bitmap contactPhoto = null;
        try {
            if (contactId != null) {
                Bitmap photo = null;
                // The id string is parsed into a Long to build the contact URI; highres selects
                // the full photo instead of the thumbnail.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)),
                        highres);
                if (inputStream != null) {
                    // The stream is decoded only when the contact has a photo.
                    photo = BitmapFactory.decodeStream(inputStream);
                }
                assert inputStream != null;
                inputStream.close();
                contactPhoto = photo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactPhoto;
    }
}
