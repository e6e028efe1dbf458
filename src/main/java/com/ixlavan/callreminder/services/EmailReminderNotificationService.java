/*
 * Turns a due email reminder into a notification. onStartCommand reads the reminder's row from
 * DBProvider using the "count" extra and builds a notification: tapping it opens
 * EmailReminderPopup, and its Dismiss, Snooze and Send email buttons go to
 * NotificationActionButtonReciever or SnoozeActionActivity. It then calls updateDatabase, which
 * either reschedules a repeating reminder or marks it inactive. Sound, vibration, heads-up
 * priority and persistence come from settings read through MyApplication, and a quiet-hours window
 * checked against the current time can leave the notification silent. The fields carry one
 * reminder's data from the query to the builder and to updateDatabase, so updateDatabase has to
 * run after the cursor has been read.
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

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.EmailReminderPopup;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.SnoozeActionActivity;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.InputStream;
import java.util.Calendar;

public class EmailReminderNotificationService extends Service {

    String name;
    String number;
    String contactId;
    String ringtone;
    boolean persistentRingtone;
    boolean confirmBeforeSending = false;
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
     * Key of the reminder row. It is used as the query selection, the notification id and the
     * content PendingIntent request code, and it is the "count" extra handed to every action and
     * popup.
     */
    int count;
    boolean popupWindowEnabled = false;

    /**
     * Sent as the "type" extra so the receiver can tell the Dismiss broadcast from the Send email
     * broadcast, since both target the same receiver class.
     */
    int typeDismiss = 1;
    int typeSendEmail = 2;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported and any bind request throws, so callers start the service with
        // a "count" extra instead.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; mapping that to -1 skips all work and goes
        // straight to stopSelf.
        count = intent != null ? intent.getIntExtra("count", -1) : -1;
        if (count != -1) {
            //Retrieve reminder details from database
            myApp = (MyApplication) getApplication();
            reminderAlertOn = myApp.getBoolean("play_notification_sound", true);
            reminderVibrationOn = myApp.getBoolean("reminder_vibration", true);
            vibrateOnSilent = myApp.getBoolean("vibrate_on_silent", true);
            quietHours = myApp.getBoolean("quiet_hours", false);

            String[] projection = {"_id", "contact_id", "contact_name",
                    "contact_number", "ringtone", "persistent_ringtone",
                    "confirm_before_sending", "note", "rrule",
                    "created_at", "reminder_time", "is_snoozed",
                    "snooze_time"};
            String selection = "count=?";
            String[] arg = {String.valueOf(count)};

            // The popup needs both the global "Show Popup" switch and the email-specific switch,
            // and the email switch defaults to off.
            if (myApp.getBoolean("Show Popup", false) && myApp.getBoolean("show_popup_email_reminders", false)) {
                popupWindowEnabled = true;
            }

            // Get details of this reminder
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);
            // Only the first row matching the count is used. If no row matches, nothing is shown
            // or updated and the service just stops.
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("contact_name"));
                number = cursor.getString(cursor.getColumnIndex("contact_number"));
                contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
                persistentRingtone = (cursor.getInt(cursor.getColumnIndex("persistent_ringtone")) == 1);
                confirmBeforeSending = (cursor.getInt(cursor.getColumnIndex("confirm_before_sending")) == 1);
                note = cursor.getString(cursor.getColumnIndex("note"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
                reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
                snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                wasSnoozed = (cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1);
                confirmBeforeSending = true;

                if (confirmBeforeSending) {
                    // Create intents for showing the confirm popup
                    Intent resultIntent = new Intent(this, EmailReminderPopup.class);
                    resultIntent.putExtra("count", count);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Using count as the request code gives each reminder its own content
                    // PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite another reminder's
                    // "count" extra.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Create Dismiss action
                    Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
                    dismissIntent.putExtra("count", count);
                    dismissIntent.putExtra("type", typeDismiss);
                    // Dismiss and Send email target the same receiver and differ only in extras,
                    // which PendingIntent matching ignores. They therefore need different request
                    // codes from getActionCount, or FLAG_UPDATE_CURRENT would let the second one
                    // overwrite the first one's extras.
                    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Send even without confirming
                    Intent emailIntent = new Intent(this, NotificationActionButtonReciever.class);
                    emailIntent.putExtra("note", note);
                    emailIntent.putExtra("count", count);
                    emailIntent.putExtra("type", typeSendEmail);
                    emailIntent.putExtra("email_address", number);
                    PendingIntent emailPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), emailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Create snooze action
                    Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
                    snoozeIntent.putExtra("count", count);
                    snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Create notification builder
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat_communication_email)
                            .setContentTitle(getResources().getString(R.string.email) + " " + name)
                            .setContentText(getString(R.string.tap_here_for_more_details))
                            .setSubText(number)
                            .setWhen(reminderTime)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setContentIntent(resultPendingIntent)
                            .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                            .addAction(0, getString(R.string.snooze), snoozePendingIntent)
                            .addAction(0, getString(R.string.send_email), emailPendingIntent);

                    if (contactId != null) {
                        // getContactPhoto returns null when no photo can be read, so the large
                        // icon is then left unset.
                        mBuilder.setLargeIcon(getContactPhoto(contactId, false));
                    }

                    // The note goes only into the expanded view; the collapsed text stays the
                    // fixed "tap here" string.
                    if (note != null && !note.isEmpty()) {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
                    }

                    // Should this notification be persistent
                    if (myApp.getBoolean("persistent_notification", true)) {
                        // An ongoing notification cannot be swiped away, which leaves the Dismiss
                        // and Snooze actions as the way to clear it.
                        mBuilder.setOngoing(true);
                    }

                    // if there is no popup we set priority to high so that we get a heads-up notification
                    if (!popupWindowEnabled) {
                        // Maximum priority makes the system show a heads-up notification when no
                        // popup activity will appear.
                        mBuilder.setPriority(Notification.PRIORITY_MAX);
                    }

                    // Are quiet hours turned on?
                    if (quietHours) {
                        // Set start hour and minute
                        quietStartCal = Calendar.getInstance();
                        // Defaults give a 22:00–08:00 window. Only hour and minute are set, so
                        // both calendars keep today's date and the current seconds.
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
                        // When startHour is not above endHour, both calendars stay on today. For
                        // example, 13:00–15:00 is a plain same-day window.
                        int currentHour = currentTimeCal.get(Calendar.HOUR_OF_DAY);

                        // if start hour is greater than end hour, e.g. start is 22:00 and end is 7:00
                        if (startHour > endHour) {
                            // If the current hour is greater than or equal to start hour like 22:00 we should increment the end by 1 day
                            if (currentHour >= startHour) {
                                // The window crosses midnight and the current time is already past
                                // the start. For example, at 23:30 with 22:00–08:00 the end moves
                                // to tomorrow 08:00, so 23:30 lies inside the window.
                                quietEndCal.add(Calendar.DAY_OF_MONTH, 1);
                            } else {
                                // The current time is before the start hour, so the start moves to
                                // yesterday. At 06:00 the window runs from yesterday 22:00 to
                                // today 08:00 and 06:00 is inside it; at 14:00 the time is past
                                // the end, so noise is made.
                                quietStartCal.add(Calendar.DAY_OF_MONTH, -1);
                            }
                        }

                        // Test if NOW is between start and end times
                        if (currentTimeCal.after(quietStartCal) && currentTimeCal.before(quietEndCal)) {
                            // Yes so don't make any noise
                            makeNoise = false;
                            // This build happens before any sound or vibration is set, so the
                            // notification is silent but still gets the LED settings and flags
                            // below.
                            alert = mBuilder.build();
                        } else {
                            // No so we should make noise
                            makeNoise = true;
                        }
                    }

                    // makeNoise is cleared only by the quiet-hours check above. Otherwise this
                    // branch builds the notification with sound and vibration.
                    if (makeNoise) {
                        if (reminderAlertOn) {
                            // A per-reminder ringtone URI takes precedence. Otherwise the
                            // email-reminder ringtone setting is used, falling back to the system
                            // default ringtone.
                            if (ringtone != null) {
                                mBuilder.setSound(Uri.parse(ringtone));
                            } else {
                                // User has removed the ringtone for this reminder so use the default reminder ringtone if present
                                mBuilder.setSound(Uri.parse(
                                        myApp.getString("ringtone_email_reminders", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())));
                            }

                            if (reminderVibrationOn) {
                                // setDefaults replaces the default set, so vibration is the only
                                // builder default; sound comes from setSound above.
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            }
                        } else {
                            // Sound is disabled but what about vibrate?
                            if (reminderVibrationOn && vibrateOnSilent) {
                                // With the sound setting off, vibration still happens only when
                                // vibration is on and vibrate-on-silent is also on.
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            }
                        }

                        alert = mBuilder.build();

                        // FLAG_INSISTENT repeats the sound until the user acts. The assignment
                        // replaces the flags the builder produced, so FLAG_ONGOING_EVENT is added
                        // back when persistent notifications are on.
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

                    // The LED is set on both the silent and the noisy build: 300 ms green on, 1500
                    // ms off. The OR keeps the flags chosen above.
                    alert.ledARGB = Color.GREEN;
                    alert.ledOnMS = 300;
                    alert.ledOffMS = 1500;
                    alert.flags |= Notification.FLAG_SHOW_LIGHTS;

                    // Issue the notification with the notification manager.
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Using count as the id means a new firing of the same reminder replaces its
                    // previous notification.
                    mNotifyMgr.notify(count, alert);

                    // The popup is started in addition to the notification, not instead of it.
                    if (popupWindowEnabled) {
                        Intent popup = new Intent(this, EmailReminderPopup.class);
                        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        popup.putExtra("count", count);
                        startActivity(popup);
                    }
                } else {
                    // Just send right away without confirmation
                    Intent send = new Intent(this, SendSmsService.class);
                    send.putExtra("count", String.valueOf(count));
                    startService(send);
                }

                // Update the database for this reminder
                updateDatabase();
            }

            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        }

        // All work above runs synchronously, so the service can stop as soon as this start request
        // is handled.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the fields set in onStartCommand: rrule, createdAt and reminderTime pick the next
     * occurrence, and rowId selects the row to update. A return of 0 from getNextDueDate, or an
     * empty rrule, counts as non-repeating.
     */
    private void updateDatabase() {
        boolean isRepeating = false;
        long nextReminderTime = 0;

        // Get the next reminder time
        if (rrule != null && !rrule.isEmpty()) {
            nextReminderTime = Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
        }

        if (nextReminderTime != 0) {
            isRepeating = true;
        }

        // The update is keyed by the row's _id, while the query in onStartCommand was keyed by
        // count.
        String selection = "_id=?";
        String[] arg = {rowId};
        ContentValues remindersData = new ContentValues();

        // Reset alarm snoozed status
        remindersData.put("is_snoozed", false);

        // In both branches the snooze flag is cleared, so a reminder that fired after a snooze
        // starts its next cycle unsnoozed.
        if (isRepeating) {
            // Update database with new time for current alarm
            remindersData.put("active", 1);
            // sort_time is kept equal to the new reminder_time, and the alarm is re-armed with the
            // same count so the next firing loads this same row.
            remindersData.put("reminder_time", nextReminderTime);
            remindersData.put("sort_time", nextReminderTime);

            // Set next reminder for this reminder
            myApp.setReminderAlarm(nextReminderTime, count, 4);
        } else {
            // Just update reminder as no longer active
            remindersData.put("active", 0);
        }

        getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
    }

    /**
     * Loads the contact's photo as a Bitmap for the large icon. highRes selects the full-size
     * photo stream instead of the thumbnail.
     */
    private Bitmap getContactPhoto(String cid, boolean highRes) {
        Bitmap bitmap = null;
        Bitmap photo = null;
        try {
            if (cid != null) {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                new Long(cid)), highRes);

                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                }
                // Any failure ends in the catch and returns null. This includes a non-numeric id,
                // which makes new Long throw, and a contact with no photo, where the stream is
                // null.
                inputStream.close();
                bitmap = photo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }



}
