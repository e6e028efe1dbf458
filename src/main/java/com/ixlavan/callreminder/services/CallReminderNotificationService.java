/*
 * Turns one stored call reminder, picked by the "count" extra, into a system notification and then
 * moves that reminder's database row to its next state. onStartCommand reads the sound, vibration,
 * popup and quiet-hours preferences and loads the row into fields. It builds a notification with
 * dismiss, snooze and call actions, chooses sound and vibration from the preferences and the
 * quiet-hours window, and posts it with count as its id. updateDatabase reads those same fields,
 * so it must run after the row is loaded; it either reschedules a repeating reminder or marks it
 * inactive. A popup activity may also be launched, and the service stops itself after each start.
 */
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
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.ixlavan.callreminder.CallReminderPopup;
import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.SnoozeActionActivity;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.InputStream;
import java.util.Calendar;

public class CallReminderNotificationService extends Service {

    MyApplication myApp;
    /**
     * Copied from the reminder row in onStartCommand and read again by updateDatabase; rowId is
     * the row's _ID, while count is the key used for the query, the notification id and the alarm.
     */
    String name, number, ringtone, rrule, note, rowId, contactId;
    boolean persistentRingtone, wasSnoozed;
    int count;
    long createdAt, reminderTime, snoozeTime;
    Calendar quietStartCal, quietEndCal, currentTimeCal;
    Bitmap userPhoto;
    /**
     * Values of the "type" extra that tell NotificationActionButtonReciever which button fired;
     * dismiss and call are sent from here, while the snooze button opens SnoozeActionActivity
     * instead.
     */
    int dismiss = 1;
    int snooze = 5;
    int call = 3;
    boolean reminderAlertOn = true;
    boolean reminderVibrationOn = true;
    boolean vibrateOnSilent = true;
    boolean quietHours = false;
    /**
     * Stays true unless the quiet-hours check finds the current time inside the window; when
     * false, no sound, vibration or insistent flag is added.
     */
    boolean makeNoise = true;
    Notification alert;
    /**
     * Set only when both the global "Show Popup" preference and the call-reminder popup preference
     * are on; it keeps the notification at default priority and launches the popup activity.
     */
    boolean popupWindowEnabled = false;

