/*
 * Lets the user pick how long to snooze the active reminder whose count arrives in the "count"
 * intent extra. onCreate clears that reminder's notification, copies its database row into the
 * fields, and wires up the list and the edit link. onResume reloads the snooze durations
 * (time_value_type 1) so that changes made in TimeValues show up on return. Picking a duration
 * adds its seconds to the current time. For a repeating reminder whose new time passes the stored
 * reminderTime, a dialog shows the next due date and nothing is saved. Otherwise the alarm is
 * rescheduled, the row is marked snoozed and active, and the activity finishes.
 */
package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

public class SnoozeActionActivity extends BaseActivity {
    /*
    When a reminder is active and the user interacts with it from the notification drawer we show
    this activity asking them how they would like to snooze this reminder
     */
    String name;
    /**
     * These fields are filled from the row matching count in onCreate and keep their defaults
     * (null or 0) when no row matches.
     */
    String note;
    String number;
    String uri;
    String repeat;
    String rrule;
    String rowId;

    /**
     * snoozeValues holds seconds and snoozeValueLabels holds their display text; both are filled
     * index by index, so list position i maps to snoozeValues[i].
     */
    String[] snoozeValueLabels;
    int []snoozeValues;
    TextView editValues;
    ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Key shared by the notification, the reminder row lookup, the alarm and the snooze update.
     */
    int count;
    long reminderTime;
    AlertDialog alertDialog;
    long createdAt;
    int reminderType;
    String contactId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the prompt appear over the lock screen and wake the display when it starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_snooze_action);
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Asks the system to close its dialogs, such as the expanded notification shade, so this
        // activity is not hidden behind them.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Defaults to 0 when the extra is missing.
        count = getIntent().getIntExtra("count", 0);
        Utils.clearNotification(SnoozeActionActivity.this, count);

        listView = (ListView) findViewById(R.id.list);
        editValues = (TextView) findViewById(R.id.editValues);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: a stored value of 900 seconds moves now to 15 minutes from the click;
                // Calendar carries the seconds into minutes, hours and days.
                int value = snoozeValues[i];
                final Calendar now = Calendar.getInstance();
                now.add(Calendar.SECOND, value);

                // If this is a repeated reminder and snooze time exceeds next due date, warn user
                if (rrule != null && !rrule.isEmpty() && getNextReminderTime() > 0 && now.getTimeInMillis() > reminderTime) {
                    String nextDate = getNextReminderTimeFormatted();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SnoozeActionActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.next_due_date) + " " + nextDate);
                    builder.setMessage(getString(R.string.snooze_warning));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only dismisses the dialog; no alarm or row is changed, so the user
                            // can pick a shorter value.
                            return;
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();

                }
                else { // Next due date is later than this snooze time so go ahead and do it
                    // The snooze moment is fixed at click time because now is captured, not
                    // recomputed after the 150 ms delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            myApp.setReminderAlarm(now.getTimeInMillis(), count, reminderType);
                            // Every row whose count matches receives the update.
                            String selection = "count=?";
                            String[] arg = {String.valueOf(count)};
                            ContentValues remindersData = new ContentValues();
                            remindersData.put("snooze_time", now.getTimeInMillis());
                            // snooze_time and sort_time both get the same new moment.
                            remindersData.put("sort_time", now.getTimeInMillis());
                            remindersData.put("active", true);
                            remindersData.put("is_snoozed", true);
                            getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
                            finish();
                        }
                    }, 150);// Delay so user gets to see what they picked before we return to homescreen
                }
            }
        });

        editValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnoozeActionActivity.this, TimeValues.class);
                // Value type 1 makes TimeValues edit the same snooze list that
                // populateSnoozeValues reads.
                intent.putExtra("value_type", 1);
                startActivity(intent);
            }
        });

        /* Check to see if this snoozed reminder is in our database */
        String[] projection = new String[] {
                "_id",
                "contact_id",
                "contact_name",
                "contact_number",
                "photo_uri",
                "repeat_text",
                "note",
                "reminder_time",
                "rrule",
                "created_at",
                "reminder_type"};

        String selection = "count=?";
        String []arg = {String.valueOf(count)};

        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);
        // With no matching row, rrule stays null, which skips the repeat warning in the click
        // handler.
        if(cursor.moveToFirst()){
            this.name = cursor.getString(cursor.getColumnIndex("contact_name"));
            this.number = cursor.getString(cursor.getColumnIndex("contact_number"));
            this.repeat = cursor.getString(cursor.getColumnIndex("repeat_text"));
            this.note = cursor.getString(cursor.getColumnIndex("note"));
            this.uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            this.rowId = cursor.getString(cursor.getColumnIndex("_id"));
            this.reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
            this.rrule = cursor.getString(cursor.getColumnIndex("rrule"));
            this.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
            this.contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            this.reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
        }

        if(cursor != null){
            cursor.close();
        }
    }

    @Override
    protected void onResume() {
        // Rebuilding the adapter on every resume picks up values added or edited in TimeValues
        // while this activity was paused.
        populateSnoozeValues();
        adapter = new ArrayAdapter<String>(SnoozeActionActivity.this, android.R.layout.simple_list_item_1, snoozeValueLabels);
        listView.setAdapter(adapter);
        super.onResume();
    }

    /**
     * Reads type-1 values sorted ascending by time_value; if none exist, both arrays keep their
     * earlier contents.
     */
    private void populateSnoozeValues(){
        String []projection = new String[]{"time_value", "time_value_type"};
        String selection = "time_value_type" + "=?";
        String []args = new String[]{String.valueOf(1)};

        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");
        if(cursor.moveToFirst()){
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];
            for(int x = 0; x < cursor.getCount(); x++){
                snoozeValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);
                cursor.moveToNext();
            }
        }
        if(cursor != null){
            cursor.close();
        }
    }

    private long getNextReminderTime(){
        // Delegates to Utils.getNextDueDate, passing the creation time, stored reminder time and
        // rule loaded in onCreate.
        return Utils.getNextDueDate(SnoozeActionActivity.this, createdAt, reminderTime, rrule);
    }
    private String getNextReminderTimeFormatted(){
        return DateUtils.formatDateTime(SnoozeActionActivity.this, getNextReminderTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }
}
