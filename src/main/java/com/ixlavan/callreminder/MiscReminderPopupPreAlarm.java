/*
 * Shows a dimmed pop-up, optionally over the lock screen, for one miscellaneous reminder picked by
 * the "count" intent extra, and loads that reminder's note, due time, recurrence rule and image
 * from DBProvider. From the pop-up the user can snooze the reminder, edit it (pro only) or dismiss
 * it, share the note through a bottom sheet, or open the image in a viewer. Snoozing schedules a
 * new alarm through MyApplication and writes the new time back to the reminder row. The snooze
 * choices are reloaded from the time-values table on every onResume. The first user interaction on
 * a pop-up that is not yet silenced posts a notification that can reopen it; count serves as the
 * row selector, the notification id and the PendingIntent request code.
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
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * State is read once in onCreate from the reminder row and then used by the click handlers and
 * onUserInteraction; onResume reloads only the snooze choices, so later changes to the row are not
 * picked up while the pop-up is open.
 */
public class MiscReminderPopupPreAlarm extends AppCompatActivity {

    ImageView photo;
    MyApplication myApp;
    LinearLayout snoozeContainer, editContainer, dismissContainer, noteContainer;
    TextView noteText, dueDate;
    /**
     * Defaults to -1 when the launching intent has no "count" extra, and that value is then used
     * in the query, in the row update and as the notification id.
     */
    int count;
    /**
     * These stay null when no row matches count; a null or empty rrule makes the snooze path skip
     * the recurrence warning.
     */
    String rowId, filePath, note, rrule;
    /**
     * Both are epoch milliseconds; with rrule they are the inputs to Utils.getNextDueDate.
     */
    long reminderTime, createdAt;
    private final int SNOOZE_LIST = 124, DELETE_ITEM = 125;
    AlertDialog alertDialog, warningDialog;
    CardView cardView;
    ScrollView scrollView;
    // Snooze durations in seconds
    int[] snoozeValues;
    String[] snoozeValueLabels;
    /**
     * Once true it is never reset, so onUserInteraction posts its notification at most once per
     * pop-up instance.
     */
    boolean silenced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-in entry animation pairs with the slide-out exit in finishFancy.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        myApp = (MyApplication) getApplication();

