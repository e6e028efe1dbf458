/*
 * Re-registers the app's alarms from the reminders stored through DBProvider. onStartCommand
 * launches an AsyncTask whose background step queries the active non-note rows and the rows whose
 * active is -1. For each row it decides by snooze state, recurrence rule and type whether to
 * re-arm the alarm and pre-alarm, roll the row to its next due date, push a yearly event forward
 * one year, or mark it inactive. The task then stops the service on the main thread. All alarm
 * work goes through the MyApplication instance captured in onCreate, and the per-row log lines are
 * built by the small formatting helpers at the end.
 */
package com.ixlavan.callreminder.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.Utils;

import java.util.Calendar;

public class BootService extends Service {
    /**
     * Set in onCreate, which runs before onStartCommand, so it is available by the time the
     * background task uses it for alarms and settings.
     */
    private MyApplication myApp;

    public BootService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only: binding is refused with an exception, so callers must use
        // startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires MyApplication to be the application class declared for the app; any
        // other class makes this throw ClassCastException.
        myApp = (MyApplication) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Database and alarm work is moved off the main thread, and each start command launches
        // its own task.
        new RescheduleRemindersTask().execute();
        // Returns the base Service's default restart mode; the service does not stop here but from
        // onPostExecute once the pass is finished.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * doInBackground ignores its arguments and returns null, so the generic types carry no data;
     * onPostExecute runs on the main thread only after the whole rescheduling pass is done.
     */
    private class RescheduleRemindersTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Get all reminder from the database and reschedule
            rescheduleReminders();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Stopping here rather than in onStartCommand keeps the service alive while the
            // background pass is still running.
            BootService.this.stopSelf();
        }
    }

    /**
     * Visits every selected row once and applies exactly one branch to it. Rows this method sets
     * to active 0 drop out of the selection on later passes, while rows left at 1 or -1 are picked
     * up again.
     */
    private void rescheduleReminders() {
        String[] projection = {
                "_id",
                "reminder_time",
                "active",
                "reminder_type",
                "count",
                "snooze_time",
                "created_at",
                "rrule",
                "contact_name",
                "contact_number",
                "is_snoozed",
                "pre_alarm_time" //Advanced Alarm Time
        };

        // Gets active reminders that are not call notes, plus those with active = -1
        String selection = "reminder_type" + "!=? AND " + "active" + "=?" + " OR "
                   + "active" + "=?";
        String[] arg;
        // Bound in order: 5 is the excluded reminder_type, 1 the required active value, -1 the
        // extra active value. Because AND binds tighter than OR, rows with active -1 are returned
        // whatever their type.
        arg = new String[]{String.valueOf(5), String.valueOf(1), "-1"};
        // Taken once, so every row in the pass is compared against the same instant.
        Calendar nowCal = Calendar.getInstance();
        // These two calendars are shared by all rows and reset from each row's values at the top
        // of every iteration, which is why handleEventReminder and the snoozed-event branch may
        // change them in place.
        Calendar reminderTimeCal = Calendar.getInstance();
        Calendar snoozeTimeCal = Calendar.getInstance();

        Cursor getReminders = getContentResolver().query(
                DBProvider.CONTENT_URI,
                projection,
                selection,
                arg,
                null
        );
        // moveToFirst returns false on an empty result, so no row is processed and the cursor is
        // only closed.
        if (getReminders.moveToFirst()) {
            for (int x = 0; x < getReminders.getCount(); x++) {
                long reminderTime =
                        getReminders.getLong(getReminders
                                .getColumnIndex("reminder_time"));
                long snoozeTime =
                        getReminders.getLong(getReminders
                                .getColumnIndex("snooze_time"));
                int count = getReminders.getInt(getReminders.getColumnIndex("count"));
                int type = getReminders.getInt(getReminders.getColumnIndex("reminder_type"));
                String rowId = getReminders.getString(getReminders.getColumnIndex("_id"));
                String rrule = getReminders.getString(getReminders.getColumnIndex("rrule"));
                String name = getReminders.getString(getReminders.getColumnIndex("contact_name"));
                String number = getReminders.getString(getReminders.getColumnIndex("contact_number"));
                // Only a stored 1 counts as snoozed; 0 or any other value takes the not-snoozed
                // branches.
                boolean isSnoozed = getReminders.getInt(getReminders.getColumnIndex("is_snoozed")) == 1 ? true : false;
                // created_at is the anchor that Utils.getNextDueDate receives as the repeat start.
                long repeatStartDate = getReminders.getLong(getReminders.getColumnIndex("created_at"));
                int preAlarmTime = getReminders.getInt(getReminders.getColumnIndex("pre_alarm_time"));
                // The updates below target only this row by _id, except the one inside
                // handleEventReminder, which matches rows by count.
                String mSelection = "_id" + "=?";
                String[] mArgs = {rowId};

                reminderTimeCal.setTimeInMillis(reminderTime);
                snoozeTimeCal.setTimeInMillis(snoozeTime);

                // Branch order: snooze state first; for snoozed rows, whether the snooze is still
                // ahead, then event types 6 and 7, then whether an rrule exists.
                if (isSnoozed) {
                    // The snooze time has not expired for these reminders
                    if (snoozeTimeCal.after(nowCal)) {
                        // While the snooze is pending the main alarm fires at the snooze time
                        // rather than the stored reminder time, and the row itself is not written.
                        myApp.setReminderAlarm(
                                snoozeTimeCal.getTimeInMillis(),
                                count,
                                type
                        );
                        // Register the pre-alarm if necessary.
                        if (preAlarmTime > 0) {
                            // The pre-alarm is measured back from the original reminder time, not
                            // from the snooze: a reminder at 09:00 with 900 seconds gives 08:45,
                            // however late the snooze is.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(reminderTime);
                            // preAlarmTime is in seconds and is subtracted from the reminder time.
                            // For example, 600 puts the pre-alarm 10 minutes earlier. One already
                            // past is not set, as in MainActivity.
                            cal.add(Calendar.SECOND, -preAlarmTime);
                            if (cal.after(nowCal)) {
                                myApp.setPreAlarm(
                                        cal.getTimeInMillis(),
                                        count,
                                        type
                                );
                            }
                        }

                        Log.d("callreminder", "Snooze not expired, repeating or otherwise");
                        Log.d("callreminder", "Name: " + name);
                        Log.d("callreminder", "Number: " + number);
                        Log.d("callreminder", "Type: " + formatType(type));
                        Log.d("callreminder", "Alarm: " + formatDate(snoozeTimeCal.getTimeInMillis()));
                        Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                        Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));

                    } else if (type == 6 || type == 7) {
                        // An event whose snooze passed while the phone was off waits for next
                        // year again, as the notification service leaves it after a snooze.
                        snoozeTimeCal.setTimeInMillis(reminderTime);
                        // The setting is a day offset with a default of -7, so a reminder at noon
                        // on day 20 of a month gives a move time of noon on day 13.
                        snoozeTimeCal.add(Calendar.DATE, myApp.getInt("event_advance_notification", -7));
                        ContentValues values = new ContentValues();
                        values.put("is_snoozed", false);
                        // active is stored as -1, which the third selection argument matches, so
                        // this row is selected again on the next pass.
                        values.put("active", "-1");
                        values.put("snooze_time", snoozeTimeCal.getTimeInMillis());
                        getContentResolver().update(DBProvider.CONTENT_URI, values, mSelection, mArgs);
                        // snoozeTimeCal now holds the recomputed advance time, so the move-to-list
                        // alarm is based on it rather than on the expired snooze.
                        handleEventReminder(reminderTime, count, type, reminderTimeCal, nowCal, snoozeTimeCal);
                    } else if (rrule == null || rrule.isEmpty()) {
                        //TODO - Save as an inactive call note
                        ContentValues values1 = new ContentValues();
                        // A snoozed one-shot reminder whose snooze has already passed is cleared
                        // and deactivated, and no alarm is set for it.
                        values1.put("is_snoozed", false);
                        values1.put("active", 0);
                        getContentResolver().update(
                                DBProvider.CONTENT_URI,
                                values1,
                                mSelection,
                                mArgs
                        );

                        Log.d("callreminder", "Snooze has expired, not a repeating reminder");
                        Log.d("callreminder", "Name: " + name);
                        Log.d("callreminder", "Number: " + number);
                        Log.d("callreminder", "Type: " + formatType(type));
                        Log.d("callreminder", "Alarm: " + formatDate(reminderTime));
                        Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                        Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));
                    } else
                    // Else the the snooze time has expired, does it repeat and is the next repeat in the future
                    {
                        // A result of 0 is treated as no further occurrence; any other value
                        // becomes both the new reminder_time and sort_time.
                        long nextReminderTime = Utils.getNextDueDate(this, repeatStartDate, reminderTime, rrule);
                        ContentValues values2 = new ContentValues();
                        if (nextReminderTime != 0) {
                            values2.put("reminder_time", nextReminderTime);
                            values2.put("sort_time", nextReminderTime);
                            values2.put("is_snoozed", false);
                            getContentResolver().update(
                                    DBProvider.CONTENT_URI,
                                    values2,
                                    mSelection,
                                    mArgs
                            );
                            // The row and the alarm now both use the next due time, so the earlier
                            // reminder time is replaced rather than kept.
                            myApp.setReminderAlarm(
                                    nextReminderTime,
                                    count,
                                    type
                            );
                            // Register the pre-alarm if necessary.
                            if (preAlarmTime > 0) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(nextReminderTime);
                                cal.add(Calendar.SECOND, -preAlarmTime);
                                myApp.setPreAlarm(
                                        cal.getTimeInMillis(),
                                        count,
                                        type
                                );
                            }

                            Log.d("callreminder", "Nex repeat is valid, snooze expired");
                            Log.d("callreminder", "Name: " + name);
                            Log.d("callreminder", "Number: " + number);
                            Log.d("callreminder", "Type: " + formatType(type));
                            Log.d("callreminder", "Alarm: " + formatDate(nextReminderTime));
                            Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                            Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));

                        } else {
                            // No further repeat: the row is cleared and set inactive, so it leaves
                            // the selection.
                            values2.put("is_snoozed", false);
                            values2.put("active", 0);
                            getContentResolver().update(
                                    DBProvider.CONTENT_URI,
                                    values2,
                                    mSelection,
                                    mArgs
                            );

                            Log.d("callreminder", "Snooze expired and repeat expired");
                            Log.d("callreminder", "Name: " + name);
                            Log.d("callreminder", "Number: " + number);
                            Log.d("callreminder", "Type: " + formatType(type));
                            // nextReminderTime is 0 on this path, so formatDate logs the 000
                            // placeholder.
                            Log.d("callreminder", "Alarm: " + formatDate(nextReminderTime));
                            Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                            Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));
                        }
                    }
                } else if (rrule != null && !rrule.isEmpty()) {
                    // Not snoozed, it repeats, so reset the alarm, or calculate the next alarm
                    if (reminderTimeCal.after(nowCal)) {
                        // register new or existing alarm
                        myApp.setReminderAlarm(
                                reminderTime,
                                count,
                                type
                        );
                        // Register the pre-alarm if necessary.
                        if (preAlarmTime > 0) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(reminderTime);
                            cal.add(Calendar.SECOND, -preAlarmTime);
                            myApp.setPreAlarm(
                                    cal.getTimeInMillis(),
                                    count,
                                    type
                            );
                        }

                    } else {
                        // Reached when the stored time is not after now; when it is, the branch
                        // above only re-arms the alarms and leaves the row unchanged. Here the row
                        // is written before the alarm is set, so both hold the same time.
                        long nextReminderTime = Utils.getNextDueDate(this, repeatStartDate, reminderTime, rrule);
                        ContentValues values2 = new ContentValues();
                        if (nextReminderTime != 0) {
                            values2.put("reminder_time", nextReminderTime);
                            values2.put("sort_time", nextReminderTime);
                            values2.put("is_snoozed", false);
                            getContentResolver().update(DBProvider.CONTENT_URI, values2, mSelection, mArgs);
                            myApp.setReminderAlarm(
                                    nextReminderTime,
                                    count,
                                    type
                            );
                            // Register the pre-alarm if necessary.
                            if (preAlarmTime > 0) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(nextReminderTime);
                                cal.add(Calendar.SECOND, -preAlarmTime);
                                myApp.setPreAlarm(
                                        cal.getTimeInMillis(),
                                        count,
                                        type
                                );
                            }

                            Log.d("callreminder", "Not snoozed but does repeat and next repeat in future");
                            Log.d("callreminder", "Name: " + name);
                            Log.d("callreminder", "Number: " + number);
                            Log.d("callreminder", "Type: " + formatType(type));
                            Log.d("callreminder", "Alarm: " + formatDate(nextReminderTime));
                            Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                            Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));

                        } else {
                            // The rule exists but yields no next date, so the repeating reminder
                            // is retired just like an expired one-shot.
                            values2.put("is_snoozed", false);
                            values2.put("active", 0);
                            getContentResolver().update(DBProvider.CONTENT_URI, values2, mSelection, mArgs);

                            Log.d("callreminder", "Not snoozed but is a repeat but repeat expired");
                            Log.d("callreminder", "Name: " + name);
                            Log.d("callreminder", "Number: " + number);
                            Log.d("callreminder", "Type: " + formatType(type));
                            Log.d("callreminder", "Alarm: " + formatDate(nextReminderTime));
                            Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                            Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));
                        }
                    }
                } else if (type == 6 || type == 7) {
                    // A non-repeating event that is not snoozed: the snooze_time read from the row
                    // is passed on as its move-to-list time.
                    handleEventReminder(reminderTime, count, type, reminderTimeCal, nowCal, snoozeTimeCal);
                } else {

                    // The reminder is not snoozed and is not set to repeat
                    ContentValues values2 = new ContentValues();
                    // A one-shot reminder is re-armed only if it is still ahead of now.
                    if (reminderTimeCal.after(nowCal)) {
                        // register new or existing alarm
                        myApp.setReminderAlarm(
                                reminderTime,
                                count,
                                type
                        );
                        // Register the pre-alarm if necessary.
                        if (preAlarmTime > 0) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(reminderTime);
                            cal.add(Calendar.SECOND, -preAlarmTime);
                            myApp.setPreAlarm(
                                    cal.getTimeInMillis(),
                                    count,
                                    type
                            );
                        }

                        Log.d("callreminder", "Non-repeating, non-snoozed reminder that is active");
                        Log.d("callreminder", "Name: " + name);
                        Log.d("callreminder", "Number: " + number);
                        Log.d("callreminder", "Type: " + formatType(type));
                        Log.d("callreminder", "Alarm: " + formatDate(reminderTime));
                        Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                        Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));

                    } else {
                        // Only active changes here; is_snoozed is already not 1 on this path and
                        // is left as stored.
                        values2.put("active", 0);
                        getContentResolver().update(DBProvider.CONTENT_URI, values2, mSelection, mArgs);

                        Log.d("callreminder", "Non-repeating, non-snoozed and has expired");
                        Log.d("callreminder", "Name: " + name);
                        Log.d("callreminder", "Number: " + number);
                        Log.d("callreminder", "Type: " + formatType(type));
                        Log.d("callreminder", "Alarm: " + formatDate(reminderTime));
                        Log.d("callreminder", "Next: " + getNextFormatted(repeatStartDate, reminderTime, rrule));
                        Log.d("callreminder", "Snooze: " + formatDate(snoozeTime));
                    }
                }
                // The loop runs getCount times from the first row, so each row is visited exactly
                // once without checking what moveToNext returns.
                getReminders.moveToNext();
            }
        }
        if (getReminders != null) {
            getReminders.close();
        }
    }

    /**
     * Handles a yearly event. If the reminder is still ahead, it sets the reminder alarm and a
     * move-to-list alarm at the snooze time. Otherwise it moves both times forward one calendar
     * year, sets the alarms for those, and writes them back with active -1. It changes the
     * caller's reminderTimeCal and snoozeTimeCal in place.
     */
    private void handleEventReminder(long reminderTime, int count, int reminderType, Calendar reminderTimeCal, Calendar nowCal, Calendar snoozeTimeCal) {
        // If the reminder time has not passed, schedule the appropriate alarm
        if (reminderTimeCal.after(nowCal)) {
            myApp.setReminderAlarm(reminderTime, count, reminderType);
            myApp.setMoveEventtoRemindersListAlarm(snoozeTimeCal.getTimeInMillis(), count, reminderType);
        }
        // Otherwise add one year for the next year's reminder and move the event to the reminders list tab
        else {

            //Add one year to the snooze time and reminder time
            reminderTimeCal.add(Calendar.YEAR, 1);
            // Calendar.add keeps the day and the time of day where it can, so 18:30 on day 5 of a
            // month stays 18:30 on day 5 of that month a year later; a day that does not exist
            // that year is pulled back to the month's last day.
            snoozeTimeCal.add(Calendar.YEAR, 1);

            //Resetting the alarm for the snooze
            myApp.setMoveEventtoRemindersListAlarm(snoozeTimeCal.getTimeInMillis(), count, reminderType);

            //Setting the alarm for the reminder time
            myApp.setReminderAlarm(reminderTimeCal.getTimeInMillis(), count, reminderType);

            ContentValues values = new ContentValues();
            values.put("active", "-1");
            values.put("reminder_time", reminderTimeCal.getTimeInMillis());
            values.put("sort_time", reminderTimeCal.getTimeInMillis());
            values.put("snooze_time", snoozeTimeCal.getTimeInMillis());

            //Updating the dates in the database by one year.
            String selection = "count" + "=" + String.valueOf(count);
            getContentResolver().update(
                    DBProvider.CONTENT_URI,
                    values,
                    selection,
                    null
            );
        }
    }

    private String formatDate(long alarm) {
        // A time of 0 is logged as the placeholder 000 instead of being formatted; other values
        // are shown as an abbreviated date and time.
        return alarm == 0 ? "000" : DateUtils.formatDateTime(this,
                alarm,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_ABBREV_ALL);
    }

    private String getNextFormatted(long start, long alarm, String rrule) {
        // The next due date is recomputed only for the log line and changes neither the row nor
        // any alarm; a result of 0 gives the same 000 placeholder.
        long next = Utils.getNextDueDate(this, start, alarm, rrule);
        return next == 0 ? "000" : formatDate(next);
    }

    private String formatType(int type) {
        // Types 6 and 7, which the scheduling code treats as events, have no label here and are
        // logged with the default warning text.
        String s = "";
            switch (type) {
                case 1:
                    s = "Call Reminder";
                    break;
                case 2:
                    s = "SMS Reminder";
                    break;
                case 5:
                    s = "Call Note";
                    break;
                case 3:
                    s = "Misc Reminder";
                    break;
                default:
                    s = "Default Case, warning";
            }
        return s;
    }
}
