/*
 * Shows a popup for one due miscellaneous reminder, identified by the integer "count" extra, and
 * lets the user snooze, edit, dismiss or share it, or open its attached photo. onCreate reads the
 * reminder row through the content provider into fields (note, rrule, reminderTime, createdAt,
 * filePath) that the click handlers and the notification builder rely on later. onResume reloads
 * the snooze choices every time the activity resumes, so values changed in TimeValues show up on
 * return. The silenced flag links the popup to its notification: the first user interaction clears
 * the reminder's notification and posts a rebuilt one with dismiss and snooze actions, and the
 * snooze, edit and dismiss handlers also set silenced, so after any of these the rebuild no longer
 * runs. A snooze writes the new time into the row and schedules an alarm, except that a repeating
 * reminder cannot be snoozed past its next due date.
 */
package com.ixlavan.callreminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class MiscReminderPopup extends AppCompatActivity {
    TextView noteText;
    LinearLayout editContainer;
    LinearLayout dismissContainer;
    LinearLayout snoozeContainer;
    ScrollView scrollView;
    CardView cardView;
    LinearLayout noteContainer;
    ImageView photo;
    /**
     * rowId is the row's _id, passed to the editor as a string; filePath is the optional attached
     * image path, and null or empty means there is no photo.
     */
    String rowId, filePath;

    /**
     * Parallel arrays filled by populateSnoozeValues: item i in the snooze list shows
     * snoozeValueLabels[i] and adds snoozeValues[i] seconds to the current time.
     */
    int[] snoozeValues;
    String[] snoozeValueLabels;

    String note;
    /**
     * A null or empty rrule makes the snooze handler treat the reminder as non-repeating;
     * reminderTime is compared against Calendar millis, and createdAt is passed to the
     * next-due-date calculation.
     */
    String rrule;
    long reminderTime;
    long createdAt;

    /**
     * count is the key shared by the database row ("count=?"), the alarm, the notification id and
     * the content PendingIntent request code; it is -1 when the extra is missing.
     */
    int count;
    private final int SNOOZE_LIST = 124;
    private final int DELETE_ITEM = 125;

    MyApplication myApp;

    /**
     * Both dialogs are kept in fields so onStop can dismiss them if they are still showing.
     */
    AlertDialog alertDialog;
    AlertDialog warningDialog;
    /**
     * Starts false; once it is true, onUserInteraction stops rebuilding the notification.
     */
    boolean silenced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        myApp = (MyApplication)getApplication();

        // These window flags are added before the layout is set and let the popup appear over the
        // lock screen and wake the display, but only when the preference is on.
        if (myApp.getBoolean("show_on_lock_screen_popup_windows", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // cardView is only assigned in the themed branch, so it stays null with the plain layout.
        if (myApp.getBoolean("theme_popup_windows", false)) {
            setContentView(R.layout.activity_misc_reminder_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        }
        else {
            setContentView(R.layout.activity_misc_reminder_popup);
        }

        // The window behind the popup is dimmed to 75% so the popup stands out.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        noteText = (TextView) findViewById(R.id.note);
        editContainer = (LinearLayout) findViewById(R.id.editContainer);
        snoozeContainer = (LinearLayout) findViewById(R.id.snoozeContainer);
        dismissContainer = (LinearLayout) findViewById(R.id.dismissContainer);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        photo = (ImageView) findViewById(R.id.photo);

        snoozeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the popup silenced before showing the snooze list, so later interactions
                // leave the notification alone.
                silenced = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Example: a stored value of 600 moves the new snooze time to 10 minutes
                        // from now.
                        final int value = snoozeValues[i];
                        final Calendar now = Calendar.getInstance();
                        now.add(Calendar.SECOND, value);

                        // Snoozes directly when the reminder does not repeat, has no next due date
                        // (result <= 0), or the snooze time does not pass reminderTime. Example:
                        // with reminderTime 9:00 and now 8:55, a 300 s snooze gives 9:00 and is
                        // allowed, but 600 s gives 9:05 and shows the warning. Short-circuiting
                        // means getNextReminderTime only runs when rrule is non-empty.
                        if (rrule == null || rrule.isEmpty() || getNextReminderTime() <= 0 || now.getTimeInMillis() <= reminderTime) {
                            // The snooze is applied on the main thread 150 ms after the list item
                            // is chosen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Schedules the alarm for this reminder's count at the snooze
                                    // time, then clears the current notification.
                                    myApp.setReminderAlarm(now.getTimeInMillis(), count, 3);
                                    Utils.clearNotification(MiscReminderPopup.this, count);

                                    // The row keyed by count gets the snooze time as both
                                    // snooze_time and sort_time and is flagged active and snoozed.
                                    String where = "count=?";
                                    String[] whereArgs = {String.valueOf(count)};
                                    ContentValues values = new ContentValues();
                                    values.put("snooze_time", now.getTimeInMillis());
                                    values.put("sort_time", now.getTimeInMillis());
                                    values.put("active", true);
                                    values.put("is_snoozed", true);
                                    getContentResolver().update(DBProvider.CONTENT_URI, values, where, whereArgs);

                                    finishFancy();
                                }
                            }, 150);
                        }
                        else {
                            // Snoozing past the current due date of a repeating reminder: warn instead
                            String nextDate = getNextReminderTimeFormatted();
                            // This builder shadows the outer snooze-list builder; the warning
                            // dialog only informs the user and does not change the row.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.next_due_date) + " " + nextDate);
                            builder.setMessage(getString(R.string.snooze_warning));
                            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            warningDialog = builder.create();
                            warningDialog.show();
                        }
                    }
                });
                // Opens the editor for type-1 values, the same type populateSnoozeValues filters
                // on, so onResume shows the edited list.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(MiscReminderPopup.this, TimeValues.class);
                        intent.putExtra("value_type", 1);
                        startActivity(intent);
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // Editing is limited to pro users; free users get a dialog that can open the premium tour
        // and leaves the popup open.
        editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silenced = true;
                if (myApp.isPro()) {
                    Intent intent = new Intent(MiscReminderPopup.this, EditMiscReminder.class);
                    intent.putExtra("row_id", rowId);
                    startActivity(intent);
                    // The notification is cleared before finishing, so the reminder no longer
                    // shows there while it is being edited.
                    Utils.clearNotification(MiscReminderPopup.this, count);
                    finishFancy();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(MiscReminderPopup.this, PremiumTour.class);
                            startActivity(intent);
                        }
                    });
                    builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        //Neutral
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Do nothing
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // Dismissing only clears the notification and closes the popup; the reminder row is not
        // updated here.
        dismissContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silenced = true;
                Utils.clearNotification(MiscReminderPopup.this, count);
                finishFancy();
            }
        });

        // Tapping the note opens a share grid, but only when the note has text.
        noteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteText.getText().toString() != null && !noteText.getText().toString().isEmpty()) {
                    BottomSheet.Builder shareSheet = getShareActions(noteText.getText().toString(), filePath)
                            .title(getString(R.string.share))
                            .limit(R.integer.no_limit);
                    shareSheet.build().show();
                }
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filePath != null && !filePath.isEmpty()) {

                    File f = new File(filePath);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(f), "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    startActivity(intent);
                }
            }
        });

        // Loads the row for this count; if no row matches, the fields keep their defaults (null
        // strings, zero times) and the note view is left as the layout defines it.
        count = getIntent().getIntExtra("count", -1);
        String[] projection = {"_id", "contact_id", "contact_name",
                "contact_number", "photo_uri", "repeat_text", "rrule",
                "created_at", "note", "reminder_time", "file_path"};
        String selection = "count=?";
        String[] args = {String.valueOf(count)};
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, args, null);

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            note = cursor.getString(cursor.getColumnIndex("note"));
            rowId = cursor.getString(cursor.getColumnIndex("_id"));
            reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
            noteText.setText(note);
            rrule = cursor.getString(cursor.getColumnIndex("rrule"));
            createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
            filePath = cursor.getString(cursor.getColumnIndex("file_path"));
        }
        cursor.close();

        // The photo view is shown only after Picasso loads the file successfully and hidden if
        // loading fails.
        if (filePath != null && !filePath.isEmpty()) {
            Picasso.with(this)
                    .load(Uri.fromFile(new File(filePath)))
                    .into(photo, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            photo.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            photo.setVisibility(View.GONE);
                            Log.i("ixlavan", "Picasso Error Loading Thumbnail Small - " + filePath);
                        }
                    });

        }
        else {
            photo.setVisibility(View.GONE);
        }
    }
    /**
     * Formats the next due date with abbreviated date and time for the snooze warning title.
     */
    private String getNextReminderTimeFormatted() {
        long time = getNextReminderTime();
        return DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Delegates to Utils.getNextDueDate; the snooze handler treats a result <= 0 as there being no
     * next due date.
     */
    private long getNextReminderTime() {
        return Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
    }

    /**
     * The transition is applied after finish() so the popup slides down on exit instead of using
     * the default animation.
     */
    private void finishFancy() {
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Reads the type-1 time values, sorted ascending by time_value so the shortest snooze comes
     * first, and builds a label for each through Utils.timeConversion.
     */
    private void populateSnoozeValues() {
        String[] projection = {"time_value", "time_value_type"};
        String selection = "time_value_type=?";
        String[] args = {String.valueOf(1)};
        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");

        // With no rows the arrays are not replaced, so they keep their earlier contents, or stay
        // null before the first successful load.
        if (cursor.moveToFirst()) {
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];

            // moveToFirst has already placed the cursor on row 0, so each pass reads the current
            // row and then advances.
            for (int x = 0; x < cursor.getCount(); x++){
                snoozeValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, not just the first, so returning from TimeValues refreshes the
        // choices.
        populateSnoozeValues();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Both stored dialogs are closed when the activity stops, so they are not still showing
        // when it returns.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Back closes the popup with the slide-down animation; the key event still goes on to
            // the superclass afterwards.
            case KeyEvent.KEYCODE_BACK: {
                finishFancy();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Toast.makeText(this, "New intent..............", Toast.LENGTH_LONG).show();
        super.onNewIntent(intent);
    }

    @Override
    public void onUserInteraction() {
        // On first interaction, replace the alert notification with a quiet one
        if (!silenced) {
            // Type 1 is the value sent to NotificationActionButtonReciever for the dismiss action.
            int dismiss = 1;
            Utils.clearNotification(this, count);
            // Tapping the notification reopens this popup for the same count in a cleared task.
            Intent resultIntent = new Intent(this, MiscReminderPopup.class);
            resultIntent.putExtra("count", count);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using count as the request code gives each reminder its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras with the current ones.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
            dismissIntent.putExtra("count", count);
            dismissIntent.putExtra("type", dismiss);
            // The dismiss and snooze action PendingIntents take their request codes from
            // myApp.getActionCount().
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
            snoozeIntent.putExtra("count", count);
            snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setWhen(0) supplies a fixed timestamp instead of the current time; the note is the
            // body text, and dismiss and snooze are added as actions.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_misc)
                            .setContentTitle(getString(R.string.misc_reminder))
                            .setContentText(note)
                            .setWhen(0)
                            .setContentIntent(resultPendingIntent)
                            .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                            .addAction(0, getString(R.string.snooze), snoozePendingIntent);

            // If the attached file exists it is shown as a big picture with a hint to tap; a
            // missing file or no path falls back to the expanded note text.
            if (filePath != null && !filePath.isEmpty()) {
                File image = new File(filePath);
                if (image.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                    mBuilder.setSubText(getString(R.string.tap_here_for_more_details));
                }
                else
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
            }
            else
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));

            // The notification is ongoing unless the persistent_notification preference is turned
            // off; the default is on.
            if (myApp.getBoolean("persistent_notification", true))
                mBuilder.setOngoing(true);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with id count puts the rebuilt notification in place of the one cleared
            // above.
            mNotifyMgr.notify(count, mBuilder.build());
            // Set only after posting, so this rebuild happens at most once per popup.
            silenced = true;
        }
        super.onUserInteraction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_misc_reminder_popup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private BottomSheet.Builder getShareActions(String text, String filePath) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        if (filePath != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            shareIntent.setType("image/*");
        }
        BottomSheet.Builder builder = new BottomSheet.Builder(this).grid();
        final PackageManager pm = this.getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i< list.size(); i++)
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));

        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // which is the sheet id, which is the list index, so it selects the chosen
                // ResolveInfo directly.
                ActivityInfo ai = list.get(which).activityInfo;
                ComponentName name = new ComponentName(ai.applicationInfo.packageName, ai.name);
                // The intent is cloned and aimed at the chosen component explicitly, so no system
                // chooser appears, and it starts in a new task.
                Intent newIntent = (Intent)shareIntent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.setComponent(name);
                startActivity(newIntent);
                // After sharing, the notification is cleared and the popup closes with plain
                // finish(), without the slide-down transition.
                Utils.clearNotification(MiscReminderPopup.this, count);
                finish();
            }
        });

        // Caps how many grid rows the sheet shows at first.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;
    }

}
