package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

/**
 * Edits one saved email reminder (reminder_type 4), identified by the "row_id" extra. The form,
 * pickers and checks are those of CreateEmailReminder; saving updates that row in place, keeps its
 * count and re-arms the alarm under it, as EditSmsReminder does for SMS reminders.
 */
public class EditEmailReminder extends CreateEmailReminder {

    String rowId;
    /**
     * activeStatus is the row's "active" value at load time.
     */
    int activeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rowId = getIntent().getStringExtra("row_id");

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nameInput.getText().toString().isEmpty() &&
                        !numberInput.getText().toString().isEmpty() &&
                        !noteInput.getText().toString().isEmpty()) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateDatabase();

                            if (noteInput.getText().length() > 0) {
                                addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));
                            }

                            // Same count and type as before, so this replaces the row's old alarm.
                            myApp.setReminderAlarm(reminderCal.getTimeInMillis(), count, 4);

                            Utils.clearNotification(EditEmailReminder.this, count);

                            finishFancy();
                        }
                    }, 100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEmailReminder.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_email_message_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        if (savedInstanceState != null) {
            count = savedInstanceState.getInt("count");
            activeStatus = savedInstanceState.getInt("activeStatus");
            return;
        }

        String[] projection = {BaseColumns._ID, "contact_id", "contact_name", "contact_number",
                "reminder_time", "photo_uri", "note", "repeat_text", "rrule", "ringtone",
                "confirm_before_sending", "count", "active"};

        String selection = BaseColumns._ID + "=?";
        String[] arg = {rowId};
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);

        // With no matching row, every field keeps its default and the form opens blank.
        if (cursor.moveToFirst()) {
            String storedPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            if (storedPhotoUri != null && !storedPhotoUri.isEmpty()) {
                photoUri = Uri.parse(storedPhotoUri);
                Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
                contactPhoto.setVisibility(View.VISIBLE);
            }

            String note = cursor.getString(cursor.getColumnIndex("note"));
            if (note != null) {
                noteInput.setText(note);
            }

            contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            reminderCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("reminder_time")));
            rrule = cursor.getString(cursor.getColumnIndex("rrule"));
            count = cursor.getInt(cursor.getColumnIndex("count"));
            activeStatus = cursor.getInt(cursor.getColumnIndex("active"));

            String storedRepeat = cursor.getString(cursor.getColumnIndex("repeat_text"));
            if (storedRepeat != null) {
                repeatString = storedRepeat;
            }

            // A row without a ringtone keeps the default that onCreate chose.
            String storedRingtone = cursor.getString(cursor.getColumnIndex("ringtone"));
            if (storedRingtone != null && !storedRingtone.isEmpty()) {
                ringtone = storedRingtone;
            }

            confirmBeforeSending.setChecked(cursor.getInt(cursor.getColumnIndex("confirm_before_sending")) == 1);

            nameInput.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
            nameInput.setSelection(nameInput.getText().length());
            // For email reminders contact_number holds the address.
            numberInput.setText(cursor.getString(cursor.getColumnIndex("contact_number")));
        }

        if (cursor != null) {
            cursor.close();
        }

        // The row's own date and time are shown, whatever the quick-time preference chose.
        quickTimeBtn.setChecked(false);
        dateTimeBtn.setChecked(true);

        repeatText.setText(repeatString);
        if (ringtone != null) {
            mRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
            ringtoneText.setText(mRingtone.getTitle(this));
        }
    }

    /**
     * Rewrites the row as an active, unsnoozed email reminder with the columns CreateEmailReminder
     * writes. count is not written, so the alarm and notification id keep their value.
     */
    private void updateDatabase() {
        String mUri = "";

        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        // In quick-time mode the time is counted from the moment of saving, as on the create
        // screen.
        if (quickTimeContainer.getVisibility() == View.VISIBLE) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, remindInValues[quickTimeSelection]);
            reminderCal.setTimeInMillis(cal.getTimeInMillis());
        }

        values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("snooze_time", 0);
        values.put("is_snoozed", false);
        values.put("reminder_time", reminderCal.getTimeInMillis());
        values.put("sort_time", reminderCal.getTimeInMillis());
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("ringtone", ringtone);
        values.put("persistent_ringtone", false);
        values.put("rrule", rrule);
        values.put("repeat_text", repeatString);
        // Written as CreateEmailReminder writes it: email reminders are always confirmed.
        values.put("confirm_before_sending", true);
        values.put("show_on_call_screen", false);

        // created_at is reset to the reminder time only for rows taken from history (0) or the
        // trash (2).
        if (activeStatus == 0 || activeStatus == 2) {
            values.put("created_at", reminderCal.getTimeInMillis());
        }

        String selection = BaseColumns._ID + "=?";
        String[] arg = {rowId};
        getContentResolver().update(DBProvider.CONTENT_URI, values, selection, arg);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("count", count);
        outState.putInt("activeStatus", activeStatus);
        super.onSaveInstanceState(outState);
    }
}
