/*
 * Shows a full-screen popup for one email reminder, picked by the "count" extra of the launching
 * intent, and lets the user send, snooze, dismiss, edit or share it. onCreate reads the reminder
 * row from DBProvider into fields, fills the views and wires the buttons. Those listeners and
 * onUserInteraction all read the same fields, so those fields must be filled before any click.
 * onResume loads the snooze choices that the snooze dialog lists. The silenced flag links the two
 * exit paths: the first interaction that has not set it moves the reminder into a status bar
 * notification with action buttons, and every button sets it so this happens only once.
 */
package com.ixlavan.callreminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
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
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds one reminder's data, loaded once in onCreate, plus the views and dialogs that use it.
 */
public class EmailReminderPopup extends AppCompatActivity {

    String name;
    String emailAddress;
    String repeat;
    String note;
    String rrule;
    String uri;
    String rowId;
    long reminderTime;
    long createdAt;
    String contactId;
    Uri contactUri;
    /**
     * Reminder key from the intent, or -1 when the extra is missing. It is used as the database
     * selection value, the notification id and the content PendingIntent request code.
     */
    int count;
    /**
     * Snooze lengths in seconds, index-aligned with snoozeValueLabels. Both are filled by
     * populateSnoozeValues and stay null until a query returns rows.
     */
    int[] snoozeValues;
    String[] snoozeValueLabels;
    /**
     * Set to true by every button handler and by onUserInteraction itself, so the status bar
     * notification is posted at most once per popup.
     */
    boolean silenced = false;
    /**
     * Kept in a field so onStop can dismiss it if it is still showing. It is reused for both the
     * snooze dialog and the premium dialog.
     */
    AlertDialog alertDialog;
    AlertDialog warningDialog;

    ArrayList<String> emailTypes;
    /**
     * Entries take the form "address\nTYPE". It stays null when the contact has no email rows or
     * the contact id is missing.
     */
    CharSequence[] emails;

    ImageView contactPhoto;
    TextView nameText;
    TextView numberText;
    TextView noteText;
    TextView nextDueDate;
    ImageView sendIcon;
    ImageView dismissIcon;
    ImageView snoozeIcon;
    ImageView editIcon;
    ScrollView scrollView;
    MyApplication myApp;

    RelativeLayout container;
    CardView cardView;
    LinearLayout nameContainer;
    LinearLayout noteContainer;
    LinearLayout dueDateContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide in from the bottom while the old screen stays put; finishFancy plays the mirror
        // animation on exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

        myApp = (MyApplication) getApplication();