        // The screen-on and show-when-locked flags are added only if the preference is on, and it
        // defaults to off.
        if (myApp.getBoolean("show_on_lock_screen_popup_windows", false))
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_misc_reminder_popup_pre_alarm);
        // Darkens the content behind the pop-up to 75 percent; the amount only applies because
        // FLAG_DIM_BEHIND is added on the next line.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        noteText = (TextView) findViewById(R.id.note);
        editContainer = (LinearLayout) findViewById(R.id.editContainer);
        snoozeContainer = (LinearLayout) findViewById(R.id.snoozeContainer);
        dismissContainer = (LinearLayout) findViewById(R.id.dismissContainer);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        photo = (ImageView) findViewById(R.id.photo);
        dueDate = (TextView) findViewById(R.id.dueDate);

        snoozeContainer.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Marks the pop-up as handled so that later touches
                                                   // do not post the reminder notification again.
                                                   silenced = true;
                                                   AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopupPreAlarm.this, R.style.AppCompatAlertDialogStyle);
                                                   builder.setTitle(getString(R.string.snooze));
                                                   builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialogInterface, int i) {

                                                           // The chosen value is in seconds and is added to the
                                                           // current time, e.g. 900 gives a snooze time fifteen
                                                           // minutes from now.
                                                           int value = snoozeValues[i];
                                                           final Calendar now = Calendar.getInstance();
                                                           now.add(Calendar.SECOND, value);
                                                           // A repeating reminder that has a next occurrence
                                                           // may not be snoozed past its own due time: with
                                                           // reminderTime at 10:00, a 15-minute snooze chosen
                                                           // at 9:50 gives 10:05, so the warning with the next
                                                           // due date is shown and nothing is saved or
                                                           // scheduled.
                                                           if (rrule != null && !rrule.isEmpty() && getNextReminderTime() > 0 && now.getTimeInMillis() > reminderTime) {
                                                               String nextDate = getNextReminderTimeFormatted();
                                                               AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopupPreAlarm.this, R.style.AppCompatAlertDialogStyle);
                                                               builder.setTitle(getString(R.string.next_due_date) + " " + nextDate);
                                                               builder.setMessage(getString(R.string.snooze_warning));
                                                               builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialogInterface, int i) {

                                                                   }
                                                               });
                                                               warningDialog = builder.create();
                                                               warningDialog.show();
                                                           } else {
                                                               // After a 150 ms delay this schedules the alarm,
                                                               // clears the notification, saves the snooze time as
                                                               // both snooze_time and sort_time, marks the row
                                                               // active and snoozed, and then closes the pop-up.
                                                               new Handler().postDelayed(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       myApp.setReminderAlarm(now.getTimeInMillis(), count, 3);
                                                                       Utils.clearNotification(MiscReminderPopupPreAlarm.this, count);
                                                                       String selection = "count=?";
                                                                       String[] arg = {String.valueOf(count)};
                                                                       ContentValues remindersData = new ContentValues();
                                                                       remindersData.put("snooze_time", now.getTimeInMillis());
                                                                       remindersData.put("sort_time", now.getTimeInMillis());
                                                                       remindersData.put("active", true);
                                                                       remindersData.put("is_snoozed", true);
                                                                       // The row is found by count, not by rowId, which is
                                                                       // the same key the query in onCreate uses.
                                                                       getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);
                                                                       finishFancy();
                                                                   }
                                                               }, 150);

                                                           }
                                                       }
                                                   });
                                                   // Opens the TimeValues editor with value_type 1, the
                                                   // same type that populateSnoozeValues reads, so the
                                                   // list is fresh when this activity resumes.
                                                   builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialogInterface, int i) {
                                                           Intent intent = new Intent(MiscReminderPopupPreAlarm.this, TimeValues.class);
                                                           intent.putExtra("value_type", 1);
                                                           startActivity(intent);
                                                       }
                                                   });
                                                   alertDialog = builder.create();
                                                   alertDialog.show();
                                               }
                                           }
        );
        editContainer.

                setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           silenced = true;
                                           // Non-pro users get a dialog that offers the premium
                                           // tour instead of the editor, and the pop-up stays
                                           // open.
                                           if (myApp.isPro()) {
                                               Intent intent = new Intent(MiscReminderPopupPreAlarm.this, EditMiscReminder.class);
                                               intent.putExtra("row_id", rowId);
                                               startActivity(intent);
                                               // The notification is cleared because the editor now
                                               // handles the reminder and the pop-up is closed.
                                               Utils.clearNotification(MiscReminderPopupPreAlarm.this, count);
                                               finishFancy();
                                           } else {
                                               AlertDialog.Builder builder = new AlertDialog.Builder(MiscReminderPopupPreAlarm.this, R.style.AppCompatAlertDialogStyle);
                                               builder.setTitle(getString(R.string.premium_feature));
                                               builder.setMessage(getString(R.string.free_version_edit_reminder));
                                               builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialogInterface, int i) {
                                                       Intent intent = new Intent(MiscReminderPopupPreAlarm.this, PremiumTour.class);
                                                       startActivity(intent);
                                                   }
                                               });
                                               builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialogInterface, int i) {

                                                   }
                                               });
                                               alertDialog = builder.create();
                                               alertDialog.show();
                                           }
                                       }
                                   }
        );
        dismissContainer.

                setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           silenced = true;
                                           // Dismissing only clears the notification and closes
                                           // the pop-up; it writes nothing to the reminder row.
                                           Utils.clearNotification(MiscReminderPopupPreAlarm.this, count);
                                           finishFancy();
                                       }
                                   }
        );
        noteContainer.

                setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Sharing happens only for a non-empty note, and
                                           // filePath is passed so an attached image goes along
                                           // with the text.
                                           if (noteText.getText().toString() != null && !noteText.getText().toString().isEmpty())
                                               getShareActions(noteText.getText().toString(), filePath).title(getString(R.string.
                                                       share)).limit(R.integer.no_limit).build().show();
                                       }
                                   }
        );

        photo.

                setOnClickListener(new View.OnClickListener() {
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
                                   }
        );

        // The listeners above read count only when clicked, so it is safe that count is assigned
        // after they are registered.
        count = getIntent().

                getIntExtra("count", -1);

        String[] projection = {"_id", "contact_id", "contact_name", "contact_number", "photo_uri", "repeat_text", "rrule", "created_at", "note", "reminder_time", "file_path"};
        String selection = "count=?";
        String[] arg = {String.valueOf(count)};
        Cursor remindersCursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);
        // Only the first matching row is read; if none matches, the fields keep their defaults and
        // the note and due-date views are left unset.
        if (remindersCursor.moveToFirst()) {
            note = remindersCursor.getString(remindersCursor.getColumnIndex("note"));
            rowId = remindersCursor.getString(remindersCursor.getColumnIndex("_id"));
            reminderTime = remindersCursor.getLong(remindersCursor.getColumnIndex("reminder_time"));
            noteText.setText(note);
            rrule = remindersCursor.getString(remindersCursor.getColumnIndex("rrule"));
            createdAt = remindersCursor.getLong(remindersCursor.getColumnIndex("created_at"));
            filePath =

                    remindersCursor.getString(remindersCursor.getColumnIndex("file_path"));

            // Times within a week are shown relative to now at minute resolution, e.g. "in 20
            // minutes"; later times are shown as a date.
            dueDate.setText(getString(R.string.due) + " " + DateUtils.getRelativeDateTimeString(this, reminderTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        }
        // The cursor is closed right after its values have been copied into the fields.
        remindersCursor.close();

        // The image view is made visible only when Picasso loads the file successfully, and it is
        // hidden on error or when there is no path.
        if (filePath != null &&
                !filePath.isEmpty())

            Picasso.with(this).load(Uri.fromFile(new

                    File(filePath))).

                    into(photo, new com.squareup.picasso.Callback() {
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

        else photo.setVisibility(View.GONE);
    }

    private String getNextReminderTimeFormatted() {
        // Formats the next occurrence with abbreviated date and time, for the title of the snooze
        // warning.
        return DateUtils.formatDateTime(this, getNextReminderTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    private long getNextReminderTime() {
        // Utils.getNextDueDate works from the creation time, the current due time and the rule;
        // the snooze check treats a result of 0 or less as having no next occurrence.
        return Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
    }

    private void finishFancy() {
        // The exit animation is set after finish() so that the pop-up slides down while the
        // activity behind it stays in place.
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Reads the type-1 time values, sorted by time_value ascending, into parallel arrays of
     * seconds and labels formatted by Utils.timeConversion; the snooze dialog indexes both with
     * the tapped position.
     */
    private void populateSnoozeValues() {
        String[] projection = {"time_value", "time_value_type"};
        String selection = "time_value_type=?";
        String[] args = {String.valueOf(1)};
        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");
        // When no rows match, both arrays keep their previous contents.
        if (cursor.moveToFirst()) {
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];
            // The cursor is moved forward once per index, so position x in the arrays matches row
            // x of the sorted result.
            for (int x = 0; x < cursor.getCount(); x++) {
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
        // The values are reloaded on every resume, so edits made in TimeValues show up the next
        // time the snooze dialog is opened.
        populateSnoozeValues();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Any snooze, premium or warning dialog still showing is dismissed when the activity
        // stops.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the pop-up with the slide-out animation before the key is passed on
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Toast.makeText(this, "New intent..............", Toast.LENGTH_LONG).show();
        super.onNewIntent(intent);
    }

    /**
     * On the first interaction while not silenced, this clears any notification with id count and
     * posts a new one whose tap reopens this pop-up for the same reminder, then sets silenced.
     */
    @Override
    public void onUserInteraction() {
        if (!silenced) {
            Utils.clearNotification(MiscReminderPopupPreAlarm.this, count);
            Intent resultIntent = new Intent(this, MiscReminderPopupPreAlarm.class);
            // Because clicking the notification opens a new ("special") activity, there's
            // no need to create an artificial back stack.
            resultIntent.putExtra("count", count);
            // These flags make a tap on the notification start the pop-up in a new task, clearing
            // any existing one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using count as the request code keeps one PendingIntent per reminder, and
            // FLAG_UPDATE_CURRENT refreshes its extras when it is created again.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            count,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_misc)
                            .setContentTitle(getString(R.string.pre_alarm) + " " + getString(R.string.misc_reminder))
                            .setContentText(note)
                            .setWhen(0)
                            .setContentIntent(resultPendingIntent);

            // An existing image file gives a big-picture notification with a "tap for details"
            // subtext; a missing path or file falls back to expanded note text.
            if (filePath != null && !filePath.isEmpty()) {
                File image = new File(filePath);

                if (image.exists()) {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // The whole file is decoded at full size with default options.
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                    mBuilder.setSubText(getString(R.string.tap_here_for_more_details));
                } else
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
            } else
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));

            // The persistent_notification preference defaults to true, which makes the
            // notification ongoing.
            if (myApp.getBoolean("persistent_notification", true))
                mBuilder.setOngoing(true);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with id count replaces any notification already shown for this reminder.
            mNotifyMgr.notify(count, mBuilder.build());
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an ACTION_SEND intent for the note and optional image, lists every activity that can
     * handle it as a grid bottom sheet, and sends the intent straight to the chosen activity, then
     * clears the notification and finishes the activity.
     */
    private BottomSheet.Builder getShareActions(final String text, final String filePath) {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (filePath != null && !filePath.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            shareIntent.setType("image/*");
        }
        BottomSheet.Builder builder = new BottomSheet.Builder(this).grid();
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            // Each sheet item's id is its index in list, so the listener's which value picks the
            // same ResolveInfo.
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                final ActivityInfo activityInfo = list.get(which).activityInfo;
                final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // The shared intent is cloned so that setting a component on the copy leaves the
                // base intent unchanged for other selections.
                final Intent newIntent = (Intent) shareIntent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                startActivity(newIntent);
                Utils.clearNotification(MiscReminderPopupPreAlarm.this, count);

                finish();

            }
        });
        // Limits the sheet to its initial grid row count before it is returned to the caller,
        // which sets the title and builds it.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;
    }

}
