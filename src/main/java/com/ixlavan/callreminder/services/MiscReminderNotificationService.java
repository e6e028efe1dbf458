/*
 * Turns a due miscellaneous reminder into a notification. onStartCommand loads the reminder's row
 * by the "count" extra, shows an optional image or the note, adds Dismiss and Snooze actions, and
 * applies the same sound, vibration, quiet-hours, persistence and LED rules driven by
 * MyApplication settings. It then calls updateDatabase, which either marks the reminder inactive
 * or, for a repeating rule, stores the next time and arms both the next alarm and an optional
 * pre-alarm. State passes from onStartCommand to updateDatabase through the fields, so the row has
 * to be read before the update runs.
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
import com.ixlavan.callreminder.MiscReminderPopup;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.SnoozeActionActivity;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.File;
import java.util.Calendar;

public class MiscReminderNotificationService extends Service {

    String ringtone;
    boolean persistentRingtone;
    String note;
    String rrule;
    long createdAt;
    long reminderTime;
    String rowId;
    long snoozeTime;
    boolean wasSnoozed = false;
    boolean reminderAlertOn = true;
    boolean reminderVibrationOn = true;
    boolean vibrateOnSilent = true;
    boolean quietHours = false;
    Calendar quietStartCal;
    Calendar quietEndCal;
    Calendar currentTimeCal;
    boolean makeNoise = true;
    MyApplication myApp;
    Notification alert;
    /**
     * Reminder key: the query selection, the notification id, the content request code and the
     * "count" extra for every action and the popup.
     */
    int count;
    String filePath;
    /**
     * Lead time in seconds before the next occurrence, used only when rescheduling a repeating
     * reminder.
     */
    int preAlarmTime;
    boolean popupWindowEnabled = false;
    /**
     * "type" extra value that marks the broadcast as a dismiss action.
     */
    int dismiss = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart hands over a null intent, which maps to -1 and skips straight to
        // stopSelf.
        count = intent != null ? intent.getIntExtra("count", -1) : -1;
        if (count != -1) {
            //Retrieve data from database
            myApp = (MyApplication) getApplication();
            reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
            reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
            vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);
            quietHours = myApp.getBoolean("quiet_hours", false);

            String[] projection = {"_id", "contact_id", "contact_name",
                    "contact_number", "ringtone", "persistent_ringtone",
                    "note", "rrule", "created_at", "reminder_time",
                    "is_snoozed", "snooze_time", "file_path", "pre_alarm_time"};
            String selection = "count=?";
            String[] arg = {String.valueOf(count)};

            // Unlike email reminders, the misc-specific popup switch defaults to on, so the global
            // "Show Popup" switch alone decides it unless the user turns this one off.
            if(myApp.getBoolean("Show Popup", false) && myApp.getBoolean("show_popup_misc_reminders", true)) {
                popupWindowEnabled = true;
            }

            // Get details of this reminder
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);
            // Only the first matching row is used. With no match, no notification is shown and the
            // database is left untouched.
            if(cursor.moveToFirst()) {
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
                persistentRingtone = (cursor.getInt(cursor.getColumnIndex("persistent_ringtone")) == 1);
                note = cursor.getString(cursor.getColumnIndex("note"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
                reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
                snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                wasSnoozed = (cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1);
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                preAlarmTime = cursor.getInt(cursor.getColumnIndex("pre_alarm_time"));

                Intent resultIntent = new Intent(this, MiscReminderPopup.class);
                resultIntent.putExtra("count", count);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // count as request code keeps each reminder's content PendingIntent separate under
                // FLAG_UPDATE_CURRENT.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create Dismiss action
                Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
                dismissIntent.putExtra("count", count);
                dismissIntent.putExtra("type", dismiss);
                // The dismiss and snooze PendingIntents take request codes from getActionCount
                // rather than count.
                PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create snooze action
                Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
                snoozeIntent.putExtra("count", count);
                snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_misc)
                        .setContentTitle(getString(R.string.misc_reminder))
                        .setContentText(note)
                        .setWhen(reminderTime)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentIntent(resultPendingIntent)
                        .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                        .addAction(0, getString(R.string.snooze), snoozePendingIntent);

                // An existing image file replaces the note in the expanded view with a big
                // picture, and the subtext points to the popup for details. A missing file or no
                // path falls back to the note as big text.
                if (filePath != null && !filePath.isEmpty()) {
                    File image = new File(filePath);
                    if (image.exists()) {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                        mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        mBuilder.setSubText(getString(R.string.tap_here_for_more_details));
                    } else {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                    }
                } else {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                }

                // if there is no popup we set priority high so we will get a heads-up notification
                if(!popupWindowEnabled) {
                    // Without a popup, maximum priority yields a heads-up notification.
                    mBuilder.setPriority(Notification.PRIORITY_MAX);
                }

                // Should this notification be persistent
                if (myApp.getBoolean("persistent_notification", true)) {
                    // Ongoing notifications cannot be swiped away, leaving Dismiss or Snooze to
                    // clear them.
                    mBuilder.setOngoing(true);
                }

                // Are quiet hours turned on?
                if (quietHours) {
                    // Set start hour and minute
                    quietStartCal = Calendar.getInstance();
                    // Defaults 22:00–08:00. Only hour and minute are set on today's calendars;
                    // seconds come from the current time.
                    int startHour = myApp.getInt("quiet_hours_start_hour", 22);
                    int startMin = myApp.getInt("quiet_hours_start_minute", 0);
                    quietStartCal.set(Calendar.HOUR_OF_DAY, startHour);
                    quietStartCal.set(Calendar.MINUTE, startMin);

                    // Set end hour and minute
                    quietEndCal = Calendar.getInstance();
                    int endHour = myApp.getInt("quiet_hours_end_hour", 8);
                    int endMin = myApp.getInt("quiet_hours_end_minute", 0);
                    quietEndCal.set(Calendar.HOUR_OF_DAY, endHour);
                    quietEndCal.set(Calendar.MINUTE, endMin);

                    // Current time
                    currentTimeCal = Calendar.getInstance();
                    int currentHour = currentTimeCal.get(Calendar.HOUR_OF_DAY);

                    // if start hour is greater than end hour, e.g. start is 22:00 and end is 7:00
                    if (startHour > endHour) {
                        // If the current hour is greater than or equal to start hour like 22:00 we should increment the end by 1 day
                        if (currentHour >= startHour) {
                            // Overnight window after the start: at 23:00 with 22:00–08:00, the end
                            // becomes tomorrow 08:00 and 23:00 is inside the window.
                            quietEndCal.add(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            // Overnight window before the start: the start moves back to
                            // yesterday. At 07:30 that is inside (before 08:00); at 12:00 it is
                            // past the end, so noise is made.
                            quietStartCal.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }

                    // Test if NOW is between start and end times
                    if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal)) {
                        // Yes so don't make any noise
                        makeNoise = false;
                        // Built before sound or vibration is added, so quiet hours give a silent
                        // notification that still gets the LED and flags below.
                        alert = mBuilder.build();
                    } else {
                        // No so we should make noise
                        makeNoise = true;
                    }
                }

                if (makeNoise) {
                    if (reminderAlertOn) {
                        // A per-reminder ringtone is used first. Otherwise the misc-reminder
                        // ringtone setting, falling back to the system default ringtone.
                        if (ringtone != null) {
                            mBuilder.setSound(Uri.parse(ringtone));
                        } else {
                            // User has removed the ringtone for this reminder so use the default reminder ringtone if present
                            mBuilder.setSound(Uri.parse(
                                    myApp.getString("ringtone_misc_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())));
                        }

                        if (reminderVibrationOn) {
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    } else {
                        // Sound is disabled but what about vibrate?
                        if (reminderVibrationOn && vibrateOnSilent) {
                            // Vibration without sound needs both the vibration setting and
                            // vibrate-on-silent.
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    }

                    alert = mBuilder.build();

                    // Assigning flags discards the builder's flags, so FLAG_ONGOING_EVENT is
                    // restored alongside FLAG_INSISTENT when persistence is enabled.
                    if (reminderAlertOn && persistentRingtone) {
                        if (myApp.getBoolean("persistent_notification", true)) {
                            // Loop notification and make it persistent
                            alert.flags = Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
                        } else {
                            // Just do the repeating of the alert
                            alert.flags = Notification.FLAG_INSISTENT;
                        }
                    }
                }

                // Green LED, 300 ms on and 1500 ms off, applied to every built notification. The
                // OR keeps the flags set above.
                alert.ledARGB = Color.GREEN;
                alert.ledOnMS = 300;
                alert.ledOffMS = 1500;
                alert.flags |= Notification.FLAG_SHOW_LIGHTS;

                // Issue the notification with the notification manager.
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Notification id is count, so a repeat firing of this reminder replaces its
                // earlier notification.
                mNotifyMgr.notify(count, alert);

                if (popupWindowEnabled) {
                    Intent popup = new Intent(this, MiscReminderPopup.class);
                    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    popup.putExtra("count", count);
                    startActivity(popup);
                }

                // Update the database for this reminder
                updateDatabase();
            }

            // The cursor is closed whether or not a row matched.
            if(cursor != null) {
                cursor.close();
            }
        }

        // Work is synchronous, so the service stops once this request is handled.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Uses the fields loaded in onStartCommand. A non-empty rrule gives the next occurrence via
     * getNextDueDate, and a result of 0 is treated as not repeating.
     */
    private void updateDatabase() {
        boolean isRepeating = false;
        long nextReminderTime = 0;

        // Get the next reminder time
        if(rrule != null && !rrule.isEmpty()) {
            nextReminderTime = Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
        }

        if (nextReminderTime != 0) {
            isRepeating = true;
        }

        // Rows are updated by _id, taken from the row found by count.
        String selection = "_id=?";
        String[] arg = {rowId};
        ContentValues remindersData = new ContentValues();

        // Reset alarm snoozed status
        remindersData.put("is_snoozed", false);

        // is_snoozed is cleared in both branches, so the next cycle starts unsnoozed.
        if (isRepeating) {
            // Update database with new time for current alarm
            remindersData.put("active", 1);
            // sort_time follows reminder_time, and the alarm is re-armed for the same count so it
            // reloads this row.
            remindersData.put("reminder_time", nextReminderTime);
            remindersData.put("sort_time", nextReminderTime);

            // Set next reminder for this reminder
            myApp.setReminderAlarm(nextReminderTime, count, 3);

            // Is a preAlarm set
            if(preAlarmTime > 0) {
                // The pre-alarm is counted back from the next occurrence in seconds. For example,
                // a next time of 10:00:00 with preAlarmTime 900 gives 09:45:00.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(nextReminderTime);
                cal.add(Calendar.SECOND, -preAlarmTime);
                myApp.setPreAlarm(cal.getTimeInMillis(), count, 3);
            }
        } else {
            // Just update reminder as no longer active
            remindersData.put("active", 0);
        }

        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
    }
}
