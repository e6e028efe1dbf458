/*
 * Posts the pre-alarm notification for one miscellaneous reminder, found in the content provider
 * by the "count" extra. onStartCommand reads the sound, vibration, quiet-hours and popup settings
 * from MyApplication and loads the reminder row. It then builds a notification whose tap opens
 * MiscReminderPopupPreAlarm, and uses the quiet-hours window to decide whether that notification
 * may play sound or vibrate. It posts the notification with the count as its id, may also launch
 * the popup directly, and stops itself. updateDatabase works from the fields onStartCommand fills,
 * so it needs the row read first.
 */
package com.ixlavan.callreminder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MiscReminderPopupPreAlarm;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;

import java.io.File;
import java.util.Calendar;

public class MiscReminderNotificationServicePreAlarm extends Service {

    /**
     * Copied from the reminder row in onStartCommand; updateDatabase later reads rowId, rrule,
     * createdAt and reminderTime from here.
     */
    String rowId, note, filePath, ringtone, rrule;
    /**
     * Taken from the start intent; it selects the row, is the PendingIntent request code and the
     * notification id, and is passed on to the popup and to setReminderAlarm.
     */
    int count;
    boolean persistentRingtone, wasSnoozed = false;
    long snoozeTime, reminderTime, createdAt;
    MyApplication myApp;
    Notification alert;
    /**
     * Defaults until onStartCommand overwrites the first four with stored preferences; makeNoise
     * is decided by the quiet-hours check and stays true when quiet hours are off.
     */
    boolean reminderAlertOn = true, reminderVibrationOn = true, vibrateOnSilent = true, quietHours = false, makeNoise = true;
    /**
     * Built only when quiet hours are on: today's date with the configured hour and minute, with
     * start or end shifted a day when the window crosses midnight.
     */
    Calendar quietStartCal, quietEndCal, currentTimeCal;

    public MiscReminderNotificationServicePreAlarm() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service can only be used by starting it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 marks a missing extra or a null intent; in that case nothing is queried or posted and
        // the service just stops.
        count = intent != null ? intent.getIntExtra("count", -1) : -1;

        if (count != -1) {
            myApp = (MyApplication) getApplication();
            reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
            reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
            vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);

            quietHours = myApp.getBoolean("quiet_hours", false);

