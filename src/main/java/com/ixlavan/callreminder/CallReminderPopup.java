/*
 * Shows one due call reminder as a dimmed card over the current screen, optionally over the lock
 * screen, and offers actions on it: call, message by SMS, WhatsApp or Viber, email, snooze,
 * dismiss, edit and sharing the note. The reminder is chosen by the integer count extra;
 * loadContact reads its row from DBProvider and fills the card, and onNewIntent repeats that for a
 * new count. onResume reloads the snooze choices from the time-values table each time the activity
 * comes forward. The first touch or key event, while silenced is still false, posts a notification
 * for the reminder under the same count id. The actions call Utils.clearNotification with that
 * count before the activity closes.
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
import android.telephony.PhoneNumberUtils;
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

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.ixlavan.callreminder.receivers.NotificationActionButtonReciever;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*Activity designed to notify user when a contact needs to be called.*/
public class CallReminderPopup extends AppCompatActivity {

    //class variables
    TextView nameText, noteText, numberText, repeatText;
    LinearLayout nameContainer, noteContainer;
    ImageView callIcon, editIcon, textIcon, emailIcon, dismissIcon, snoozeIcon;
    ArrayList<String> emailTypes;
    CharSequence[] emails;
    /**
     * Filled by loadContact from the reminder row. number is replaced by its
     * PhoneNumberUtils-formatted form. contactId starts as the stored contact_id and is then
     * replaced by the id Utils.getContactId finds for the formatted number.
     */
    String name, number, repeat, note, uri, contactId, rrule, rowId;
    long reminderTime, createdAt;
    AlertDialog alertDialog, warningDialog;
    /**
     * Reminder key taken from the "count" intent extra, -1 if absent. It serves as the
     * where-argument for DBProvider, the notification id and the request code of the
     * notification's content PendingIntent, so all three must stay in step.
     */
    int count;
    ImageView contactPhoto;
    Uri contactUri;
    /**
     * Becomes true once an action has been taken or the notification has been posted.
     * onUserInteraction builds the notification only while this is false, so the notification is
     * posted at most once per activity instance.
     */
    boolean silenced = false;
    Bitmap userPhoto;
    MyApplication myApp;
    CardView cardView;
    ScrollView scrollView;
    /**
     * Parallel arrays filled by populateSnoozeValues: snoozeValues[i] is a duration in seconds and
     * snoozeValueLabels[i] is its display text. The snooze dialog lists the labels, and its click
     * index selects the matching seconds.
     */
    int[] snoozeValues;
    String[] snoozeValueLabels;

    @Override
    //onCreate method
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the card in. finishFancy plays the matching slide-out when the activity closes.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        myApp = (MyApplication) getApplication();