    public CallReminderNotificationService() {
        wasSnoozed = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives -1, which skips all work and only stops the
        // service.
        count = intent != null ? intent.getIntExtra("count", -1) : -1;

        if (count != -1) {
            myApp = (MyApplication) this.getApplication();

            reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
            reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
            vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);
            quietHours = myApp.getBoolean("quiet_hours", false);

            String[] projection = { BaseColumns._ID, "contact_id", "contact_name",
                    "contact_number", "ringtone", "persistent_ringtone",
                    "rrule", "created_at", "reminder_time", "note",
                    "snooze_time", "is_snoozed" };

            String selection = "count=?";
            String[] arg = {String.valueOf(count)};

            if (myApp.getBoolean("Show Popup", false)) {
                if (myApp.getBoolean("show_popup_call_reminders", true)) {
                    popupWindowEnabled = true;
                }
            }

            // Selects by the "count" column, so count acts as the reminder's key; only the first
            // matching row is read.
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);

            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("contact_name"));
                number = cursor.getString(cursor.getColumnIndex("contact_number"));
                contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
                // Columns stored as 0/1 become booleans by comparing with 1; any other value reads
                // as false.
                persistentRingtone = cursor.getInt(cursor.getColumnIndex("persistent_ringtone")) == 1;
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
                reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                note = cursor.getString(cursor.getColumnIndex("note"));
                rowId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                wasSnoozed = (cursor.getInt(cursor.getColumnIndex("is_snoozed"))) == 1;

                long notificationTime = System.currentTimeMillis();

                //create the intent that starts an activity for the main notification
                Intent resultIntent = new Intent(this, CallReminderPopup.class);
                resultIntent.putExtra("count", count);

                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The request code is count, so each reminder gets its own content PendingIntent
                // and FLAG_UPDATE_CURRENT refreshes only that reminder's extras.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //this intent is for the dismiss action in the notification - calls the NotificationActionButtonReceiver
                Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
                dismissIntent.putExtra("count", count);
                dismissIntent.putExtra("type", dismiss);
                // Dismiss and call target the same receiver class, and Android treats
                // PendingIntents that differ only in extras as one; their request codes from
                // getActionCount must differ, or FLAG_UPDATE_CURRENT would give both the extras of
                // whichever was made last.
                PendingIntent dismissPendingIntent =
                        PendingIntent.getBroadcast(this, myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                //this intent is for the call action in the notification
                Intent callIntent = new Intent(this, NotificationActionButtonReciever.class);
                callIntent.putExtra("count", count);
                callIntent.putExtra("type", call);
                callIntent.putExtra("phone_number", number);
                PendingIntent callPendingIntent =
                        PendingIntent.getBroadcast(this, myApp.getActionCount(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
                snoozeIntent.putExtra("count", count);
                snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent snoozePendingIntent =
                        PendingIntent.getActivity(this, myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The title is the localized call word followed by the contact name, the number
                // shows as subtext, and the actions appear in the order dismiss, snooze, call.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_call)
                                .setContentTitle(getResources().getString(R.string.call) + " " + name)
                                .setContentText(getString(R.string.tap_here_for_more_details))
                                .setWhen(notificationTime)
                                .setSubText(number)
                                .setCategory(NotificationCompat.CATEGORY_ALARM)
                                .setContentIntent(resultPendingIntent)
                                .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                                .addAction(0, getString(R.string.snooze), snoozePendingIntent)
                                .addAction(0, getString(R.string.call), callPendingIntent);

                // A photo is fetched only when the row has a contact id; the thumbnail (getLarge
                // false) becomes the large icon and may be null.
                if (contactId != null) {
                    userPhoto = getContactPhoto(contactId, false);
                    mBuilder.setLargeIcon(userPhoto);
                }

                // A non-empty note fills the expanded view as big text; otherwise, when a
                // thumbnail exists, the full-size contact photo is fetched for a big-picture view.
                if (note == null || note.isEmpty()) {
                    if (userPhoto != null) {
                        mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getContactPhoto(contactId, true)));
                    }
                } else {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                }

                if (myApp.getBoolean("persistent_notification", true)) {
                    mBuilder.setOngoing(true);
                }

                // Max priority is requested only when no popup will be launched, so that the
                // notification itself is the prominent alert.
                if (!popupWindowEnabled) {
                    mBuilder.setPriority(Notification.PRIORITY_MAX);
                }

                //cancel the ringtone and vibration if we are in quiet hours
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

                    // When the window crosses midnight (start hour after end hour), one end is
                    // shifted by a day so the two calendars bracket the right night. With 22:00 to
                    // 08:00: at 23:30 the end becomes tomorrow 08:00, so the time is inside; at
                    // 07:00 the start becomes yesterday 22:00, also inside; at 12:00 the start is
                    // yesterday 22:00 and the end today 08:00, so it is outside.
                    if (startHour > endHour) {
                        if (currentHour >= startHour) {
                            quietEndCal.add(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            quietStartCal.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }

                    // Both comparisons are strict, and the start and end calendars keep the
                    // current seconds and milliseconds, since only hour and minute were set.
                    // Inside the window the notification is built here without sound or vibration,
                    // because the makeNoise branch below is skipped.
                    if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal)) {
                        makeNoise = false;
                        alert = mBuilder.build();
                    } else {
                        makeNoise = true;
                    }
                }

                if (makeNoise) {
                    if (reminderAlertOn) {
                        // Sound falls back from the reminder's own ringtone to the
                        // "ringtone_call_reminders" preference, then to the device's default
                        // ringtone URI.
                        if (ringtone != null) {
                            mBuilder.setSound(Uri.parse(ringtone));
                        } else {
                            mBuilder.setSound(Uri.parse(myApp.getString("ringtone_call_reminders",
                                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())));
                        }

                        if (reminderVibrationOn) {
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    } else {
                        // With sound off, vibration happens only if both the vibration and the
                        // vibrate-on-silent preferences are on.
                        if (reminderVibrationOn && vibrateOnSilent) {
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    }

                    // Built after sound and vibration are set; the flags below are written on the
                    // built Notification, not on the builder.
                    alert = mBuilder.build();

                    // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or
                    // the notification window is opened; it needs both the sound preference and
                    // the reminder's persistent-ringtone setting, and the ongoing flag is added
                    // when persistent notifications are on.
                    if (reminderAlertOn && persistentRingtone) {
                        if (myApp.getBoolean("persistent_notification", true)) {
                            alert.flags = Notification.FLAG_INSISTENT | Notification.FLAG_ONGOING_EVENT;
                        } else {
                            alert.flags = Notification.FLAG_INSISTENT;
                        }
                    }
                }

                //flash the LED.
                alert.ledARGB = Color.GREEN;
                // The green LED blinks 300 ms on and 1500 ms off; FLAG_SHOW_LIGHTS is OR-ed in so
                // the flags set earlier are kept.
                alert.ledOnMS = 300;
                alert.ledOffMS = 1500;
                alert.flags |= Notification.FLAG_SHOW_LIGHTS;

                // Posting with count as the id replaces any earlier notification for the same
                // reminder.
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                //issue the notification
                mNotifyMgr.notify(count, alert);

                // Runs after the notification is posted and reuses the fields read from the row
                // above.
                updateDatabase();

                // The popup opens in a fresh task with the same count, alongside the notification.
                if (popupWindowEnabled) {
                    Intent popup = new Intent(this, CallReminderPopup.class);
                    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    popup.putExtra("count", count);
                    this.startActivity(popup);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Stops after every start, whether or not a matching row was found.
        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A non-empty rrule is passed with createdAt and reminderTime to Utils.getNextDueDate, and a
     * non-zero result means the reminder repeats. A repeating row stays active (1), with
     * reminder_time and sort_time set to the next due time and a new alarm scheduled under the
     * same count; otherwise active becomes 0. is_snoozed is cleared in both cases, and the update
     * targets the row by its _ID.
     */
    private void updateDatabase() {
        long nextReminderTime = 0;
        boolean isRepeating = false;

        if (rrule != null && !rrule.isEmpty()) {
            nextReminderTime = Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
        }

        if (nextReminderTime != 0) {
            isRepeating = true;
        }

        String selection = BaseColumns._ID + "=?";
        String[] arg = new String[] {rowId};

        ContentValues remindersData = new ContentValues();
        remindersData.put("is_snoozed", false);

        if (isRepeating) {
            remindersData.put("active", 1);
            remindersData.put("reminder_time", nextReminderTime);
            remindersData.put("sort_time", nextReminderTime);
            myApp.setReminderAlarm(nextReminderTime, count, 1);
        } else {
            remindersData.put("active", 0);
        }

        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
    }

    /**
     * gets and returns the photo for the given contact id. If a photo does not exist or cannot be read null is returned.
     */
    private Bitmap getContactPhoto(String id, boolean getLarge) {
        // getLarge true asks the contacts provider for the full-size display photo, false for the
        // thumbnail.
        Bitmap userPhoto = null;
        Bitmap photo = null;

        if (id != null) {
            try {
                // A non-numeric id makes new Long throw NumberFormatException, which the catch
                // turns into a null result, as it does for read or decode failures.
                InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)), getLarge);

                // A contact without a photo gives a null stream, which leaves photo null.
                if (photoDataStream != null) {
                    photo = BitmapFactory.decodeStream(photoDataStream);
                    photoDataStream.close();
                }
                userPhoto = photo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return userPhoto;
    }
}