            String[] projection = new String[]{
                    "_id", "contact_id", "contact_name", "contact_number", "ringtone",
                    "persistent_ringtone", "note", "rrule", "created_at", "reminder_time", "is_snoozed", "snooze_time", "file_path"
            };
            String selection = "count=?";
            String[] arg = new String[]{String.valueOf(count)};
            // The reminder is matched on its count column; if no row matches, nothing is posted
            // and only the cursor is closed.
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);

            if (cursor.moveToFirst()) {
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
                persistentRingtone = cursor.getInt(cursor.getColumnIndex("persistent_ringtone")) == 1;
                note = cursor.getString(cursor.getColumnIndex("note"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
                reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
                snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                wasSnoozed = cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1;
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));

                Intent resultIntent = new Intent(this, MiscReminderPopupPreAlarm.class);
                resultIntent.putExtra("count", count);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Using count as the request code gives each reminder its own PendingIntent, so
                // FLAG_UPDATE_CURRENT refreshes this reminder's extras without touching another
                // reminder's.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                count,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_misc)
                        .setContentTitle(getString(R.string.pre_alarm) + " " + getString(R.string.misc_reminder))
                        .setContentText(note)
                        .setWhen(reminderTime)
                        .setContentIntent(resultPendingIntent);

                // An attached image that still exists on disk is shown as a big picture with a
                // hint line; a missing file or an empty path falls back to the expanded note text.
                if(filePath != null && !filePath.isEmpty()) {
                    File image = new File(filePath);
                    if (image.exists()) {
                        // Bitmap from file
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                        mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        mBuilder.setSubText(getString(R.string.tap_here_for_more_details));
                    }
                    else{
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                    }
                }
                else{
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                }

                // An ongoing notification cannot be swiped away; this stays on unless the user
                // turned the preference off.
                if(myApp.getBoolean("persistent_notification", true)){
                    mBuilder.setOngoing(true);
                }

                if (quietHours) {
                    quietStartCal = Calendar.getInstance();
                    int startHour = myApp.getInt("quiet_hours_start_hour", 22);
                    int startMinute = myApp.getInt("quiet_hours_start_minute", 0);
                    quietStartCal.set(Calendar.HOUR_OF_DAY, startHour);
                    quietStartCal.set(Calendar.MINUTE, startMinute);


                    quietEndCal = Calendar.getInstance();
                    int endHour = myApp.getInt("quiet_hours_end_hour", 8);
                    int endMinute = myApp.getInt("quiet_hours_end_minute", 0);
                    quietEndCal.set(Calendar.HOUR_OF_DAY, endHour);
                    quietEndCal.set(Calendar.MINUTE, endMinute);


                    currentTimeCal = Calendar.getInstance();
                    int currentHour = currentTimeCal.get(Calendar.HOUR_OF_DAY);
                    // When the start hour is after the end hour, the window spans midnight. With
                    // 22:00–08:00 at 23:10, the end moves to tomorrow 08:00. At 03:00, and at any
                    // hour before 22, the start moves to yesterday 22:00, so 15:00 falls after
                    // today's 08:00 end and is not quiet. Only hours are compared here; minutes
                    // matter only in the after/before test.
                    if (startHour > endHour) {
                        if (currentHour >= startHour) {
                            //same day
                            quietEndCal.add(Calendar.DATE, 1);
                        } else {
                            //next day
                            quietStartCal.add(Calendar.DATE, -1);
                        }
                    }

                    // Inside the window the notification is built with no sound or vibration; the
                    // LED settings below still apply to it.
                    if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal)) {
                        makeNoise = false;
                        alert = mBuilder.build();
                    } else {
                        makeNoise = true;
                    }
                }

                // Sound comes from the reminder's own ringtone, or else from the misc-reminder
                // preference, which defaults to the system ringtone. Vibration goes with sound
                // when it is enabled; without sound it is used only if vibrate_on_silent is also
                // on.
                if (makeNoise) {
                    if (reminderAlertOn) {
                        if (ringtone != null) {
                            mBuilder.setSound(Uri.parse(ringtone));
                        } else {
                            mBuilder.setSound(Uri.parse(myApp.getString("ringtone_misc_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())));
                        }

                        if (reminderVibrationOn) {
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    } else {
                        if (reminderVibrationOn && vibrateOnSilent) {
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    }

                    alert = mBuilder.build();

                    // FLAG_INSISTENT repeats the sound until the notification is handled; it is
                    // set only when sound is on and the reminder asked for a persistent ringtone.
                    if (reminderAlertOn && persistentRingtone){
                        alert.flags |= Notification.FLAG_INSISTENT;
                    }
                }

                // Green light, 300 ms on and 1500 ms off, added to whichever notification was
                // built above.
                alert.ledARGB = Color.GREEN;
                alert.ledOnMS = 300;
                alert.ledOffMS = 1500;
                alert.flags |= Notification.FLAG_SHOW_LIGHTS;


                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The id is count, so a later notification for the same reminder replaces this
                // one.
                mNotifyMgr.notify(count, alert);

                //launch pre-alarm activity showing details of reminder
                if (myApp.getBoolean("Show Popup", false) && myApp.getBoolean("show_popup_misc_reminders", true)) {
                    // The popup opens only when the global "Show Popup" setting (off by default)
                    // and the misc-reminder popup setting (on by default) are both on.
                    Intent popup = new Intent(this, MiscReminderPopupPreAlarm.class);
                    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    popup.putExtra("count", count);
                    startActivity(popup);
                }
            }

            // Closed whether or not a row matched.
            if (cursor != null) {
                cursor.close();
            }
        }

        // The service stops as soon as the notification is posted; what follows is handled by the
        // popup or the notification's tap intent.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Advances a reminder after it fires. When there is a recurrence rule, Utils.getNextDueDate
     * gives the next time, and any nonzero result counts as repeating. A repeating row gets active
     * 1, reminder_time and sort_time set to that time, and a new alarm through setReminderAlarm
     * with count and 3. A one-off row, or a rule that yields 0, just gets active 0, and both cases
     * clear is_snoozed.
     */
    private void updateDatabase() {
        boolean isRepeating = false;
        long nextReminderTime = 0;

        if (rrule != null && !rrule.isEmpty()) {
            nextReminderTime = Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
        }

        if (nextReminderTime != 0){
            isRepeating = true;
        }

        String selection = "_id=?";
        String[] arg = new String[]{rowId};

        ContentValues remindersData = new ContentValues();
        remindersData.put("is_snoozed", false);
        if (isRepeating) {
            remindersData.put("active", 1);
            remindersData.put("reminder_time", nextReminderTime); //update next reminder time
            remindersData.put("sort_time", nextReminderTime);
            myApp.setReminderAlarm(nextReminderTime, count, 3);
        } else {
            remindersData.put("active", 0);
        }

        // Matched by _id, not count, so rowId must already have been read.
        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
    }
}
