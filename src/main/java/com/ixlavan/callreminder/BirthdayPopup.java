/*
 * Shows a full-screen birthday popup for one reminder row, identified by the integer "count"
 * extra, and lets the user call, message, email, snooze or dismiss it. When the activity is
 * created it wires each icon's listener and then calls loadContact, which reads the reminder row
 * from DBProvider and then looks up the linked contact's photo, emails and phone numbers in the
 * system contacts provider. onResume reloads the snooze choices from the time-values table, and
 * onNewIntent reloads the reminder when the popup is relaunched. The first user touch posts a
 * notification for the same count. Every action clears that notification by count and leaves
 * through finishFancy.
 */
package com.ixlavan.callreminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayPopup extends AppCompatActivity{
    String name;
    String repeat;
    String note;
    String uri;
    String rowId;
    TextView nameText;
    TextView repeatText;
    TextView noteText;
    CardView cardView;
    ImageView callIcon;
    ImageView textIcon;
    ImageView emailIcon;
    ImageView dismissIcon;
    ImageView snoozeIcon;
    LinearLayout noteContainer;
    LinearLayout nameContainer;
    MyApplication myApp;
    AlertDialog alertDialog;
    AlertDialog warningDialog;
    /**
     * Each entry holds an address and its upper-cased type label, joined by a newline; the email
     * handlers split on that newline to recover the address.
     */
    CharSequence[] emails;
    ArrayList<String> emailTypes;
    String contactId;
    ImageView contactPhoto;
    ScrollView scrollView;
    /**
     * Once true, onUserInteraction no longer posts the reminder notification; the snooze, dismiss
     * and email actions set it, and onUserInteraction sets it after posting.
     */
    boolean silenced = false;
    /**
     * Parsed from the row's photo_uri column and passed to QuickContact; it stays null when that
     * column is empty.
     */
    Uri contactUri;
    Bitmap userPhoto;
    /**
     * Filled by getAllPhoneNumber at the end of loadContact; it is empty, not null, when the
     * reminder has no linked contact.
     */
    ArrayList<String> phoneNumbers;
    /**
     * Snooze lengths in seconds, index-aligned with snoozeValueLabels so the dialog's selected
     * index picks both the label and the value.
     */
    int[] snoozeValues;
    String[] snoozeValueLabels;
    /**
     * reminderTime, rrule and createdAt are passed together to Utils.getNextDueDate to decide
     * whether a snooze would run past a repeating reminder's due time.
     */
    long reminderTime;
    String rrule;
    long createdAt;
    /**
     * Key of the reminder row in DBProvider; it is also used as the notification id, the
     * pending-intent request code and the alarm id.
     */
    int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the popup in from below; finishFancy plays the matching slide-out, so every exit
        // path should go through it.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        myApp = (MyApplication) getApplication();
        //SET FLAGS
        if(myApp.getBoolean("show_on_lock_screen_popup_windows", false)){
            // Only when the user enabled the lock-screen option does the popup wake the screen and
            // show above the keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        //SET LAYOUT
        if(myApp.getBoolean("theme_popup_windows", false)){
            // The themed layout is the only one with a card view, so cardView is assigned only in
            // this branch and stays null otherwise.
            setContentView(R.layout.activity_birthday_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            //color the card view
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        }
        else{
            setContentView(R.layout.activity_birthday_popup);
        }
        //SET DIM AMOUNT
        getWindow().getAttributes().dimAmount = 0.75f;
        // The dim amount set on the window attributes only takes effect together with
        // FLAG_DIM_BEHIND.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //SET VIEW ELEMENTS
        nameText = (TextView) findViewById(R.id.name);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        callIcon = (ImageView) findViewById(R.id.callIcon);
        textIcon = (ImageView) findViewById(R.id.textIcon);
        emailIcon = (ImageView) findViewById(R.id.emailIcon);
        dismissIcon = (ImageView) findViewById(R.id.dismissIcon);
        snoozeIcon = (ImageView) findViewById(R.id.snoozeIcon);
        noteText = (TextView) findViewById(R.id.note);
        contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
        nameContainer = (LinearLayout) findViewById(R.id.nameContainer);

        //LISTENERS
        contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contactId is null when the row has no linked contact or no row was found, so a
                // toast is shown instead of opening QuickContact.
                if(contactId != null){
                    ContactsContract.QuickContact.showQuickContact(BirthdayPopup.this, contactPhoto,
                            contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                }else{
                    Toast.makeText(BirthdayPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(contactId != null){
                    ContactsContract.QuickContact.showQuickContact(BirthdayPopup.this, contactPhoto,
                            contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                }else{
                    Toast.makeText(BirthdayPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With one number the call starts at once; with several the user picks one from a
                // list whose item index matches phoneNumbers.
                if (phoneNumbers.size() == 0) {
                    myApp.shortToast(getString(R.string.no_phone_numbers));
                } else if (phoneNumbers.size() == 1) {
                    Utils.call(BirthdayPopup.this, phoneNumbers.get(0));
                    Utils.clearNotification(BirthdayPopup.this, count);
                    finishFancy();
                } else {
                    // The dialog is kept in alertDialog so onStop can dismiss it if the popup goes
                    // to the background while it is open.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayPopup.this,
                            R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.select_phone_number));
                    builder.setItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Utils.call(BirthdayPopup.this, phoneNumbers.get(which));
                            Utils.clearNotification(BirthdayPopup.this, count);
                            finishFancy();
                        }
                    });
                    // Create the AlertDialog
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneNumbers.size()==0) {
                    myApp.shortToast(getString(R.string.no_phone_numbers));
                } else {
                    Utils.clearNotification(BirthdayPopup.this, count);
                    // The sms_client preference is stored as a string and parsed here: 0 sends an
                    // SMS to the first number, 1 asks which app to use, 2 uses WhatsApp and 3 uses
                    // Viber. Any other value only clears the notification and leaves the popup
                    // open.
                    int smsType = Integer.valueOf(myApp.getString("sms_client", "0"));
                    switch (smsType){
                        case 0:
                            Utils.shareWithSms(BirthdayPopup.this,phoneNumbers.get(0), note);
                            finishFancy();
                            break;
                        case 1:
                            // Only the SMS choice uses a phone number, always the first one; the
                            // WhatsApp and Viber choices pass just the note text.
                            final CharSequence[] choices = {getString(R.string.sms_message),
                                    getString(R.string.whatsapp_message),
                                    getString(R.string.viber_message)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayPopup.this,
                                    R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.dialog_sms_choice));
                            builder.setItems(choices, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    String selectedItem = (String)choices[which];
                                    // The choice is matched by comparing the tapped label with the
                                    // same string resources, so the labels must stay distinct.
                                    if(selectedItem.equals(getString(R.string.sms_message))) {
                                        Utils.shareWithSms(BirthdayPopup.this, phoneNumbers.get(0), note);
                                    } else if(selectedItem.equals(getString(R.string.whatsapp_message))){
                                        Utils.shareWithWhatsApp(BirthdayPopup.this, note);
                                    }else if(selectedItem.equals(getString(R.string.viber_message))){
                                        Utils.shareWithViber(BirthdayPopup.this, note);
                                    }
                                    alertDialog.dismiss();
                                    finishFancy();
                                }
                            });
                            // Create the AlertDialog
                            alertDialog = builder.create();
                            alertDialog.show();
                            break;
                        case 2:
                            Utils.shareWithWhatsApp(BirthdayPopup.this, note);
                            finishFancy();
                            break;
                        case 3:
                            Utils.shareWithViber(BirthdayPopup.this, note);
                            finishFancy();
                            break;
                    }
                }
            }
        });

        emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emails is null when there is no contact or the lookup failed, and the email icon
                // is already hidden in that case by loadContact.
                if (emails == null || emails.length <= 0) {
                    Toast.makeText(getApplicationContext(),
                            R.string.no_email_address_found, Toast.LENGTH_LONG).show();
                } else {
                    if (emails.length > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayPopup.this,
                                R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getString(R.string.select_email));
                        builder.setItems(emails, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Takes the part before the newline, the address itself, and drops
                                // the type label that was appended for display.
                                String[] receiver = emails[which].toString().split("\\n");
                                Intent emailIntent = Utils.getEmailIntent(BirthdayPopup.this,
                                        receiver[0]);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, note);
                                startActivity(emailIntent);
                                // Set so that a touch reaching onUserInteraction before the
                                // activity finishes does not post the notification again.
                                silenced = true;
                                Utils.clearNotification(BirthdayPopup.this, count);
                                alertDialog.dismiss();
                                finishFancy();
                            }
                        });
                        // Create the AlertDialog
                        alertDialog = builder.create();
                        // Show the AlertDialog
                        alertDialog.show();
                    } else {
                        String[] receiver = emails[0].toString().split("\\n");
                        Intent emailIntent = Utils.getEmailIntent(BirthdayPopup.this,
                                receiver[0]);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, note);
                        startActivity(emailIntent);
                        silenced = true;
                        Utils.clearNotification(BirthdayPopup.this, count);
                        finishFancy();
                    }
                }
            }
        });

        snoozeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set as soon as the snooze list opens, so opening the list stops the notification
                // from being posted again even if no value is picked.
                silenced = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayPopup.this,
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final int seconds = snoozeValues[which];
                        final Calendar timeToSnooze = Calendar.getInstance();
                        timeToSnooze.add(Calendar.SECOND, seconds);
                        // The snooze goes ahead when the reminder does not repeat, when no next
                        // due date is found, or when the snoozed time is not later than
                        // reminderTime. Otherwise, for example a 600-second snooze chosen five
                        // minutes before a repeating reminder's reminderTime, the warning dialog
                        // shows the next due date and nothing is changed.
                        if(rrule == null || rrule.isEmpty()||
                                getNextReminderTime() <= 0 ||
                                timeToSnooze.getTimeInMillis() <= reminderTime){
                            // The alarm, notification clearing and database update run on a
                            // Handler posted from the UI thread, 150 ms after the item is tapped.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Schedules the alarm for the snoozed time under the same
                                    // count, so the popup for this row fires again then.
                                    myApp.setReminderAlarm(timeToSnooze.getTimeInMillis(), count, 6);
                                    Utils.clearNotification(BirthdayPopup.this, count);
                                    // Updates the row matched by count: snooze_time and sort_time
                                    // both become the snoozed time, and the row is marked active
                                    // and snoozed.
                                    String where = "count=?";
                                    String[] args = {String.valueOf(count)};
                                    ContentValues values = new ContentValues();
                                    values.put("snooze_time", timeToSnooze.getTimeInMillis());
                                    values.put("sort_time", timeToSnooze.getTimeInMillis());
                                    values.put("active", true);
                                    values.put("is_snoozed", true);
                                    getContentResolver().update(DBProvider.CONTENT_URI, values, where, args);
                                    finishFancy();
                                }
                            }, 150);
                        }else{
                            //the snooze would pass the reminder time of a repeating reminder, so warn instead of snoozing
                            final String nextDate = getNextReminderTimeFormatted();
                            // Closing this warning leaves the popup open, so the user can pick a
                            // shorter snooze or another action.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayPopup.this,
                                    R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.next_due_date)+" "+nextDate);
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
                // Opens TimeValues with value_type 1, the same type populateSnoozeValues queries,
                // and the edited list is read back in onResume when the popup returns.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(BirthdayPopup.this, TimeValues.class);
                        intent.putExtra("value_type", 1);
                        startActivity(intent);
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
        dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                silenced = true;
                Utils.clearNotification(BirthdayPopup.this, count);
                finishFancy();
            }
        });

        // Runs after every listener is set; the listeners read the fields that loadContact fills,
        // such as phoneNumbers, emails and note.
        loadContact();
    }

    /**
     * Formats the next due date with date, time and abbreviated names for the snooze warning
     * title.
     */
    private String getNextReminderTimeFormatted() {
        long nextDate = getNextReminderTime();
        return DateUtils.formatDateTime(this,nextDate,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
    /**
     * Computes the next due date from the creation time, the current reminder time and the
     * recurrence rule; the snooze check treats a result of zero or less as no next date.
     */
    private long getNextReminderTime() {

        return Utils.getNextDueDate(this,createdAt,reminderTime,rrule);
    }

    private void loadContact() {
        // The default of -1 is used when the intent carries no count; the query then looks for a
        // row with count -1.
        count = getIntent().getIntExtra("count", -1);
        Log.d("ixlavan","Count  "+count);
        String[] projection = new String[]{"_id",
                "contact_id",
                "contact_name",
                "contact_number",
                "photo_uri",
                "repeat_text",
                "note",
                "reminder_time",
                "rrule",
                "created_at"};
        String where = "count=?";
        String[] args = {String.valueOf(count)};
        // Only the first matching row is read; when none matches, the fields keep their earlier
        // values, which are null on a first launch.
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI,projection,
                where, args, null);
        if(cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("contact_name"));
            repeat = cursor.getString(cursor.getColumnIndex("repeat_text"));
            note = cursor.getString(cursor.getColumnIndex("note"));
            uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            rowId = cursor.getString(cursor.getColumnIndex("_id"));
            reminderTime =  cursor.getLong(cursor.getColumnIndex("reminder_time"));
            rrule = cursor.getString(cursor.getColumnIndex("rrule"));
            createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
            contactId = cursor.getString(cursor.getColumnIndex("contact_id"));

            // Tries the high-resolution contact photo first and falls back to the placeholder when
            // there is no contact, no photo or the lookup fails.
            Bitmap thumb = getContactPhoto(contactId,true);
            if (thumb != null) {
                contactPhoto.setImageBitmap(thumb);
            }else{
                contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
            }

            // Leaving contactUri unset when photo_uri is empty means the QuickContact calls
            // receive a null URI.
            if(uri != null && !uri.isEmpty())
                contactUri = Uri.parse(uri);
            if(note == null || note.isEmpty())
                noteContainer.setVisibility(View.GONE);
            else
                noteContainer.setVisibility(View.VISIBLE);

            nameText.setText(name);
            noteText.setText(note);
            // The email lookup is skipped entirely for reminders without a linked contact, and the
            // icon is hidden when no address is found.
            emails = contactId != null ? getEmails(contactId) : null;

            if (emails == null || emails.length == 0) {
                emailIcon.setVisibility(View.GONE);
            } else {
                emailIcon.setVisibility(View.VISIBLE);
            }
        }
        cursor.close();

        // Runs even when no row was found, using whatever contactId is current; getAllPhoneNumber
        // returns an empty list for null.
        phoneNumbers = getAllPhoneNumber(contactId);
    }

    @Override
    public String toString() {
        return "RenderScript";
    }

    /**
     * Finishes first and then overrides the exit transition with the slide-down, mirroring the
     * slide-up used in onCreate.
     */
    private void finishFancy(){
        this.finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Loads the type-1 time values sorted by time_value, so the snooze list runs from shortest to
     * longest; labels come from Utils.timeConversion of the same seconds. When no rows match, both
     * arrays keep their earlier contents.
     */
    private void populateSnoozeValues(){
        //GET SNOOZE VALUES
        String[] projection = new String[]{"time_value","time_value_type"};
        String where = "time_value_type=?";
        String[] args = {String.valueOf(1)};
        Cursor cursor = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI,projection,
                where,args,"time_value");
        // Arrays are sized from the row count before the loop, and the loop advances the cursor
        // itself after reading each row.
        if(cursor.moveToFirst()){
            snoozeValueLabels = new String[cursor.getCount()];
            snoozeValues = new int[cursor.getCount()];

            for(int x = 0; x < cursor.getCount(); x++){
                snoozeValues[x] = cursor.getInt(cursor.getColumnIndex("time_value"));
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);
                cursor.moveToNext();
            }
        }
        if(cursor != null)
            cursor.close();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            // Back plays the slide-down exit instead of the default transition, then the key is
            // still handed to the superclass.
            case KeyEvent.KEYCODE_BACK:
                finishFancy();
                break;
        }
        return super.onKeyDown(keycode, e);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        // Dismisses any open chooser or warning dialog so none stays showing once the popup is no
        // longer visible.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        if(warningDialog !=null && warningDialog.isShowing()){
            warningDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Rebuilding the snooze list on every resume picks up values changed in TimeValues while
        // the popup was covered.
        populateSnoozeValues();
        super.onResume();
    }

    /**
     * Returns one entry per email row of the contact, each as the address, a newline and the type
     * label in upper case. It returns null when the contact has no email rows or the query throws,
     * since exceptions are caught and only printed.
     */
    public CharSequence[] getEmails(String contactId){
        emailTypes = new ArrayList<>();
        CharSequence[] emails = null;
        try {
            Cursor cur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null);
            // Cursor rows are copied in order, so entry x matches the x-th row returned by the
            // contacts provider.
            if (cur.moveToFirst()) {
                emails = new String[cur.getCount()];
                for (int x = 0; x < cur.getCount(); x++) {
                    emails[x] = cur.getString(
                            cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                            + "\n"
                            + getEmailType(cur.getInt(cur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.TYPE))).toUpperCase();
                    cur.moveToNext();
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    /**
     * Maps the contacts email type to a localized label; custom and unknown types fall back to the
     * same label as TYPE_OTHER.
     */
    private String getEmailType(int type){
        String emailType;
        switch(type){
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                emailType = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                emailType = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                emailType = getString(R.string.other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                emailType = getString(R.string.mobile);
                break;
            default:
                emailType = getString(R.string.other);
                break;
        }
        return emailType;
    }
    /**
     * Collects every phone number stored for the contact, in the order the provider returns them,
     * without removing duplicates.
     */
    private ArrayList<String> getAllPhoneNumber(String contactId) {
        ArrayList<String> phoneNumber = new ArrayList<>();
        // reminders without a linked contact have no phone numbers to look up
        if (contactId == null)
            return phoneNumber;
        // Numbers are taken as stored in the contact, without normalization, and are passed as
        // they are to Utils.call and Utils.shareWithSms.
        Cursor phones = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null
        );
        while (phones.moveToNext()) {
            String number=phones.getString(phones.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumber.add(number);
        }
        if(phones != null)
            phones.close();
        return phoneNumber;
    }
    @Override
    public void onUserInteraction() {
        //CREATE NOTIFICATION
        //check to see if silenced flag has been set. if yes, don't show the notification
        //silenced flag gets set once the user has taken some action or the notification has been shown
        if (!silenced) {
            // Android calls this before a touch reaches any view, so the first touch posts the
            // notification even when it lands on an action icon; that is why every action then
            // clears the notification by count.
            Utils.clearNotification(this, count);
            //code for notification
            Intent resultIntent = new Intent(this, BirthdayPopup.class);
            resultIntent.putExtra("count", count);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using count as the request code with FLAG_UPDATE_CURRENT gives each reminder its own
            // pending intent, and tapping the notification reopens this popup for the same row in
            // a fresh task.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this,
                    count,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_cake)
                            .setContentTitle(name)
                            .setContentText(getString(R.string.birthday_reminder))
                            .setWhen(0)
                            .setContentIntent(resultPendingIntent);
            // The large icon uses the low-resolution photo, and is left unset when there is no
            // contact.
            if(contactId != null){
                userPhoto = getContactPhoto(contactId,false);//thumb
                mBuilder.setLargeIcon(userPhoto);
            }
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(count, mBuilder.build());
            // Set after posting so later touches do not post or clear the notification again.
            silenced = true;
        }
        super.onUserInteraction();
    }

    // reload the reminder data when the popup is launched again with a new intent
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent first, because loadContact reads count from getIntent().
        setIntent(intent);
        loadContact();
        super.onNewIntent(intent);
    }

    /**
     * Returns null when contactId is null, the contact has no photo, or contactId is not a number,
     * since new Long throws and the exception is caught.
     */
    private Bitmap getContactPhoto(String contactId, boolean highRes) {
        try {
            InputStream input = null;
            if (contactId != null) {
                // highRes selects the full-size photo for the popup, while the notification asks
                // for the thumbnail.
                input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), highRes);
            }
            Bitmap contactPhoto = null;
            // The stream is closed only after a successful decode; when decodeStream throws, the
            // catch returns null.
            if (input != null) {
                contactPhoto = BitmapFactory.decodeStream(input);
                input.close();
            }
            return contactPhoto;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
