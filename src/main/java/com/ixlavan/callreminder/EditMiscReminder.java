package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Edits one saved misc reminder, identified by the String extra "row_id" (the row's _id). It
 * shares the screen of CreateMiscReminder; saving updates that row in place, keeps its count and
 * re-arms its alarms under that count, as EditSmsReminder does for SMS reminders.
 */
public class EditMiscReminder extends CreateMiscReminder {

    String rowId;
    /** The row's "active" value when it was loaded. */
    int activeStatus;
    /** The row's file_path when it was loaded, so a replaced or removed photo can be deleted. */
    String savedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rowId = getIntent().getStringExtra("row_id");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadReminder() {
        String[] projection = {BaseColumns._ID, "note", "reminder_time", "repeat_text", "rrule",
                "ringtone", "count", "active", "file_path", "pre_alarm_time"};
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection,
                BaseColumns._ID + "=?", new String[]{rowId}, null);

        // With no matching row every field keeps its default, as in EditSmsReminder.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                noteInput.setText(cursor.getString(cursor.getColumnIndex("note")));
                reminderCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("reminder_time")));
                repeatString = cursor.getString(cursor.getColumnIndex("repeat_text"));
                rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
                count = cursor.getInt(cursor.getColumnIndex("count"));
                activeStatus = cursor.getInt(cursor.getColumnIndex("active"));
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                preAlarmTime = cursor.getInt(cursor.getColumnIndex("pre_alarm_time"));
                savedFilePath = filePath;

                if (repeatString == null) {
                    repeatString = getString(R.string.no_repeat);
                }
            }
            cursor.close();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        count = savedInstanceState.getInt("count");
        activeStatus = savedInstanceState.getInt("activeStatus");
        savedFilePath = savedInstanceState.getString("saved_file_path");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("count", count);
        outState.putInt("activeStatus", activeStatus);
        outState.putString("saved_file_path", savedFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rewrites the row as an active, unsnoozed misc reminder under its own count, then re-arms the
     * alarm (and pre-alarm) and clears a notification still showing for it.
     */
    @Override
    protected void saveReminder() {
        ContentValues values = getValues();
        values.put("snooze_time", 0);
        values.put("is_snoozed", false);

        // As in EditSmsReminder, created_at (the start of the repeat) is reset only for rows that
        // were in history (0) or in the trash (2).
        if (activeStatus == 0 || activeStatus == 2) {
            values.put("created_at", reminderCal.getTimeInMillis());
        }

        getContentResolver().update(DBProvider.CONTENT_URI, values, BaseColumns._ID + "=?", new String[]{rowId});

        // A photo that was replaced or removed is deleted, and its folder too once empty (File.delete
        // leaves a folder that still holds files).
        if (savedFilePath != null && !savedFilePath.isEmpty() && !savedFilePath.equals(filePath)) {
            File file = new File(savedFilePath);
            file.delete();
            file.getParentFile().delete();
        }

        // A pre-alarm that was taken off goes with the old alarms.
        myApp.cancelReminderAlarm(count, 3);
        setAlarms();
        Utils.clearNotification(this, count);
    }
}
