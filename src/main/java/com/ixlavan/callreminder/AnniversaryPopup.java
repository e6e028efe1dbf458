/*
 * Shows a dimmed popup for an anniversary reminder. It loads one reminder row from DBProvider by
 * the integer "count" extra, then the linked contact's photo, email addresses and phone numbers
 * from the system contacts provider. Icons on the popup call, message, email, snooze or dismiss,
 * and each path that acts clears the notification with id count and closes the window with a
 * slide-out animation. Snoozing writes a new time back to the same row and sets an alarm through
 * MyApplication. The first user interaction while silenced is false posts a notification that
 * reopens this popup for the same count, and onNewIntent reloads everything for a new count.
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

public class AnniversaryPopup extends AppCompatActivity {

    CardView cardView;
    TextView nameText, repeatText, noteText;
    /**
     * Values read from the reminder row by loadContact; a null contactId switches off the photo,
     * email and phone lookups and makes the name and photo taps show a toast.
     */
    String name, repeat, note, contactId;
    long createdAt;
    long reminderTime;
    LinearLayout noteContainer, nameContainer;
    /**
     * Parallel arrays filled by populateSnoozeValues: snoozeValues[i] holds a number of seconds
     * and snoozeValueLabels[i] its display text, so the index picked in the dialog selects the
     * matching number.
     */
    int[] snoozeValues;
    String[] snoozeValueLabels;
    MyApplication myApp;
    Uri contactUri;
    String rowId, uri;
    /**
     * Set once the user snoozes, dismisses or emails, or once the interaction notification has
     * been posted; while it is false, onUserInteraction posts that notification.
     */
    boolean silenced = false;
    AlertDialog alertDialog, warningDialog;
    String rrule;
    ImageView callIcon, emailIcon, dismissIcon, snoozeIcon, contactPhoto, textIcon;
    Bitmap userPhoto;
    /**
     * Reminder key taken from the intent's "count" extra, -1 if absent; it is the DB selection
     * value, the notification id and the PendingIntent request code.
     */
    int count;
    /**
     * Each entry is an address, a newline, then an upper-cased type label; null when the contact
     * has no addresses or the query failed.
     */
    CharSequence[] emails;
    ScrollView scrollView;
    /**
     * After loadContact, phoneNumbers is never null, which the call and text handlers rely on when
     * they check its size.
     */
    ArrayList<String> emailTypes, phoneNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plays the slide-up entry animation; finishFancy plays the matching slide-out on close.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        myApp = ((MyApplication) getApplication());
        // Only when this preference is on does the window turn the screen on and show above the
        // lock screen.
        if (myApp.getBoolean("show_on_lock_screen_popup_windows", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // Only the themed layout is looked up for a card_view, so cardView is assigned and tinted
        // only in this branch and stays null otherwise.
        if (myApp.getBoolean("theme_popup_windows", false)) {
            setContentView(R.layout.activity_anniversary_popup_themed);
            cardView = (CardView) findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(myApp.getThemeColor());
        } else {
            setContentView(R.layout.activity_anniversary_popup);
        }
        // Darkens the content behind the popup, using a dim amount of 0.75 together with
        // FLAG_DIM_BEHIND.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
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
        // Tapping the photo, or the name container below, opens the system quick-contact card
        // anchored on the photo and pointed at contactUri; without a contact id only a toast is
        // shown.
        contactPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactId != null) {
                    ContactsContract.QuickContact.showQuickContact(AnniversaryPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                } else {
                    Toast.makeText(AnniversaryPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactId != null) {
                    ContactsContract.QuickContact.showQuickContact(AnniversaryPopup.this, contactPhoto, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
                } else {
                    Toast.makeText(AnniversaryPopup.this, getString(R.string.contact_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Zero numbers gives a toast and keeps the popup open; exactly one is dialled at once; two
        // or more open a chooser whose picked index maps straight back into phoneNumbers.
        callIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (phoneNumbers.size() == 0) {
                    myApp.shortToast(getString(R.string.no_phone_numbers));
                } else if (phoneNumbers.size() == 1) {
                    Utils.call(AnniversaryPopup.this, phoneNumbers.get(0));
                    Utils.clearNotification(AnniversaryPopup.this, count);
                    finishFancy();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AnniversaryPopup.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.select_phone_number));
                    builder.setItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.call(AnniversaryPopup.this, phoneNumbers.get(which));
                            Utils.clearNotification(AnniversaryPopup.this, count);
                            finishFancy();
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
        textIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (phoneNumbers.size() == 0) {
                    myApp.shortToast(getString(R.string.no_phone_numbers));
                } else {
                    // The notification is cleared before branching on the sms_client preference,
                    // which must parse as an integer. Values 0, 2 and 3 go straight to SMS on the
                    // first number, WhatsApp or Viber; 1 asks which one; any other value sends
                    // nothing and leaves the popup open.
                    Utils.clearNotification(AnniversaryPopup.this, count);
                    switch (Integer.valueOf(myApp.getString("sms_client", "0"))) {
                        case 0:
                            Utils.shareWithSms(AnniversaryPopup.this, phoneNumbers.get(0), note);
                            finishFancy();
                            break;
                        case 1:
                            CharSequence smsMessageOptions[] = new CharSequence[]{getString(R.string.sms_message),
                                    getString(R.string.whatsapp_message),
                                    getString(R.string.viber_message)};
                            AlertDialog.Builder builder = new AlertDialog.Builder(AnniversaryPopup.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.dialog_sms_choice));
                            builder.setItems(smsMessageOptions, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The chosen label is compared with the same string resources
                                    // used to build the list, so each branch matches the app whose
                                    // label was tapped.
                                    String selectedValue = (String) smsMessageOptions[i];
                                    if (selectedValue.equals(getString(R.string.sms_message))) {
                                        Utils.shareWithSms(AnniversaryPopup.this, phoneNumbers.get(0), note);
                                    } else if (selectedValue.equals(getString(R.string.whatsapp_message))) {
                                        Utils.shareWithWhatsApp(AnniversaryPopup.this, note);
                                    } else if (selectedValue.equals(getString(R.string.viber_message))) {
                                        Utils.shareWithViber(AnniversaryPopup.this, note);
                                    }
                                    alertDialog.dismiss();
                                    finishFancy();
                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                            break;
                        case 2:
                            Utils.shareWithWhatsApp(AnniversaryPopup.this, note);
                            finishFancy();
                            break;
                        case 3:
                            Utils.shareWithViber(AnniversaryPopup.this, note);
                            finishFancy();
                            break;
                    }
                }
            }
        });
        emailIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a single address the mail is started at once; with several, a chooser lists
                // them with their type labels.
                if (emails == null || emails.length <= 0) {
                    Toast.makeText(getApplicationContext(),
                            R.string.no_email_address_found, Toast.LENGTH_LONG).show();
                } else if (emails.length > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AnniversaryPopup.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.select_email));
                    builder.setItems(emails, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Entries are the address and type label joined by a newline, so the
                            // first part after splitting is the bare address for the email intent,
                            // and the note becomes the body text.
                            String[] parts = emails[which].toString().split("\\n");
                            Intent emailIntent = Utils.getEmailIntent(AnniversaryPopup.this, parts[0]);
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, note);
                            startActivity(emailIntent);
                            silenced = true;
                            Utils.clearNotification(AnniversaryPopup.this, count);
                            alertDialog.dismiss();
                            finishFancy();
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    String[] parts = emails[0].toString().split("\\n");
                    Intent emailIntent = Utils.getEmailIntent(AnniversaryPopup.this, parts[0]);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, note);
                    startActivity(emailIntent);
                    silenced = true;
                    Utils.clearNotification(AnniversaryPopup.this, count);
                    finishFancy();
                }
            }
        });
        snoozeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opening the snooze list already silences the popup, so later interactions post
                // no notification even if the list is cancelled.
                silenced = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(AnniversaryPopup.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.snooze));
                builder.setItems(snoozeValueLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked value counts seconds from now; a value of 600 moves the
                        // snooze target ten minutes ahead.
                        int selected = snoozeValues[which];
                        final Calendar now = Calendar.getInstance();
                        now.add(Calendar.SECOND, selected);
                        // For a repeating reminder with a positive next due date, a snooze that
                        // lands after the stored reminder_time is refused. A warning shows the
                        // next due date, nothing is written, and the popup stays open.
                        if (rrule != null && !rrule.isEmpty() && getNextReminderTime() > 0 && (now.getTimeInMillis() > reminderTime)) {
                            String nextDueDate = getNextReminderTimeFormatted();
                            AlertDialog.Builder builder = new AlertDialog.Builder(AnniversaryPopup.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.next_due_date) + " " + nextDueDate);
                            builder.setMessage(getString(R.string.snooze_warning));
                            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            warningDialog = builder.create();
                            warningDialog.show();
                        } else {
                            // Otherwise the alarm is set for the snoozed time and the row is
                            // updated on the main thread 150 ms later, and only then does the
                            // popup close.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    myApp.setReminderAlarm(now.getTimeInMillis(), count, 7);
                                    Utils.clearNotification(AnniversaryPopup.this, count);
                                    // The row with this count gets the snoozed time as both
                                    // snooze_time and sort_time and is flagged active and snoozed.
                                    String whereString = "count=?";
                                    String[] whereArgument = new String[]{String.valueOf(count)};
                                    ContentValues values = new ContentValues();
                                    values.put("snooze_time", now.getTimeInMillis());
                                    values.put("sort_time", now.getTimeInMillis());
                                    values.put("active", true);
                                    values.put("is_snoozed", true);
                                    getContentResolver().update(DBProvider.CONTENT_URI, values, whereString, whereArgument);
                                            finishFancy();
                                }
                            }, 150);
                        }
                    }
                });
                // The edit button opens the TimeValues screen for value type 1, the same type
                // populateSnoozeValues queries; onResume reloads the list on return.
                builder.setPositiveButton(getString(R.string.edit_values), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AnniversaryPopup.this, TimeValues.class);
                        intent.putExtra("value_type", 1);
                        startActivity(intent);
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
        // Dismiss only clears the notification and closes; the reminder row is left unchanged.
        dismissIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                silenced = true;
                Utils.clearNotification(AnniversaryPopup.this, count);
                finishFancy();
            }
        });
        // Runs after every listener is attached, filling phoneNumbers, emails and the note that
        // those listeners read.
        loadContact();
    }

    /**
     * Formats the next due date with abbreviated date and time in the device locale.
     */
    private String getNextReminderTimeFormatted() {
        return DateUtils.formatDateTime(this, getNextReminderTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Depends on createdAt, reminderTime and rrule set by loadContact, so it gives meaningful
     * results only after that has run.
     */
    private long getNextReminderTime() {
        return Utils.getNextDueDate(this, createdAt, reminderTime, rrule);
    }

    private void loadContact() {
        count = getIntent().getIntExtra("count", -1);
        Log.d("ixlavan", "Count  " + count);
        String[] projection = {"_id", "contact_id", "contact_name", "contact_number", "photo_uri", "repeat_text", "note", "reminder_time", "rrule", "created_at"};
        String SELECTION = "count=?";
        String[] selectionArgs = {String.valueOf(count)};
        // Looks up the reminder row keyed by count; only the first match is read.
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, SELECTION, selectionArgs, null);
        // When no row matches, the fields keep their earlier values and the views are left as they
        // were.
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor
                    .getColumnIndex("contact_name"));
            repeat = cursor.getString(cursor
                    .getColumnIndex("repeat_text"));
            note = cursor.getString(cursor
                    .getColumnIndex("note"));
            uri = cursor.getString(cursor
                    .getColumnIndex("photo_uri"));
            rowId = cursor.getString(cursor
                    .getColumnIndex("_id"));
            reminderTime = cursor.getLong(cursor
                    .getColumnIndex("reminder_time"));
            rrule = cursor.getString(cursor
                    .getColumnIndex("rrule"));
            createdAt = cursor.getLong(cursor
                    .getColumnIndex("created_at"));

            contactId = cursor.getString(cursor
                    .getColumnIndex("contact_id"));
            // The high-resolution photo is used on the popup; the placeholder drawable is shown
            // when the contact or its photo is missing.
            Bitmap bm = getContactPhoto(contactId, true);
            if (bm != null) {
                contactPhoto.setImageBitmap(bm);
            } else {
                contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
            }
            // contactUri is parsed from the stored photo_uri column and is what the quick-contact
            // card opens; it keeps its earlier value when that column is null or empty.
            if (uri != null && !uri.isEmpty()) {
                contactUri = Uri.parse(uri);
            }
            // The note area is hidden for a null or empty note.
            if (note == null || note.isEmpty()) {
                noteContainer.setVisibility(View.GONE);
            } else {
                noteContainer.setVisibility(View.VISIBLE);
            }
            nameText.setText(name);
            noteText.setText(note);
            // The email icon is shown only when at least one address was found.
            emails = contactId != null ? getEmails(contactId) : null;
            if (emails == null || emails.length == 0) {
                emailIcon.setVisibility(View.GONE);
            } else {
                emailIcon.setVisibility(View.VISIBLE);
            }
        }
        cursor.close();
        // Runs after the cursor is closed and uses whatever contactId holds then; with no contact
        // an empty list is used so the size checks still work.
        phoneNumbers = contactId != null ? getAllPhoneNumber(contactId) : new ArrayList<String>();
    }

    @Override
    public String toString() {
        return "RenderScript";
    }

    /**
     * finish comes first so that the following overridePendingTransition applies the slide-out
     * animation to this closing.
     */
    private void finishFancy() {
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    /**
     * Reads every time value of type 1, sorted ascending by time_value, and fills both snooze
     * arrays in that order. When no rows match, both arrays keep their earlier contents, which is
     * null on the first call.
     */
    private void populateSnoozeValues() {
        String projection[] = new String[]{"time_value",
                "time_value_type"};
        String SELECTION = "time_value_type=?";
        String[] selectionArgs = {String.valueOf(1)};
        Cursor c = getContentResolver().query(DBProvider.TIME_VALUES_CONTENT_URI, projection, SELECTION, selectionArgs, "time_value");
        if (c.moveToFirst()) {
            snoozeValueLabels = new String[c.getCount()];
            snoozeValues = new int[c.getCount()];
            for (int x = 0; x < c.getCount(); x++) {
                snoozeValues[x] = c.getInt(c.getColumnIndex("time_value"));
                // Utils.timeConversion turns the seconds count into the label shown in the snooze
                // dialog.
                snoozeValueLabels[x] = Utils.timeConversion(snoozeValues[x]);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dismisses any dialog still showing when the activity stops, so none is left tied to a
        // window that is going away.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Reloading on each resume picks up edits made in the TimeValues screen.
        populateSnoozeValues();
        super.onResume();
    }

    /**
     * Queries every email row of the contact and builds one entry per row in cursor order. Returns
     * null when there are no rows or the query throws, since the exception is only printed.
     */
    public CharSequence[] getEmails(String contactId) {
        CharSequence[] result = null;
        emailTypes = new ArrayList<String>();
        try {
            Cursor emailCur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
                            + " = ?", new String[]{contactId}, null);
            if (emailCur.moveToFirst()) {
                result = new String[emailCur.getCount()];
                for (int x = 0; x < emailCur.getCount(); x++) {
                    result[x] = emailCur
                            .getString(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                            + "\n"
                            + getEmailType(emailCur
                            .getInt(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            emailCur.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the contacts provider's email type codes to localised labels; any code not listed falls
     * back to the "other" label.
     */
    private String getEmailType(int i) {
        switch (i) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                return getString(R.string.home);
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                return getString(R.string.work);
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                return getString(R.string.other);
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                return getString(R.string.mobile);
            default:
                return getString(R.string.other);
        }
    }

    /**
     * Collects the NUMBER column of every phone row for the contact in cursor order; duplicates
     * are kept, and an empty list means no numbers.
     */
    private ArrayList<String> getAllPhoneNumber(String contactId) {
        ArrayList<String> contactList = new ArrayList<String>();
        Cursor cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        while (cur.moveToNext()) {
            contactList.add(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }
        if (cur != null) {
            cur.close();
        }
        return contactList;
    }

    @Override
    public void onUserInteraction() {
        if (!silenced) {
            Utils.clearNotification(AnniversaryPopup.this, count);
            Intent resultIntent = new Intent(AnniversaryPopup.this, AnniversaryPopup.class);
            resultIntent.putExtra("count", count);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With count as the request code and FLAG_UPDATE_CURRENT, each reminder keeps its own
            // PendingIntent, and its extras are refreshed on every post.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            AnniversaryPopup.this,
                            count,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(AnniversaryPopup.this)
                    .setSmallIcon(R.drawable.ic_notification_anniversary)
                    .setContentTitle(AnniversaryPopup.this.name)
                    .setContentText(getString(R.string.anniversary_reminder))
                    .setWhen(0)
                    .setContentIntent(resultPendingIntent);
            // The low-resolution photo becomes the large icon; with no contact id none is set.
            if (contactId != null) {
                userPhoto = getContactPhoto(contactId, false);
                mBuilder.setLargeIcon(userPhoto);
            }
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(count, mBuilder.build());
            silenced = true;
        }
        super.onUserInteraction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first so that loadContact reads the new intent's count instead of
        // the one that started the activity.
        setIntent(intent);
        loadContact();
        super.onNewIntent(intent);
    }

    /**
     * Returns the contact's photo at high or low resolution, or null when the id is null, no photo
     * exists, or opening or decoding fails. The id must parse as a long; a non-numeric id ends in
     * the catch and yields null.
     */
    private Bitmap getContactPhoto(final String id, final boolean hiRes) {
        Bitmap photo = null;
        if (id != null) {
            try {
                InputStream inputStream = ContactsContract.Contacts
                        .openContactPhotoInputStream(getContentResolver(),
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)),
                                hiRes);
                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                return photo;
            } catch (Exception e) {
                e.printStackTrace();
                photo = null;
            }
        }
        return photo;
    }
}