        // Add flags to turn on screen and show on lock screen
        if (myApp.getBoolean("show_on_lock_screen_popup_windows", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Look for popup window themes
        if (myApp.getBoolean("theme_popup_windows", false)) {
            // Only the themed layout contains card_view, so cardView stays null when theming is
            // off.
            setContentView(R.layout.email_reminder_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        }
        else
            setContentView(R.layout.email_reminder_popup);

        // The dim amount is set before FLAG_DIM_BEHIND is added, so the content behind the popup
        // is darkened by three quarters.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Add flag to dim background

        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        noteText = (TextView) findViewById(R.id.note);
        nextDueDate = (TextView) findViewById(R.id.nextDue);
        contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
        sendIcon = (ImageView) findViewById(R.id.sendIcon);
        dismissIcon = (ImageView) findViewById(R.id.dismissIcon);
        snoozeIcon = (ImageView) findViewById(R.id.snoozeIcon);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        nameContainer = (LinearLayout) findViewById(R.id.nameContainer);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        dueDateContainer = (LinearLayout) findViewById(R.id.dueDateContainer);

        // Get the count variable passed with the intent
        count = getIntent().getIntExtra("count", -1);

        // Query the data required to display the popup dialog
        String[] projection = {"_id", "contact_id", "contact_name",
                "contact_number", "photo_uri", "repeat_text",
                "note", "reminder_time", "rrule",
                "created_at"};
        // Matches reminders by their count column. Only the first matching row is read below.
        String selection = "count=?";
        String[] arg = {String.valueOf(count)};
        // If no row matches, every data field stays null or zero and the views keep their layout
        // contents.
        Cursor remindersCursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);

        // If data was found for the specified reminder, fill the UI
        if (remindersCursor.moveToFirst()) {

            name = remindersCursor.getString(remindersCursor.getColumnIndex("contact_name"));
            // For email reminders the contact_number column holds the email address.
            emailAddress = remindersCursor.getString(remindersCursor.getColumnIndex("contact_number"));
            repeat = remindersCursor.getString(remindersCursor.getColumnIndex("repeat_text"));
            note = remindersCursor.getString(remindersCursor.getColumnIndex("note"));
            uri = remindersCursor.getString(remindersCursor.getColumnIndex("photo_uri"));
            rowId = remindersCursor.getString(remindersCursor.getColumnIndex("_id"));
            reminderTime = remindersCursor.getLong(remindersCursor.getColumnIndex("reminder_time"));
            rrule = remindersCursor.getString(remindersCursor.getColumnIndex("rrule"));
            createdAt = remindersCursor.getLong(remindersCursor.getColumnIndex("created_at"));
            // contact_id may be null for a reminder not tied to a contact. The photo, QuickContact
            // and email lookups all test for this.
            contactId = remindersCursor.getString(remindersCursor.getColumnIndex("contact_id"));

            // If a image uri was found
            if (uri != null && !uri.isEmpty()) {
                // Used only as the QuickContact target. It stays null when photo_uri is null or
                // empty.
                contactUri = Uri.parse(uri);
            }

            // Get the contact photo
            Bitmap photo = getContactPhoto(contactId, true);

            // If a contact photo was found
            if (photo != null) {
                // Uses the high-resolution photo, since getContactPhoto is called with getLarge
                // true here.
                contactPhoto.setImageBitmap(photo);
            }
            // If contact photo could not be found, set a place holder photo
            else {
                // Covers both a null contact id and a contact with no photo or an unreadable one.
                contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
            }

            // Hide the note if there is none
            if (note == null || note.isEmpty())
                noteContainer.setVisibility(View.GONE);

            // Set all relevant data
            nameText.setText(name);
            // The address line reuses the number view of the shared popup layout.
            numberText.setText(emailAddress);
            noteText.setText(note);

            // Set the next due date for recurring reminders
            if (rrule == null || rrule.isEmpty() || getNextReminderTime() <= System.currentTimeMillis())
                dueDateContainer.setVisibility(View.GONE);
            else {
                // The next due date is shown only for recurring reminders whose next occurrence is
                // still in the future. Example: an rrule whose next time comes out tomorrow at
                // 9:00 shows that date, while a next time of zero or a past time hides the row.
                nextDueDate.setText(getNextReminderTimeFormatted());
                dueDateContainer.setVisibility(View.VISIBLE);
            }

            // Get the emails for this contact
            if (contactId != null)
                emails = getEmails(contactId);
        }
        // Closed on both paths, whether or not a row was found.
        remindersCursor.close();


        /** On click listeners */
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the reminder handled so onUserInteraction posts nothing further. The
                // notification for count is cleared before the mail app opens.
                silenced = true;
                Utils.clearNotification(EmailReminderPopup.this, count);

                Intent emailIntent = Utils.getEmailIntent(EmailReminderPopup.this, emailAddress);
                // The reminder note becomes the prefilled body of the email.
                emailIntent.putExtra(Intent.EXTRA_TEXT, note);

                startActivity(emailIntent);
                // A plain finish, so the slide-out animation of finishFancy is not used here.
                finish();
            }
        });

        // Snooze/repeat button
        snoozeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog opens, so touches inside the snooze dialog do not post the
                // status bar notification.
                silenced = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(EmailReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                // Lists the labels loaded in onResume. Tapping a label picks the value at the same
                // index.
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The value is added as seconds to the current time. Example: a value of
                        // 600 snoozes to ten minutes from now.
                        final int value = snoozeValues[which];
                        final Calendar now = Calendar.getInstance();
                        now.add(Calendar.SECOND, value);

                        // Snoozes directly when the reminder does not repeat, when no next due
                        // time exists (zero or less), or when the snoozed time does not pass
                        // reminderTime. Example: with reminderTime at 9:00 and a recurring rule,
                        // snoozing at 8:50 for 900 seconds gives 9:05, which is past 9:00, so the
                        // warning branch runs instead.
                        if (rrule == null || rrule.isEmpty() || getNextReminderTime() <= 0 || now.getTimeInMillis() <= reminderTime) {
                            // The Handler is built on the UI thread, so the snooze work runs on
                            // that thread 150 ms after the list tap.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Set the new time.
                                    myApp.setReminderAlarm(now.getTimeInMillis(), count, 4);

                                    // Clear the notification
                                    Utils.clearNotification(EmailReminderPopup.this, count);

                                    // Update the database
                                    String selection = "count=?";
                                    // Updates every row whose count matches, the same selection
                                    // used when loading.
                                    String[] arg = {String.valueOf(count)};
                                    ContentValues remindersData = new ContentValues();
                                    // snooze_time and sort_time both get the new time. The
                                    // reminder is also flagged active and snoozed.
                                    remindersData.put("snooze_time", now.getTimeInMillis());
                                    remindersData.put("sort_time", now.getTimeInMillis());
                                    remindersData.put("active", true);
                                    remindersData.put("is_snoozed", true);
                                    getContentResolver().update(DBProvider.CONTENT_URI, remindersData, selection, arg);

                                    // Closing the popup is the last step, after the alarm is set,
                                    // the notification is cleared and the database is updated.
                                    finishFancy();
                                }
                            }, 150);
                        }

                        // If the snoozed time would pass the current reminder time of a recurring reminder, warn instead
                        else {

                            // This local string hides the nextDueDate view field inside this
                            // branch.
                            final String nextDueDate = getNextReminderTimeFormatted();

                            AlertDialog.Builder builder = new AlertDialog.Builder(EmailReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.next_due_date) + " " + nextDueDate);
                            builder.setMessage(getString(R.string.snooze_warning));
                            // The button does nothing beyond the dismissal that AlertDialog
                            // buttons already perform, so the user stays on the popup.
                            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            // Kept in a field so onStop can dismiss it.
                            warningDialog = builder.create();
                            warningDialog.show();
                        }
                    }
                });

                // Opens TimeValues with value_type 1, the same type that populateSnoozeValues
                // queries. onResume therefore reloads any edited values when the user returns.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(EmailReminderPopup.this, TimeValues.class);
                        intent.putExtra("value_type", 1);
                        startActivity(intent);
                    }
                });


                // Also stored in alertDialog, so onStop dismisses whichever of the two dialogs was
                // created last.
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // Shows the contact card anchored on the photo, using contactUri built from the stored
        // photo_uri. Without a contact id a toast is shown instead.
        contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactId != null)
                    ContactsContract.QuickContact.showQuickContact(EmailReminderPopup.this, contactPhoto, contactUri,
                            ContactsContract.QuickContact.MODE_SMALL, null);
                else
                    Toast.makeText(EmailReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        // Behaves the same as the photo click, and also anchors the card on the photo view.
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactId != null)
                    ContactsContract.QuickContact.showQuickContact(EmailReminderPopup.this, contactPhoto, contactUri,
                            ContactsContract.QuickContact.MODE_SMALL, null);
                else
                    Toast.makeText(EmailReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        // Clears the notification and closes the popup without changing the database row.
        dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                silenced = true;
                Utils.clearNotification(EmailReminderPopup.this, count);
                finishFancy();
            }
        });

        // Editing is limited to the pro version. Free users get an explanatory dialog and the
        // popup stays open.
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                silenced = true;

                if (myApp.isPro()) {
                    Utils.clearNotification(EmailReminderPopup.this, count);

                    Intent edit = new Intent(EmailReminderPopup.this, EditEmailReminder.class);
                    // row_id is the reminder's _id read in onCreate, passed as a string.
                    edit.putExtra("row_id", rowId);
                    startActivity(edit);

                    finishFancy();
                }
                else {

                    // Show a dialog telling the user the feature is premium
                    AlertDialog.Builder builder = new AlertDialog.Builder(EmailReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                    // The dialog offers two buttons: "more info" opens the premium tour, and
                    // "close" only dismisses.
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(EmailReminderPopup.this, PremiumTour.class));
                        }
                    });
                    builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Replaces any earlier dialog reference, so onStop handles this one.
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // Set the noteContainer click listener
        noteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing runs only when the note view has text. When the note is empty its
                // container is hidden, so this click normally cannot happen.
                if (noteText.getText().toString() != null && !noteText.getText().toString().isEmpty()) {

                    // Launch the share dialog
                    getShareActions(noteText.getText().toString(), null)
                            .title(getString(R.string.share_note_text))
                            .limit(R.integer.no_limit)
                            .build().show();
                }
            }
        });
    }

    /**
     * Gets the next reminder date/time based on the recurrence rule and the current settings for this object
     * Returns the date and time formatted for display
     */
    private String getNextReminderTimeFormatted() {

        // Format the time to local time and return it
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        // Formats the next due time in local time with an abbreviated date and time.
        return DateUtils.formatDateTime(this, getNextReminderTime(), flags);
    }

    /**
     * Get the next reminder time from the Utils class
     */
    private long getNextReminderTime() {
        // Delegates to Utils.getNextDueDate with the creation time, reminder time and rule.
        // Callers treat a result of zero or less as "no next occurrence".
        return Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
    }

    /**
     * Finishes the activity with a slide-down transition
     */
    private void finishFancy() {
        // The exit animation is overridden right after finish so that the slide-down applies to
        // this close.
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Populate the available snooze values
     */
    private void populateSnoozeValues() {
        // Reads time values of type 1, sorted ascending by value, so the snooze list runs from
        // shortest to longest.
        String[] projection = {"time_value", "time_value_type"};
        String selection = "time_value_type=?";
        String[] args = {String.valueOf(1)};
        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args,
                "time_value");

        // With no rows the arrays are left as they were, which is null on the first call.
        if (cursor.moveToFirst()) {
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];

            // The loop walks the rows in step with the index and moves the cursor after each read.
            for (int x = 0; x < cursor.getCount(); x++) {
                snoozeValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
                // Each label is built from the value in seconds by Utils.timeConversion.
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);
                cursor.moveToNext();
            }
        }

        // The cursor is already dereferenced above, so this check only guards the close call.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume, so changes made in TimeValues show up when the user comes
        // back. This runs before super.onResume.
        populateSnoozeValues();

        super.onResume();
    }

    @Override
    protected void onStop() {

        // Dismiss any open dialogs to prevent window leaks
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();

        // Closing both dialogs before the activity stops avoids leaking their windows.
        if (warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();

        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called here, so count and the displayed data stay as loaded in
        // onCreate.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key slides the popup out. super.onKeyDown still receives the key afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sms_reminder_popup, menu);
        return true;
    }

    /**
     * Gets the emails for a specific contact
     */
    public CharSequence[] getEmails(String contactId) {

        // The list is replaced with a fresh empty list on every call.
        emailTypes = new ArrayList<>();
        // Returned as null when the contact has no email rows or when the query throws.
        CharSequence[] emails = null;

        try {
            // A null projection returns all columns. Rows are filtered to the given contact id.
            Cursor emailCur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);


            if (emailCur.moveToFirst()) {
                emails = new String[emailCur.getCount()];

                for (int x = 0; x < emailCur.getCount(); x++) {
                    emails[x] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) + "\n" +
                            getEmailType(emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            emailCur.close();
        }
        catch (Exception e) {
            // Any failure is only logged. If it happens mid-loop, the array is returned with the
            // remaining entries null.
            e.printStackTrace();
        }

        return emails;
    }

    /**
     * Gets the String representation of common type id's
     */
    private String getEmailType(int type) {

        // Maps the four common email types to strings. Any other type, such as a custom one, falls
        // back to the "other" label.
        switch (type) {

            case ContactsContract.CommonDataKinds.Email.TYPE_HOME: return getString(R.string.home);

            case ContactsContract.CommonDataKinds.Email.TYPE_WORK: return getString(R.string.work);

            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER: return getString(R.string.other);

            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE: return getString(R.string.mobile);

            default: return getString(R.string.other);
        }
    }

    @Override
    public void onUserInteraction() {

        // On the first interaction that doesn't silence the popup, move this reminder to a status bar
        // notification with action buttons so the user can return to it later.
        if (!silenced) {

            // Type codes read by NotificationActionButtonReciever to tell a dismiss tap from a
            // send-email tap.
            final int typeDismiss = 1;
            final int typeSendEmail = 2;

            // Clear the existing notification for this reminder
            Utils.clearNotification(this, count);

            // Tapping the notification body reopens this popup for the same reminder in a fresh
            // task.
            Intent resultIntent = new Intent(this, EmailReminderPopup.class);
            resultIntent.putExtra("count", count);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code is count. PendingIntents that differ only in extras are treated as
            // the same, so FLAG_UPDATE_CURRENT would otherwise overwrite another reminder's
            // intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
            dismissIntent.putExtra("count", count);
            dismissIntent.putExtra("type", typeDismiss);
            // Each action button gets its own request code from myApp.getActionCount(), because
            // these intents share a target and differ only in extras.
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Carries the note, address and count in extras so the receiver has what it needs to
            // send the email.
            Intent emailIntent = new Intent(this, NotificationActionButtonReciever.class);
            emailIntent.putExtra("note", note);
            emailIntent.putExtra("count", count);
            emailIntent.putExtra("type", typeSendEmail);
            emailIntent.putExtra("email_address", emailAddress);
            PendingIntent emailPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(), emailIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Snooze opens SnoozeActionActivity for this count rather than going through the
            // broadcast receiver.
            Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
            snoozeIntent.putExtra("count", count);
            snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, myApp.getActionCount(), snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // setWhen(0) sets the notification's timestamp to zero instead of the current time.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_communication_email)
                    .setContentTitle(getResources().getString(R.string.email) + " " + name)
                    .setContentText(getString(R.string.tap_here_for_more_details))
                    .setSubText(emailAddress)
                    .setWhen(0)
                    .setContentIntent(resultPendingIntent)
                    .addAction(0, getString(R.string.dismiss), dismissPendingIntent)
                    .addAction(0, getString(R.string.snooze), snoozePendingIntent)
                    .addAction(0, getString(R.string.send_email), emailPendingIntent);

            // The expanded view shows the full note text.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));

            // Set the large icon to the contact photo if there is a contact, otherwise show the default icon
            if (contactId != null)
                mBuilder.setLargeIcon(getContactPhoto(contactId, false));

            // Defaults to true when the preference is unset, which makes the notification ongoing
            // so the user cannot swipe it away.
            if (myApp.getBoolean("persistent_notification", true)) {
                mBuilder.setOngoing(true);
            }

            // Get an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            mNotifyMgr.notify(count, mBuilder.build());

            // Prevent onUserInteraction() from posting the notification again on later interactions
            silenced = true;
        }

        // Activity calls this on key, touch and trackball events before dispatching them. The
        // first touch therefore posts the notification even when it lands on a button whose
        // listener then runs.
        super.onUserInteraction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Get the photo of the contact, or null if none could be loaded
     */
    private Bitmap getContactPhoto(String contactId, boolean getLarge) {

        // bitmap is assigned only after the stream closes without error, so any failure leaves the
        // result null.
        Bitmap bitmap = null;
        Bitmap photo = null;

        // If a contact id is available, try to load the photo
        if (contactId != null) {
            try {

                // Parsing the id with new Long throws for a non-numeric id, and the catch below
                // absorbs it. getLarge asks for the high-resolution photo when true; the
                // notification icon passes false.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), getLarge);

                if (inputStream != null) {
                    // decodeStream may itself return null for data it cannot decode.
                    photo = BitmapFactory.decodeStream(inputStream);
                }

                assert inputStream != null;
                inputStream.close();
                bitmap = photo;
            }
            catch (Exception e) {
                // Failures are only logged, and the caller receives null.
                e.printStackTrace();
            }

        }

        return bitmap;
    }


    /**
     * Returns the BottomSheet builder for the share options.
     */
    private BottomSheet.Builder getShareActions (String text, String filepath) {

        // The note is shared as plain text.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (filepath != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
            shareIntent.setType("image/*");
        }

        // Creates the sheet in grid layout.
        BottomSheet.Builder builder = new BottomSheet.Builder(this).grid();
        final PackageManager pm = getPackageManager();
        // Every activity that can handle the send intent becomes a grid item.
        final List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);

        for (int i = 0; i < list.size(); i++) {
            // The sheet item id is the list index, so which in the listener maps directly back to
            // this list.
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }

        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {

                // Initialize all necessary information to properly launch the activity once the dialog has been dismissed.
                ActivityInfo activity = list.get(which).activityInfo;
                // The chosen activity is targeted explicitly, so no second chooser appears.
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // Works on a clone so the shared base intent stays unchanged for later picks.
                Intent newIntent = (Intent)shareIntent.clone();
                // NEW_TASK runs the target app in its own task, separate from this popup.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                startActivity(newIntent);

                // Finish the current activity.
                Utils.clearNotification(EmailReminderPopup.this, count);
                // A plain finish, after the reminder's notification is cleared.
                finish();
            }
        });

        // Show the first row by default...
        builder.limit(R.integer.bs_initial_grid_row);

        // The caller sets the title and builds and shows the sheet.
        return builder;
    }
}