        //set to display over your lock screen if user has turned this feature on in user options
        if(myApp.getBoolean("show_on_lock_screen_popup_windows", false)){
            //this line is needed to display over lock screen
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        //load the card view with color theme set by the user
        if(myApp.getBoolean("theme_popup_windows", false)) {
            // The themed layout is the only one whose card_view is looked up, so cardView stays
            // null when the plain layout is used.
            setContentView(R.layout.call_reminder_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        } else
            setContentView(R.layout.call_reminder_popup3);

        //darken background behind pop up
        getWindow().getAttributes().dimAmount = 0.75f;
        // FLAG_DIM_BEHIND makes the dimAmount of 0.75 set above take effect, darkening whatever is
        // behind the card.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        //identify card view elements
        nameText = (TextView) findViewById(R.id.name);
        noteContainer = (LinearLayout) findViewById(R.id.noteContainer);
        numberText = (TextView) findViewById(R.id.number);
        callIcon = (ImageView) findViewById(R.id.callIcon);
        textIcon = (ImageView) findViewById(R.id.textIcon);
        emailIcon = (ImageView) findViewById(R.id.emailIcon);
        dismissIcon = (ImageView) findViewById(R.id.dismissIcon);
        snoozeIcon = (ImageView) findViewById(R.id.snoozeIcon);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        noteText = (TextView) findViewById(R.id.note);
        contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
        nameContainer = (LinearLayout) findViewById(R.id.nameContainer);

        //launch the contact profile
        contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contactId is null when Utils.getContactId found no contact for the number. In
                // that case only a toast is shown, because showQuickContact would have no contact
                // to open.
                if (contactId != null)
                    ContactsContract.QuickContact.showQuickContact(CallReminderPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                else
                    Toast.makeText(CallReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        //launch the contact profile
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactId != null)
                    ContactsContract.QuickContact.showQuickContact(CallReminderPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                else
                    Toast.makeText(CallReminderPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        //set listener on call icon
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification is cleared before the call intent starts, so nothing for this
                // reminder is left after the popup closes.
                Utils.clearNotification(CallReminderPopup.this, count);
                //call the number
                Utils.call(CallReminderPopup.this, number);
                finishFancy();
            }
        });

        //set listener on message icon
        final CharSequence[] choices = {getString(R.string.sms_message), getString(R.string.whatsapp_message),
                getString(R.string.viber_message)};
        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sms_client preference is stored as a string and parsed here. 0 sends a plain
                // SMS, 1 asks which client to use, 2 goes straight to WhatsApp and 3 to Viber. Any
                // other number does nothing, and a non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                switch(Integer.valueOf(myApp.getString("sms_client", "0"))){
                    //send a plain SMS
                    case 0:
                        Utils.sendSms(CallReminderPopup.this, number);
                        Utils.clearNotification(CallReminderPopup.this, count);
                        finishFancy();
                        break;
                    case 1:
                        //build a choice of clients to text the number
                        AlertDialog.Builder builder = new AlertDialog.Builder(CallReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getString(R.string.dialog_sms_choice));
                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.clearNotification(CallReminderPopup.this, count);
                                // The chosen entry is matched by comparing its label text against
                                // the same string resources used to build choices, not by its
                                // index.
                                String selection = (String) choices[which];
                                if (selection.equals(getString(R.string.sms_message))) {
                                    Utils.sendSms(CallReminderPopup.this, number);
                                    alertDialog.dismiss();
                                    finishFancy();
                                }
                                //send a whatsapp message
                                else if (selection.equals(getString(R.string.whatsapp_message))) {
                                    // The chooser is dismissed before the lookup, so if a second
                                    // dialog follows, alertDialog is reassigned to it.
                                    alertDialog.dismiss();
                                    //look for the whatsapp number matching the contact's number
                                    String match = null;
                                    // Looks up WhatsApp numbers by the contact's display name. An
                                    // empty list skips matching and opens WhatsApp with the
                                    // reminder's own number.
                                    ArrayList<String> nums = Utils.getWhatsAppNums(CallReminderPopup.this, name);
                                    if(nums.size() != 0) {
                                        for (int x = 0; x < nums.size(); x++)
                                            if (Utils.formatPhoneNumber(nums.get(x)).contains(Utils.formatPhoneNumber(number)) || Utils.formatPhoneNumber(number).contains(Utils.formatPhoneNumber(nums.get(x)))) {
                                                match = nums.get(x);
                                                break;
                                            }
                                        //could not find the matching whatsapp number
                                        if (match == null || match.isEmpty()) {
                                            //display a dialog with the number from the choice of whatsapp accounts
                                            alertDialog = getWhatsAppNumbersDialog(CallReminderPopup.this, nums);
                                            alertDialog.show();

                                        } else {
                                            Utils.sendWhatsApp(CallReminderPopup.this, match);
                                            finishFancy();
                                        }
                                    //no whatsapp accounts found for this name, start whatsapp with the reminder's number
                                    }else{
                                        Utils.sendWhatsApp(CallReminderPopup.this, number);
                                        finishFancy();
                                    }
                                } else if (selection.equals(getString(R.string.viber_message))) {
                                    Utils.sendViber(CallReminderPopup.this, number);
                                    alertDialog.dismiss();
                                    finishFancy();
                                }
                            }
                        });
                        //show the dialog
                        alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    case 2:
                        Utils.clearNotification(CallReminderPopup.this, count);
                        //look for the whatsapp number matching the contact's number
                        String match = null;
                        ArrayList<String> nums = Utils.getWhatsAppNums(CallReminderPopup.this, name);
                        //no accounts were found -- open whatsapp with the reminder's number
                        if(nums.size() == 0){
                            Utils.sendWhatsApp(CallReminderPopup.this, number);
                            finishFancy();
                        }else {
                            for (int x = 0; x < nums.size(); x++)
                                if (Utils.formatPhoneNumber(nums.get(x)).contains(Utils.formatPhoneNumber(number)) || Utils.formatPhoneNumber(number).contains(Utils.formatPhoneNumber(nums.get(x)))) {
                                    match = nums.get(x);
                                    break;
                                }
                            //could not find the matching whatsapp number
                            if (match == null || match.isEmpty()) {
                                //display a dialog with the number from the choice of whatsapp accounts
                                alertDialog = getWhatsAppNumbersDialog(CallReminderPopup.this, nums);
                                alertDialog.show();

                            } else {
                                Utils.sendWhatsApp(CallReminderPopup.this, match);
                                finishFancy();
                            }
                        }
                        break;
                    case 3:
                        Utils.clearNotification(CallReminderPopup.this, count);
                        Utils.sendViber(CallReminderPopup.this, number);
                        finishFancy();
                        break;
                }
            }
        });

        //set listener for email icon
        emailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // emails is null or empty when loadContact found no contact id or no addresses. In
                // that state the icon is also hidden, so the toast can only appear if that
                // visibility was changed elsewhere.
                if (emails != null && emails.length > 0) {
                    //if more than one email retrieved, build a dialog to choose
                    if (emails.length > 1) {
                        //builds dialog for user to choose email address
                        AlertDialog.Builder builder = new AlertDialog.Builder(CallReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle(getString(R.string.select_email));
                        builder.setItems(emails, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Get the selected email address
                                String email = emails[which].toString();
                                // Each entry has the form "<address>\n<TYPE>", built by getEmails.
                                // Taking parts[0] drops the type label and keeps the bare address
                                // for the email intent.
                                String[] parts = email.split("\\n");
                                //start the email intent with user's selected email address
                                Intent i = Utils.getEmailIntent(CallReminderPopup.this, parts[0]);
                                startActivity(i);
                                silenced = true;
                                Utils.clearNotification(CallReminderPopup.this, count);
                                alertDialog.dismiss();
                                finishFancy();
                            }
                        });
                        alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        //Get the correct email address
                        String email = emails[0].toString();
                        String[] parts = email.split("\\n");
                        //start email intent
                        Intent i = Utils.getEmailIntent(CallReminderPopup.this, parts[0]);
                        startActivity(i);
                        silenced = true;
                        Utils.clearNotification(CallReminderPopup.this, count);
                        finishFancy();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_email_address_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        //let user pick a snooze duration
        snoozeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog opens, so that touches inside the snooze dialog no longer
                // trigger the notification path in onUserInteraction.
                silenced = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(CallReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // snoozeValues are seconds. Choosing 900 adds 900 s, giving a wake time 15
                        // minutes from now.
                        final int value = snoozeValues[which];
                        final Calendar now = Calendar.getInstance();
                        now.add(Calendar.SECOND, value);
                        //check if reminder is repeatable and the snoozed time is past the reminder time
                        if (rrule != null && !rrule.isEmpty() && getNextReminderTime() > 0 && now.getTimeInMillis() > reminderTime) {
                            String time = getNextReminderTimeFormatted();
                            //reminder would be snoozed too long so warn user
                            AlertDialog.Builder builderWarn = new AlertDialog.Builder(CallReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                            builderWarn.setTitle(getString(R.string.next_due_date) + " " + time);
                            builderWarn.setMessage(getString(R.string.snooze_warning));
                            builderWarn.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            warningDialog = builderWarn.create();
                            warningDialog.show();
                        } else {
                            // The alarm, notification clear, database update and exit run 150 ms
                            // later on the main thread through a Handler created here.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //user wants to snooze a reminder, so set the alarm
                                    myApp.setReminderAlarm(now.getTimeInMillis(), count, 1);
                                    //clear notification
                                    Utils.clearNotification(CallReminderPopup.this, count);
                                    // Targets the reminder row by count, the same key loadContact
                                    // used to read it.
                                    String whereCond = "count=?";
                                    String[] whereArgs = {String.valueOf(count)};
                                    //update db
                                    ContentValues vals = new ContentValues();
                                    // snooze_time and sort_time both get the new wake time, and
                                    // the row is flagged active and snoozed.
                                    vals.put("snooze_time", now.getTimeInMillis());
                                    vals.put("sort_time", now.getTimeInMillis());
                                    vals.put("active", true);
                                    vals.put("is_snoozed", true);
                                    getContentResolver().update(DBProvider.CONTENT_URI, vals, whereCond, whereArgs);
                                    finishFancy();
                                }
                            }, 150);
                        }
                    }
                });

                // Opens the time-value editor with value_type 1, the same type
                // populateSnoozeValues filters on. When the user comes back, onResume reloads the
                // list.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallReminderPopup.this, TimeValues.class);
                        intent.putExtra("value_type", 1);
                        startActivity(intent);
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        //move on if user wants to dismiss notification
        dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss only clears the notification and closes; it does not touch the database.
                silenced = true;
                Utils.clearNotification(CallReminderPopup.this, count);
                finishFancy();
            }
        });

        //allow edit if pro version
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                silenced = true;
                // Free users get an explanation dialog with a link to PremiumTour. They stay on
                // the popup with silenced already set, so further touches post no notification.
                if (myApp.isPro()) {
                    Intent editIntent = new Intent(CallReminderPopup.this, EditCallReminder.class);
                    // rowId is the _id column read in loadContact, passed on as a string extra.
                    editIntent.putExtra("row_id", rowId);
                    startActivity(editIntent);
                    Utils.clearNotification(CallReminderPopup.this, count);
                    finishFancy();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CallReminderPopup.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(CallReminderPopup.this, PremiumTour.class);
                            startActivity(i);
                        }
                    });
                    builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        //create sharing intent if user wants to share reminder note
        noteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is offered only when the note view holds non-empty text. The builder
                // from getShareActions is given a title and its limit is set again before it is
                // shown.
                if (noteText.getText().toString() != null && !noteText.getText().toString().isEmpty()) {
                    getShareActions(noteText.getText().toString(), null).title(getString(R.string.share_note_text))
                            .limit(R.integer.no_limit).build().show();
                }
            }
        });

        //set values for card view
        loadContact();
    }

    /**
     * Lists each WhatsApp account number as a dialog item. Clicking one opens WhatsApp for
     * numbers.get(which), the index matching the array order, then closes the activity.
     */
    private AlertDialog getWhatsAppNumbersDialog(final Context context, final ArrayList<String> numbers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(context.getString(R.string.dialog_title_select_whatsapp_number));
        builder.setItems(numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.sendWhatsApp(context, numbers.get(which));
                finishFancy();
            }
        });

        return builder.create();
    }

    //returns next scheduled run time as string
    private String getNextReminderTimeFormatted() {
        // Formats the next due date with an abbreviated date and time for the snooze warning's
        // title.
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return android.text.format.DateUtils.formatDateTime(this, getNextReminderTime(), flags);
    }

    //returns next schedule run time as long
    private long getNextReminderTime() {
        // Computed by Utils.getNextDueDate from the creation time, the current reminder time and
        // the recurrence rule read in loadContact.
        return Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
    }

    private void loadContact(){
        // The count extra is re-read on every call, which lets onNewIntent reuse this method after
        // setIntent.
        count = getIntent().getIntExtra("count", -1);
        Log.d("callapp", "Count  " + count);
        // Only these columns are read. getColumnIndex below depends on the names matching this
        // projection.
        String[] projection = {"_id", "contact_id", "contact_name", "contact_number",
                "photo_uri", "repeat_text", "note", "reminder_time",
                "rrule", "created_at"};
        String whereCond = "count=?";
        String[] whereArgs = {String.valueOf(count)};

        Cursor rems = getContentResolver().query(DBProvider.CONTENT_URI, projection, whereCond, whereArgs, null);
        // If no row has this count, the fields and views keep whatever they held before; on a
        // fresh start the card stays at its layout defaults.
        if (rems.moveToFirst()) {
            name = rems.getString(rems.getColumnIndex("contact_name"));
            number = rems.getString(rems.getColumnIndex("contact_number"));
            repeat = rems.getString(rems.getColumnIndex("repeat_text"));
            note = rems.getString(rems.getColumnIndex("note"));
            uri = rems.getString(rems.getColumnIndex("photo_uri"));
            rowId = rems.getString(rems.getColumnIndex("_id"));
            reminderTime = rems.getLong(rems.getColumnIndex("reminder_time"));
            rrule = rems.getString(rems.getColumnIndex("rrule"));
            createdAt = rems.getLong(rems.getColumnIndex("created_at"));
            // The photo is loaded with this stored contact_id at high resolution. A null result,
            // whether there is no id, no photo or a failed load, falls back to the placeholder
            // drawable.
            contactId = rems.getString(rems.getColumnIndex("contact_id"));

            //Get the contact photo for contact photo image view
            Bitmap photo = getContactPhoto(contactId, true);
            //if user has picture set it as his image
            if (photo != null)
                contactPhoto.setImageBitmap(photo);
            else
                contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);

            //format the phone number to the country's standards
            number = PhoneNumberUtils.formatNumber(number);
            // The stored photo_uri string, when present, becomes contactUri, the URI passed to
            // showQuickContact by both profile click listeners.
            if (uri != null && !uri.isEmpty())
                contactUri = Uri.parse(uri);
            // An empty or null note hides the whole note container, which also removes its share
            // click target.
            if (note == null || note.isEmpty())
                noteContainer.setVisibility(View.GONE);// Hide the note if it's empty
            else
                noteContainer.setVisibility(View.VISIBLE);

            //Set the card view values
            nameText.setText(name);
            numberText.setText(getString(R.string.phone) + ":  " + number);
            noteText.setText(note);
            emails = null;
            // From here on, contactId is the id found for the formatted number, not the stored
            // contact_id. The profile listeners and the notification's photo use this value.
            contactId = Utils.getContactId(this, number);
            if (contactId != null) {
                //get the emails list
                emails = getEmails(contactId);
            }
            // The email icon is shown only when at least one address was found.
            if (emails == null || emails.length == 0)
                emailIcon.setVisibility(View.GONE);
            else
                emailIcon.setVisibility(View.VISIBLE);
        }
        // The cursor is closed whether or not a row was found.
        rems.close();
    }

    @Override
    public String toString() {
        return "RenderScript";
    }

    //run exit animation
    private void finishFancy() {
        // overridePendingTransition is called right after finish so that the slide_out_down exit
        // replaces the default close animation.
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Reads snooze durations stored with time_value_type 1. They are sorted ascending by
     * time_value, so the dialog lists the shortest first.
     */
    private void populateSnoozeValues() {
        //get snooze time values from db
        String[] projection = {"time_value", "time_value_type"};
        String whereCond = "time_value_type" + "=?";
        String[] whereArgs = {String.valueOf(1)};

        Cursor timeVals = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, whereCond, whereArgs, "time_value");
        // When no rows exist, the arrays are left unchanged, which means still null on the first
        // run.
        if (timeVals.moveToFirst()) {
            //get values list
            snoozeValueLabels = new String[timeVals.getCount()];
            snoozeValues = new int[timeVals.getCount()];
            for (int x = 0; x < timeVals.getCount(); x++) {
                snoozeValues[x] = timeVals.getInt(timeVals.getColumnIndex("time_value"));
                // Labels are derived from the seconds value by Utils.timeConversion, one label per
                // row, so both arrays keep the same length.
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);//populate the labels for displaying
                //move to next row
                timeVals.moveToNext();
            }
        }
        if (timeVals != null)
            timeVals.close();
    }

    /**
     * Back plays the slide-out exit through finishFancy, and the event is still passed to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //move back
        if(keyCode == KeyEvent.KEYCODE_BACK)
            finishFancy();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dismisses any open chooser or snooze warning once the activity is no longer visible, so
        // no dialog stays attached to it.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if(warningDialog != null && warningDialog.isShowing())
            warningDialog.dismiss();
        super.onStop();
    }

    /**
     * The snooze list is rebuilt on every resume, including the first, before any snooze dialog
     * can read it. This picks up edits made in TimeValues.
     */
    @Override
    protected void onResume() {
        //refresh the snooze values, they may have been edited
        populateSnoozeValues();
        super.onResume();
    }

    //method to actually retrieve the email address
    public CharSequence[] getEmails(String contactId) {
        // Each result entry is "<address>\n<TYPE>", for example "<address>\nHOME". If the query
        // fails before the array is created, the exception is printed and null is returned, which
        // the callers treat as no email.
        Cursor emailCur;
        CharSequence[] emails = null;
        emailTypes = new ArrayList<>();
        //get the emails
        try {
            emailCur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
                            + " = ?", new String[]{contactId}, null);
            if (emailCur.moveToFirst()) {
                // The array is sized from the cursor count and filled in row order, advancing the
                // cursor once per entry.
                emails = new String[emailCur.getCount()];
                for (int x = 0; x < emailCur.getCount(); x++) {
                    //Get the emails list if multiple email addresses
                    emails[x] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)) + '\n' +
                            getEmailType(emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2))).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            emailCur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emails;
    }

    /**
     * Maps the Email DATA2 type code to a localized label. Home, work and mobile get their own
     * labels, while TYPE_OTHER and every unlisted code, including custom types, become "other".
     */
    private String getEmailType(int type) {
        String typeName;
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeName = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeName = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                typeName = getString(R.string.other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeName = getString(R.string.mobile);
                break;
            default:
                typeName = getString(R.string.other);
        }
        return typeName;
    }

    @Override
    public void onUserInteraction() {
        // onUserInteraction runs on the first touch or key event sent to the activity, before any
        // view handles the click. That first interaction posts a notification with dismiss, snooze
        // and call actions, plus a content tap that reopens this popup for the same count.
        if (!silenced) {//no action was taken on the pop up window yet, so turn it into a notification
            int dismiss = 1;
            int call = 3;
            Utils.clearNotification(this, count);
            //set the notification intent
            Intent resultIntent = new Intent(this, CallReminderPopup.class);
            resultIntent.putExtra("count", count);
            // NEW_TASK with CLEAR_TASK reopens the popup in a fresh task. FLAG_UPDATE_CURRENT with
            // request code count makes a repeat for the same reminder refresh its extras.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, count, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Dismiss and call target the same receiver and differ only in extras, which do not
            // tell PendingIntents apart. Their separate request codes from getActionCount keep
            // them distinct.
            Intent dismissIntent = new Intent(this, NotificationActionButtonReciever.class);
            dismissIntent.putExtra("count", count);
            dismissIntent.putExtra("type", dismiss);
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, myApp.getActionCount(),
                    dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent callIntent = new Intent(this, NotificationActionButtonReciever.class);
            callIntent.putExtra("count", count);
            callIntent.putExtra("type", call);
            callIntent.putExtra("phone_number", number);
            PendingIntent callPendingIntent = PendingIntent.getBroadcast(this,
                    myApp.getActionCount(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Snooze from the notification goes to SnoozeActionActivity with the reminder's count,
            // not back to this popup.
            Intent snoozeIntent = new Intent(this, SnoozeActionActivity.class);
            snoozeIntent.putExtra("count", count);
            snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, myApp.getActionCount(),
                    snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //build notificaiton
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_call)
                    .setContentTitle(getString(R.string.call) + " " + name).setContentText(getString(R.string.tap_here_for_more_details))
                    .setSubText(number).setWhen(0).setContentIntent(resultPendingIntent).addAction(0, getString(R.string.dismiss),
                            dismissPendingIntent).addAction(0, getString(R.string.snooze), snoozePendingIntent).addAction(0, getString(R.string.call), callPendingIntent);
            //set contact photo
            if (contactId != null) {
                // The large icon uses the low-resolution photo. The expanded style shows the note
                // as big text when a note exists, otherwise the high-resolution photo when a
                // low-resolution one was found. The notification is marked ongoing unless the
                // persistent_notification preference is turned off.
                userPhoto = getContactPhoto(contactId, false);
                mBuilder.setLargeIcon(userPhoto);
            }
            //set style
            if (note != null && !note.isEmpty())//user has note, so show it as big text
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(note));
            else if (userPhoto != null)//otherwise, user doesn't have a note, so add picture as the style
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getContactPhoto(contactId, true)));
            //notification should be persistent if user preference is set
            if (myApp.getBoolean("persistent_notification", true))
                mBuilder.setOngoing(true);

            //show the notification
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posted under id count, the same id Utils.clearNotification receives elsewhere in
            // this class.
            mNotifyMgr.notify(count, mBuilder.build());
            silenced = true;
        }
        super.onUserInteraction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come before loadContact, which reads the count extra from getIntent().
        // Without it, the card would reload the previous reminder.
        setIntent(intent);
        loadContact();
        super.onNewIntent(intent);
    }

    //get the contact photo
    private Bitmap getContactPhoto(String phoneContactID, boolean highRes) {
        // Returns null when the id is null, the contact has no photo stream, or anything throws. A
        // non-numeric id fails in the Long conversion and is caught. highRes chooses the larger
        // stored photo when one exists.
        Uri my_person_uri;
        InputStream photoDataStream;
        Bitmap bitmap = null;
        Bitmap photo = null;
        try {
            if(phoneContactID != null) {
                my_person_uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(phoneContactID));
                photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), my_person_uri, highRes);

                // The stream is closed after decoding. BitmapFactory returns null for data it
                // cannot decode, which callers treat as no photo.
                if (photoDataStream != null) {
                    photo = BitmapFactory.decodeStream(photoDataStream);
                    photoDataStream.close();
                }
                bitmap = photo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //used for whatsapp support, searches for contacts number by their name
    public String getWhatsAppNumber(String contactName) {
        String whatsAppNumber = null;
        String whatsAppContactId = null;

        //from contacts list, identify contact's whatsapp ID
        Cursor cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?",
                new String[]{"com.whatsapp", contactName}, null);

        if (cursor.moveToFirst())
            whatsAppContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));

        if (cursor != null)
            cursor.close();

        //if whatsapp contact is found
        if (whatsAppContactId != null && !whatsAppContactId.isEmpty()) {
            //find the number from the id
            Cursor whatsAppContactCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA3},
                    ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                    new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsAppContactId}, null);

            if (whatsAppContactCursor.moveToFirst()) {
                whatsAppNumber = whatsAppContactCursor.getString(0);
                if (whatsAppNumber.startsWith("Message ")) {
                    whatsAppNumber = whatsAppNumber.replace("Message ", "");
                }
            }

            if (whatsAppContactCursor != null)
                whatsAppContactCursor.close();
        }
        return whatsAppNumber;
    }

    private BottomSheet.Builder getShareActions(String message, String path) {
        //build the intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        if (path != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            shareIntent.setType("image/*");
        }
        //get resolved apps
        BottomSheet.Builder bsDialog = new BottomSheet.Builder(this).grid();
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        // Each sheet item's id is its index in list. The click listener relies on this to map
        // which back to the chosen ResolveInfo.
        for (int i = 0; i < list.size(); i++)
            bsDialog.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        bsDialog.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, final int which) {
                final ActivityInfo info = list.get(which).activityInfo;
                final ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
                // A clone of the shared intent is aimed explicitly at the chosen component and
                // started in a new task. The original intent stays unchanged for later picks.
                Intent i = (Intent) shareIntent.clone();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                startActivity(i);
                Utils.clearNotification(CallReminderPopup.this, count);
                // This path ends with plain finish(), so the slide-out animation of finishFancy is
                // not played here.
                CallReminderPopup.this.finish();
            }
        });
        bsDialog.limit(R.integer.bs_initial_grid_row);
        return bsDialog;
    }
}
