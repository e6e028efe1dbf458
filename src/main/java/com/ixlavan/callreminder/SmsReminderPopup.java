/*
 * Shows a popup for one due SMS reminder, found by the int "count" extra, which also keys its
 * notification, alarm and database row. onCreate reads that row from DBProvider, fills the name,
 * number, note and photo views, and wires the send, snooze, dismiss, edit, contact and note-share
 * actions. Those actions set silenced, and most clear the reminder's notification and close
 * through finishFancy. Snooze choices are reloaded from the time-values table in each onResume. If
 * the user touches the popup while silenced is still false, onUserInteraction turns the reminder
 * into a notification carrying dismiss, snooze and text actions.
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
import com.ixlavan.callreminder.services.SendSmsService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsReminderPopup extends AppCompatActivity {

    ImageView contactPhoto, sendIcon, dismissIcon, snoozeIcon, editIcon;
    CardView cardView;
    TextView nameText, numberText, noteText;
    ScrollView scrollView;
    /**
     * Filled from the reminder row in onCreate; contactId is then replaced by a lookup on the
     * phone number, so later code uses that looked-up id.
     */
    String name, note, number, repeat, uri, rowId, contactId, rrule;
    long reminderTime, createdAt;
    Uri contactUri;
    RelativeLayout container;
    /**
     * Reminder key from the launching intent, defaulting to -1; used as the row selector, the
     * notification id and the content PendingIntent request code.
     */
    int count;
    /**
     * Parallel arrays filled by populateSnoozeValues: snoozeValues holds seconds and
     * snoozeValueLabels the matching display strings, same index for the same choice.
     */
    String[] snoozeValueLabels;
    int[] snoozeValues;
    MyApplication myApp;
    /**
     * Each entry is "address\nTYPE" as built by getEmails; null when the contact has no email rows
     * or the query failed.
     */
    CharSequence[] emails;
    ArrayList<String> emailTypes ;
    LinearLayout nameContainer, noteContainer;
    /**
     * Kept as fields so onStop can dismiss whichever dialog is still showing; alertDialog is
     * reused by the send, snooze and edit dialogs.
     */
    AlertDialog alertDialog, warningDialog;
    /**
     * Once true, onUserInteraction stops posting the fallback notification; every action handler
     * sets it, and onUserInteraction sets it after posting.
     */
    boolean silenced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the slide_out_down transition in finishFancy so the popup slides up on open
        // and down on close.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

        myApp = (MyApplication) getApplication();
        // Lets the popup appear over the lock screen and wake the display, only when that
        // preference is on.
        if (myApp.getBoolean("show_on_lock_screen_popup_windows", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The themed layout has a CardView tinted with the app theme color; the plain layout has
        // no card lookup.
        if (myApp.getBoolean("theme_popup_windows", false)) {
            setContentView(R.layout.sms_reminder_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        } else {

            setContentView(R.layout.sms_reminder_popup2);
        }

        // Dims the activity behind the popup to 75 percent so the popup stands out.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        noteText = (TextView) findViewById(R.id.note);
        contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
        sendIcon = (ImageView) findViewById(R.id.sendIcon);
        dismissIcon = (ImageView) findViewById(R.id.dismissIcon);
        snoozeIcon = (ImageView) findViewById(R.id.snoozeIcon);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        nameContainer = (LinearLayout) findViewById(R.id.nameContainer);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);

        // The -1 default matches no real reminder, so the query below returns no row and the views
        // keep their layout defaults.
        count = getIntent().getIntExtra("count", -1);

        String[] projection =
                { "_id",
                        "contact_id",
                        "contact_name",
                        "contact_number",
                        "photo_uri",
                        "repeat_text",
                        "note",
                        "reminder_time",
                        "rrule",
                        "created_at"
                };

        String selection = "count=?";
        String[] arg = { String.valueOf(count) };

        // Selects the single reminder whose count column equals the extra.
        Cursor remindersCursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, null);

        // Only the first matching row is read; with no row every field stays null or zero.
        if (remindersCursor.moveToFirst()) {
            name = remindersCursor.getString(remindersCursor.getColumnIndex("contact_name"));
            number = remindersCursor.getString(remindersCursor.getColumnIndex("contact_number"));
            repeat = remindersCursor.getString(remindersCursor.getColumnIndex("repeat_text"));
            note = remindersCursor.getString(remindersCursor.getColumnIndex("note"));
            uri = remindersCursor.getString(remindersCursor.getColumnIndex("photo_uri"));
            rowId = remindersCursor.getString(remindersCursor.getColumnIndex("_id"));
            reminderTime = remindersCursor.getLong(remindersCursor.getColumnIndex("reminder_time"));
            rrule = remindersCursor.getString(remindersCursor.getColumnIndex("rrule"));
            createdAt = remindersCursor.getLong(remindersCursor.getColumnIndex("created_at"));
            contactId = remindersCursor.getString(remindersCursor.getColumnIndex("contact_id"));
            // contactUri is set only from a non-empty photo_uri; otherwise it stays null.
            if (uri != null && !uri.isEmpty()) {
                contactUri = Uri.parse(uri);
            }

            // Uses the contact_id stored on the reminder and asks for the large photo; falls back
            // to a placeholder when none is found.
            Bitmap photo = getContactPhoto(contactId, true);
            if (photo != null) {
                contactPhoto.setImageBitmap(photo);
            } else {
                contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
            }

            //if note is empty then hide the whole note card
            if (note == null || note.isEmpty()) {
                noteContainer.setVisibility(View.GONE);
            }

            nameText.setText(name);
            numberText.setText(number);
            noteText.setText(note);
            // Overwrites the stored contact_id with a fresh lookup by number, so the quick-contact
            // checks and the notification icon follow the current contacts data.
            contactId = Utils.getContactId(this, number); // gets the contact id of the person via lookup on their phone number.
            if (contactId != null) {
                emails = getEmails(contactId); // gets the contact's email addresses
            }

        }
        // Closed after reading so the cursor is not held for the activity's lifetime.
        remindersCursor.close();

        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                silenced = true;
                // The sms_client preference is stored as a string "0" to "3"; any other number
                // matches no case and only silenced is set.
                switch (Integer.valueOf(myApp.getString("sms_client", "0"))) {
                    case 0: // send directly through the SMS service
                        // The notification is cleared before sending so the tray no longer shows a
                        // reminder that is being handled.
                        Utils.clearNotification(SmsReminderPopup.this, count);
                        Intent send = new Intent(SmsReminderPopup.this, SendSmsService.class);
                        // SendSmsService receives count as a String extra, unlike the int extra
                        // this activity reads.
                        send.putExtra("count", String.valueOf(count));
                        startService(send);
                        Toast.makeText(getApplicationContext(), R.string.sending_now, Toast.LENGTH_SHORT).show();
                        finishFancy();
                        break;

                    case 1: //if the user is always to be asked
                        // The ask-every-time choice lists SMS, WhatsApp and Viber in that order.
                        final CharSequence[] choices = {getString(R.string.sms_message), getString(R.string.whatsapp_message), getString(R.string.viber_message)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(SmsReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getString(R.string.dialog_sms_choice));
                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int x) {
                                Utils.clearNotification(SmsReminderPopup.this, count);

                                // The picked entry is matched by its label text, not by index,
                                // against the same string resources used to build the list.
                                final String selection = choices[x].toString();
                                if (selection.equals(getString(R.string.sms_message))) {
                                    Intent send = new Intent(SmsReminderPopup.this, SendSmsService.class);
                                    send.putExtra("count", String.valueOf(count));
                                    startService(send);
                                    Toast.makeText(getApplicationContext(), R.string.sending_now, Toast.LENGTH_SHORT).show();

                                } else if (selection.equals(getString(R.string.whatsapp_message))) {
                                    Utils.shareWithWhatsApp(SmsReminderPopup.this, note);

                                } else if (selection.equals(getString(R.string.viber_message))) {
                                    Utils.shareWithViber(SmsReminderPopup.this, note);
                                }

                                // Closes the chooser before the activity finishes; every branch
                                // ends here whichever app was picked.
                                alertDialog.dismiss();
                                finishFancy();
                            }
                        });

                        alertDialog = builder.create();
                        alertDialog.show();

                        break;


                    case 2: // User prefers whatapp
                        Utils.clearNotification(SmsReminderPopup.this, count);
                        Utils.shareWithWhatsApp(SmsReminderPopup.this, note);
                        finishFancy();
                        break;

                    case 3: // user prefers viber
                        Utils.clearNotification(SmsReminderPopup.this, count);
                        Utils.shareWithViber(SmsReminderPopup.this, note);
                        finishFancy();
                        break;
                }

            }
        });



        snoozeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the dialog opens so the user's taps inside it do not trigger the
                // fallback notification.
                silenced = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(SmsReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                // The labels and values come from populateSnoozeValues, so index x selects the
                // matching number of seconds.
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int x) {
                        int value = snoozeValues[x];
                        final Calendar now = Calendar.getInstance();
                        now.add(Calendar.SECOND, value);

                        // Snoozes directly when the reminder does not repeat, has no next due
                        // date, or the snoozed time does not pass the reminder time. Example:
                        // reminderTime 10:00, now 9:50 and value 600 gives exactly 10:00, which is
                        // not later, so it snoozes; 900 would give 10:05 and show the warning for
                        // a recurring reminder.
                        if (rrule == null || rrule.isEmpty() || (getNextReminderTime() < 1) || now.getTimeInMillis() <= reminderTime) {
                            // The alarm, notification clear and database update run 150 ms later
                            // on this thread's handler, then the popup closes.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myApp.setReminderAlarm(now.getTimeInMillis(), count, 2);
                                    Utils.clearNotification(SmsReminderPopup.this, count);
                                    ContentValues remindersData = new ContentValues();
                                    String selection = "count=?";
                                    String[] arg = { String.valueOf(count) };
                                    // snooze_time and sort_time both get the snoozed moment, and
                                    // the reminder is marked active and snoozed for the row with
                                    // this count.
                                    remindersData.put("snooze_time", now.getTimeInMillis());
                                    remindersData.put("sort_time", now.getTimeInMillis());
                                    remindersData.put("active", true);
                                    remindersData.put("is_snoozed", true);

                                    getContentResolver().update(DBProvider.CONTENT_URI,remindersData, selection, arg);
                                    finishFancy();
                                }
                            }, 150);
                        // recurring reminder and the snooze would pass the reminder time - so warn instead of snoozing
                        } else {
                            // The warning title shows the next due date from Utils.getNextDueDate;
                            // closing it leaves the reminder unchanged and the popup open.
                            String nextDate = getNextReminderTimeFormatted();
                            AlertDialog.Builder builder = new AlertDialog.Builder(SmsReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.next_due_date) + " " + nextDate);
                            builder.setMessage(getString(R.string.snooze_warning));
                            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            warningDialog = builder.create();
                            warningDialog.show();

                        }
                    }
                });

                // Opens the snooze-value editor; value_type 1 matches the time_value_type the
                // snooze list is loaded with, and onResume reloads the list on return.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent launchTimeValues = new Intent(SmsReminderPopup.this, TimeValues.class);
                        launchTimeValues.putExtra("value_type", 1); // 1 for snooze values
                        startActivity(launchTimeValues);
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();

            }
        });

        contactPhoto.setOnClickListener(new View.OnClickListener(){ //launches contact card
            public void onClick(View v) {
                // contactId here is the number lookup result, so an unknown number shows a toast
                // instead of the contact card.
                if(contactId != null){
                    ContactsContract.QuickContact.showQuickContact(SmsReminderPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                }else{
                    Toast.makeText(SmsReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same behavior as tapping the photo: the whole name row opens the contact card.
        nameContainer.setOnClickListener(new View.OnClickListener(){ //launches contact card
            public void onClick(View v) {
                if(contactId != null){
                    ContactsContract.QuickContact.showQuickContact(SmsReminderPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                }else{
                    Toast.makeText(SmsReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dismissIcon.setOnClickListener((new View.OnClickListener(){
            public void onClick(View v) {
                // Dismiss only clears the notification and closes; the database row is not touched
                // here.
                silenced = true;
                Utils.clearNotification(SmsReminderPopup.this, count);
                finishFancy();
            }
        }));

        editIcon.setOnClickListener((new View.OnClickListener(){
            public void onClick(View v) {
                // Set before the pro check so the free-version dialog taps do not trigger the
                // fallback notification.
                silenced = true;

                if(myApp.isPro()){
                    Utils.clearNotification(SmsReminderPopup.this, count); // clears the notification that initiated the popup
                    Intent editReminder = new Intent(SmsReminderPopup.this, EditSmsReminder.class);
                    // The editor gets the row _id read in onCreate, not the count.
                    editReminder.putExtra("row_id", rowId);
                    startActivity(editReminder);
                    finishFancy(); //closes this activity

                }else{
                    // Free version so point the user to the premium tour
                    AlertDialog.Builder builder = new AlertDialog.Builder(SmsReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                    // Non-pro users get a dialog pointing to the premium tour; the reminder and
                    // its notification stay as they are.
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(SmsReminderPopup.this, PremiumTour.class));
                        }
                    });
                    builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }

        }));

        // offers the note text for sharing to other apps
        noteContainer.setOnClickListener((new View.OnClickListener(){
            public void onClick(View v) {
                // Sharing is offered only when the note view holds text; with an empty note the
                // container is hidden anyway.
                if (noteText.getText().toString() != null && !noteText.getText().toString().isEmpty()) {

                    // A null file path keeps the share intent as plain text.
                    BottomSheet.Builder builder = getShareActions(noteText.getText().toString(), null);
                    builder.title(getString(R.string.share_note_text)).limit(R.integer.no_limit).build().show();
                }

            }
        }));

    }

    private String getNextReminderTimeFormatted() {
        // Abbreviated date and time of the next occurrence, for the snooze warning title.
        return DateUtils.formatDateTime(SmsReminderPopup.this, getNextReminderTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    private long getNextReminderTime() {
        // Next due time of a repeating reminder from its creation time, reminder time and rrule;
        // the snooze check treats values below 1 as no next date.
        return Utils.getNextDueDate(SmsReminderPopup.this, createdAt, reminderTime, rrule);
    }

    // Animating our own finish
    private void finishFancy() {
        // Finish is called before overriding the transition so the slide-out animation applies to
        // this close.
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    private void populateSnoozeValues() {
        String[] projection = { "time_value", "time_value_type" };
        String selection = "time_value_type=?";
        // Type 1 selects snooze values, sorted ascending by time_value so the list reads shortest
        // first.
        String[] args = { String.valueOf(1) }; // snooze values

        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, selection, args, "time_value");

        // When no rows match, both arrays keep their previous contents, which are null before the
        // first successful load.
        if (cursor.moveToFirst()) {
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];

            // Each value is read in seconds and given a readable label by Utils.timeConversion.
            for (int x = 0; x < cursor.getCount(); x++) {
                snoozeValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]); // gets fancy string labels for display in list
                cursor.moveToNext();
            }
        }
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

        // Reloading on every resume picks up edits made in TimeValues when the user returns.
        populateSnoozeValues();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed when the activity stops so none is left showing for a popup that
        // is no longer visible.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Runs the slide-down close, then still lets the framework handle the key.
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
     * Queries the contact's email rows and joins each address with its upper-cased type label;
     * returns null when there are no rows or the query throws. emailTypes is reset on every call.
     */
    public CharSequence[] getEmails(String contactId)
    {
        emailTypes = new ArrayList<String>();
        CharSequence[] emails = null;

        try {
            Cursor emailCur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if(emailCur.moveToFirst()){
                emails = new String[emailCur.getCount()];
                for (int x = 0; x < emailCur.getCount(); x++) {
                    emails[x] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) + "\n" + getEmailType((emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)))).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            emailCur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    private String getEmailType(int type) {
        String dataType;
        // HOME, WORK, OTHER and MOBILE map to their labels; any other type code is shown as other.
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                dataType = getString(R.string.home);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                dataType = getString(R.string.work);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                dataType = getString(R.string.other);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                dataType = getString(R.string.mobile);
                break;

            default:
                dataType = getString(R.string.other);
        }

        return dataType;
    }

    // if there's an interaction not taken by the UI then send it to the notification tray and allow user to continue what they were doing.
    @Override
    public void onUserInteraction() {
        // The framework calls this on touch-down, before any click handler runs, so while silenced
        // is false even a tap on an action icon lands here first; the icon handlers then call
        // Utils.clearNotification with the same count.
        if (!silenced) {
            // Passed as the "type" extra so NotificationActionButtonReciever can tell the dismiss
            // action from the text action.
            int dismissType = 1, sendSMSType = 4;

            Utils.clearNotification(this, count);
            Intent resultIntent = new Intent(SmsReminderPopup.this, SmsReminderPopup.class);
            resultIntent.putExtra("count", count);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification reopens this popup in a fresh task; using count as request
            // code keeps each reminder's PendingIntent separate, and FLAG_UPDATE_CURRENT replaces
            // its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(SmsReminderPopup.this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent dismissIntent = new Intent(SmsReminderPopup.this, NotificationActionButtonReciever.class);
            dismissIntent.putExtra("count", count);
            dismissIntent.putExtra("type", dismissType);
            // Action PendingIntents take their request codes from myApp.getActionCount.
            PendingIntent dismissActionIntent = PendingIntent.getBroadcast(SmsReminderPopup.this, myApp.getActionCount(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent smsIntent = new Intent(SmsReminderPopup.this, NotificationActionButtonReciever.class);
            smsIntent.putExtra("note", note);
            smsIntent.putExtra("count", count);
            smsIntent.putExtra("type", sendSMSType);
            // The phone number travels under the "email_address" key, next to the note as message
            // text.
            smsIntent.putExtra("email_address", number);
            PendingIntent smsActionIntent = PendingIntent.getBroadcast(SmsReminderPopup.this, myApp.getActionCount(), smsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent snoozeIntent = new Intent(SmsReminderPopup.this, SnoozeActionActivity.class);
            snoozeIntent.putExtra("count", count);
            snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent snoozeActionIntent = PendingIntent.getActivity(SmsReminderPopup.this, myApp.getActionCount(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The title joins the text label with the contact name, the number is shown as
            // sub-text, and the three actions appear in dismiss, snooze, text order.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SmsReminderPopup.this)
                    .setSmallIcon(R.drawable.ic_notification_sms)
                    .setContentTitle(getResources().getString(R.string.text) + " " + name)
                    .setContentText(getString(R.string.tap_here_for_more_details))
                    .setSubText(number)
                    .setWhen(0)
                    .setContentIntent(resultPendingIntent)
                    .addAction(0, getString(R.string.dismiss), dismissActionIntent)
                    .addAction(0, getString(R.string.snooze), snoozeActionIntent)
                    .addAction(0, getString(R.string.text), smsActionIntent);

            // Expanded view shows the full note text.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
            // The small photo is used as the large icon only when the number matched a contact.
            if (contactId != null) {
                mBuilder.setLargeIcon(getContactPhoto(contactId, false));
            }

            // The notification is ongoing unless the persistent_notification preference is turned
            // off; it defaults to on.
            if (myApp.getBoolean("persistent_notification", true)) {
                mBuilder.setOngoing(true);
            }

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under count, the same id the clear calls use, so it replaces any earlier
            // notification for this reminder.
            mNotifyMgr.notify(count, mBuilder.build());

            // Prevents a second notification on later touches.
            silenced = true;
        }
        super.onUserInteraction();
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

    /**
     * Loads the contact photo for a numeric contact id, large or thumbnail; returns null for a
     * null id, a contact without a photo, or any exception.
     */
    private Bitmap getContactPhoto(String id, boolean getLarge) {
        Bitmap bitmap = null;
        Bitmap photo = null;

        if (id != null) {
            try {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)),
                        getLarge);

                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                }

                assert inputStream != null;
                inputStream.close();
                bitmap = photo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Builds a grid bottom sheet of every activity that accepts the share intent; launching one
     * clears the notification and closes the popup.
     */
    private BottomSheet.Builder getShareActions(String shareText, String filePath) {

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        if(filePath != null){
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            shareIntent.setType("image/*");
        }

        BottomSheet.Builder builder = new BottomSheet.Builder(this).grid();

        PackageManager pm = getPackageManager();
        // The sheet item ids are the indexes into this list, so the listener's which maps straight
        // back to a ResolveInfo.
        final List list = pm.queryIntentActivities(shareIntent, 0);

        for (int i = 0; i < list.size(); i++) {
            builder.sheet(i, ((ResolveInfo) list.get(i)).loadIcon(pm), ((ResolveInfo) list.get(i)).loadLabel(pm));
        }

        builder.listener(new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                ActivityInfo activity = ((ResolveInfo) list.get(which)).activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                // A clone is sent so the shared template keeps no component set between picks.
                Intent newIntent = (Intent) shareIntent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                startActivity(newIntent);
                Utils.clearNotification(SmsReminderPopup.this, count);
                // Plain finish here, so no slide-down animation follows a share.
                finish();
            }
        });

        // Limits how many grid rows show at first; the note click overrides this with its own
        // limit.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;
    }

}
