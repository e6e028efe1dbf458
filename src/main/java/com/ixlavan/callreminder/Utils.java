/*
 * Static helpers for a reminder app on Android, with no shared state: each call takes a Context
 * and works only through platform services, content providers and intents. Launchers for calls,
 * texts, email and two messaging apps use isPhone to choose between acting directly and showing a
 * chooser. Contact helpers query the contacts provider for ids, names, numbers, organization data
 * and photos. Recurrence helpers compute the next occurrence of a reminder: getNextDueDate expands
 * most rules with the iCal iterator library, and hands hourly rules to getNextHourlyDueDate, which
 * steps forward by hand using the COUNT, INTERVAL and UNTIL parsers below it. The duration
 * formatters turn a count of seconds into readable text.
 */
package com.ixlavan.callreminder;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.ical.compat.jodatime.DateTimeIteratorFactory;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Has no fields or instance methods, so every helper is called statically and keeps nothing
 * between calls.
 */
public class Utils {

    /**
     * Converts density-independent pixels to pixels with the display metrics of the given
     * resources.
     */
    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        // The cast truncates toward zero: 10.5 dp at density 1.5 is 15.75 px and returns 15.
        return (int) px;
    }

    /**
     * Treats the device as a phone only when it reports the telephony feature; tablets without a
     * radio return false, and callers then fall back to a chooser.
     */
    public static boolean isPhone(Context context) {
        PackageManager pManager = context.getPackageManager();
        return pManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Opens a compose screen addressed to the number through an smsto: URI, without a prefilled
     * body.
     */
    public static void sendSms(Context context, String phoneNumber) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // NEW_TASK is needed because the context may be an application or service context rather
        // than an activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On a phone the intent goes straight to the default handler; elsewhere the user picks an
        // app from a chooser, since no default texting app may exist.
        if (isPhone(context)) {
            context.startActivity(sendIntent);
        } else {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choose_application_to_send_sms)));
        }
    }

    /**
     * Sends a text in the background without opening any screen; it does nothing unless number and
     * message are both non-null and the device has telephony.
     */
    public static void sendSmsSilently(Context context, String phoneNumber, String message) {

        if ((phoneNumber != null && message != null) && (isPhone(context))) {
            SmsManager smsManager = SmsManager.getDefault();
            // Splits the message into carrier-sized parts so the signature can be added to each
            // part.
            ArrayList<String> dividedMessage = smsManager.divideMessage(message);
            // Asks the application object for the sms_signature string with an empty default, so
            // an unset signature adds nothing.
            String signature = ((MyApplication) context.getApplicationContext()).getString("sms_signature","");
            // Each part is sent on its own; a long message split into two parts arrives as two
            // separate sends, each ending with the signature.
            for (int x = 0; x < dividedMessage.size(); x++) {
                try {
                    String smsMessage = dividedMessage.get(x);
                    if (signature != null) {
                        if (!signature.isEmpty()) {
                            smsMessage = smsMessage + "\n" + signature;
                        }
                    }
                    // The part is divided again because adding the signature can push it past one
                    // segment; a multipart send keeps it as one logical message.
                    smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(smsMessage), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Insert the message to the sms box before Kit Kat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ContentValues values = new ContentValues();
                values.put("address", phoneNumber);
                values.put("body", message);
                try {
                    context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports whether the first messaging app's package is installed; the lookup throws
     * NameNotFoundException when it is absent, which becomes false.
     */
    public static boolean isWhatsAppInstalled(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            return (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same check as above for the second messaging app's package.
     */
    public static boolean isViberInstalled(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            return (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a compose screen for the number with the message prefilled through the sms_body extra;
     * VIEW is used here instead of SENDTO so the body extra is picked up.
     */
    public static void shareWithSms(Context context, String phoneNumber, String message) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", message);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isPhone(context)) {
            context.startActivity(sendIntent);
        } else {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.choose_application_to_send_sms)));
        }
    }

    /**
     * Shares plain text through the first messaging app; the package lookup is only a presence
     * check, and a missing package shows a toast instead of starting anything.
     */
    public static void shareWithWhatsApp(Context context, String message) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            // Pinning the package limits the chooser to that one app.
            i.setPackage("com.whatsapp");
            i.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(i, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, R.string.whatsapp_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chat with the number in the first messaging app through an smsto: URI, or shows the
     * not-installed toast.
     */
    public static void sendWhatsApp(Context context, String number) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            Uri uri = Uri.parse("smsto:" + number);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setPackage("com.whatsapp");
            context.startActivity(Intent.createChooser(i, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, R.string.whatsapp_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the messaging-app numbers of a contact by id: first finds a raw contact of that app's
     * account type for the contact, then reads DATA3 of its profile data rows; returns an empty
     * list for a null id or no match.
     */
    public static ArrayList<String> getWhatsAppNumbers(Context context, String contactId) {

        ArrayList<String> whatsAppNumbers = new ArrayList<>();
        if (contactId != null) {
            String rawContactId = null;
            Cursor cursor1 = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.RawContacts.CONTACT_ID + " = ?",
                    new String[]{"com.whatsapp", contactId}, null);

            // Only the first matching raw contact is used; any other raw contacts of that account
            // for the same contact are ignored.
            if (cursor1.moveToFirst()) {
                rawContactId = cursor1.getString(cursor1.getColumnIndex(ContactsContract.RawContacts._ID));
            }
            cursor1.close();
            if (rawContactId != null && !rawContactId.isEmpty()) {
                Cursor cursor2 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.DATA3},
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                        new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", rawContactId}, null);

                if (cursor2 != null) {
                    if (cursor2.moveToFirst()) {
                        // Walks every row by count, advancing the cursor at the end of each pass,
                        // since moveToFirst already placed it on row one.
                        for (int x = 0; x < cursor2.getCount(); x++) {
                            String phoneNumber = cursor2.getString(0);
                            // DATA3 can hold a label such as "Message +123"; stripping the word
                            // leaves "+123". replace removes every occurrence of the text, not
                            // only the leading one.
                            if (phoneNumber.startsWith("Message ")) {
                                phoneNumber = phoneNumber.replace("Message ", "");
                            }
                            whatsAppNumbers.add(phoneNumber);
                            cursor2.moveToNext();
                        }
                    }
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
        return whatsAppNumbers;
    }

    /**
     * Same lookup as getWhatsAppNumbers but keyed by display name, and it collects numbers from
     * every matching raw contact instead of only the first.
     */
    public static ArrayList<String> getWhatsAppNums(Context context, String contactName) {

        ArrayList<String> whatsAppNumbers = new ArrayList<>();
        Cursor cursor1 = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?",
                new String[]{"com.whatsapp", contactName}, null);

        Cursor cursor2 = null;
        while (cursor1.moveToNext()) {
            String rawContactId = cursor1.getString(cursor1.getColumnIndex(ContactsContract.RawContacts._ID));
            // The data cursor from the previous raw contact is closed before a new one is opened,
            // so only one is open at a time; the last is closed after the loop.
            if (cursor2 != null) {
                cursor2.close();
            }
            cursor2 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA3},
                    ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                    new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", rawContactId}, null);
            while (cursor2.moveToNext()) {
                String phoneNumber = cursor2.getString(0);
                // Unlike getWhatsAppNumbers, empty or null values are skipped before the prefix is
                // stripped.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (phoneNumber.startsWith("Message ")) {
                        phoneNumber = phoneNumber.replace("Message ", "");
                    }
                    whatsAppNumbers.add(phoneNumber);
                }
            }
        }

        if (cursor1 != null) {
            cursor1.close();
        }
        if (cursor2 != null) {
            cursor2.close();
        }
        return whatsAppNumbers;
    }

    /**
     * Builds, but does not show, a list dialog of the given numbers; tapping one opens a chat with
     * it through sendWhatsApp.
     */
    public static AlertDialog getWhatsAppNumbersDialog(final Context context, final ArrayList<String> numbers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(context.getString(R.string.dialog_title_select_whatsapp_number));
        builder.setItems(numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // which is the tapped row's position, so it indexes the same list that produced
                // the items; the list must not change while the dialog is open.
                sendWhatsApp(context, numbers.get(which));

            }
        });
        return builder.create();
    }

    /**
     * Shares plain text through the second messaging app, or shows its not-installed toast.
     */
    public static void shareWithViber(Context context, String message) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.setPackage("com.viber.voip");
            i.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(Intent.createChooser(i, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, R.string.viber_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a chat with the number in the second messaging app through an smsto: URI, or shows its
     * not-installed toast.
     */
    public static void sendViber(Context context, String number) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.viber.voip", PackageManager.GET_META_DATA);
            Uri uri = Uri.parse("smsto:" + number);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setPackage("com.viber.voip");
            context.startActivity(Intent.createChooser(i, ""));
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, R.string.viber_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes one event row from the calendar provider by id; ids of zero or below are treated as
     * no event and ignored.
     */
    public static void deleteCalendarEvent(Context context, long eventId) {
        if (eventId > 0) {
            Uri eventUri;
            // API level 7 and below used the older calendar authority, so the base URI depends on
            // the platform version.
            if (android.os.Build.VERSION.SDK_INT <= 7) {
                eventUri = Uri.parse("content://calendar/events");
            } else {
                eventUri = Uri.parse("content://com.android.calendar/events");
            }
            Uri deleteUri;
            deleteUri = ContentUris.withAppendedId(eventUri, eventId);
            context.getContentResolver().delete(deleteUri, null, null);
        }
    }

    /**
     * Returns, without starting it, an intent that places the call directly on a phone, which
     * needs the call permission, or a dialer chooser on other devices.
     */
    public static Intent getCallIntent(Context context, String phoneNumber) {
        Intent callIntent;
        if (isPhone(context)) {
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        } else {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            callIntent = Intent.createChooser(dial, context.getString(R.string.choose_application_to_place_call));
        }
        return callIntent;
    }

    /**
     * Builds the same intent as getCallIntent: direct call on a phone, dialer chooser elsewhere.
     */
    public static Intent getDialIntent(Context context, String phoneNumber) {
        Intent callIntent;
        if (isPhone(context)) {
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        } else {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            callIntent = Intent.createChooser(dial, context.getString(R.string.choose_application_to_place_call));
        }
        return callIntent;
    }

    /**
     * Starts the call intent chosen the same way as getCallIntent.
     */
    public static void call(Context context, String phoneNumber) {
        Intent callIntent;
        if (isPhone(context)) {
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        } else {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            callIntent = Intent.createChooser(dial, context.getString(R.string.choose_application_to_place_call));
        }
        if (callIntent != null) {
            context.startActivity(callIntent);
        }
    }

    /**
     * Returns an email intent for the address: SENDTO with a mailto URI on phones, or a SEND
     * intent wrapped in a chooser on other devices.
     */
    public static Intent getEmailIntent(Context context, String emailAddress) {
        Intent emailIntent;
        if (isPhone(context)) {
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        } else {
            Intent dial = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", emailAddress, null));
            emailIntent = Intent.createChooser(dial, context.getString(R.string.choose_application_to_send_email));
        }
        return emailIntent;
    }

    /**
     * Reads the first organization data row of the contact and returns the company name, followed
     * by the title when both exist, for example "North Office, Lead"; it returns null when there
     * is no row or no company name, even if a title exists.
     */
    public static String getOrganizationNameAndTitle(Context context, String contactId) {
        String orgInfo = null;
        String orgWhere = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor orgCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if (orgCur.moveToFirst()) {
            String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
            String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            if (orgName != null) {
                orgInfo = orgName;
                if (title != null) {
                    orgInfo = orgInfo + ", " + title;
                }
            }
        }
        orgCur.close();
        return orgInfo;
    }

    /**
     * Collects all active reminders ordered by reminder_time into one text, a block per reminder,
     * and hands it to a share chooser; with no active reminder it shows a toast instead.
     */
    public static void exportRemindersAsText(Context context) {
        String[] projection = new String[]{
                "contact_number",
                "contact_name",
                "note",
                "repeat_text",
                "reminder_time",
                "active",
                "reminder_type"
        };
        // The selection argument 1 keeps only rows whose active column is 1.
        String selection = "active" + "=?";
        String[] args = new String[]{String.valueOf(1)};
        Cursor cursor = context.getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, args, "reminder_time");
        StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            // Each block lists name, number, type label, time, repeat text and note, each on its
            // own line, skipping empty fields, and ends with a blank line that separates it from
            // the next block.
            for (int x = 0; x < cursor.getCount(); x++) {
                String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                String number = cursor.getString(cursor.getColumnIndex("contact_number"));
                String note = cursor.getString(cursor.getColumnIndex("note"));
                int type = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                String repeatText = cursor.getString(cursor.getColumnIndex("repeat_text"));
                long time = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                // type 3 is a misc reminder without a contact
                if (((name != null) && (!name.isEmpty())) && (type != 3)) {
                    sb.append(name + "\n");
                }
                if ((number != null) && !number.isEmpty() && type != 3) {
                    sb.append(number + "\n");
                }
                sb.append(formatReminderType(context, type) + "\n");
                // type 5 is a call note without a time
                if ((time > 0) && (type != 5)) {
                    sb.append(formatTime(context, time) + "\n");
                }
                // The repeat line is left out when it equals the app's no-repeat label, so one-off
                // reminders show no repeat text.
                if ((repeatText != null) && (!repeatText.isEmpty()) && (!repeatText.equals(context.getString(R.string.no_repeat)))) {
                    sb.append(repeatText + "\n");
                }
                if ((note != null) && !note.isEmpty()) {
                    sb.append(note + "\n");
                }
                sb.append("\n");
                cursor.moveToNext();
            }
            // The share intent is built only after the loop, so every reminder goes out in one
            // text.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share)));
        } else {
            Toast.makeText(context, R.string.nothing_to_export, Toast.LENGTH_SHORT).show();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Formats an epoch-millisecond time with abbreviated date and time of day in the device
     * locale.
     */
    private static String formatTime(Context context, long reminderTime) {
        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, reminderTime, flags);
    }

    /**
     * Maps a reminder type code 1 to 7 to its label string; any other code gives an empty string,
     * leaving a blank label line in the export.
     */
    private static String formatReminderType(Context context, int type) {
        String string = "";
        switch (type) {
            case 1:
                string = context.getString(R.string.call_reminder);
                break;
            case 2:
                string = context.getString(R.string.sms_reminder);
                break;
            case 3:
                string = context.getString(R.string.misc_reminder);
                break;
            case 4:
                string = context.getString(R.string.label_email_reminder);
                break;
            case 5:
                string = context.getString(R.string.call_note);
                break;
            case 6:
                string = context.getString(R.string.birthday_reminder);
                break;
            case 7:
                string = context.getString(R.string.anniversary_reminder);
                break;
        }
        return string;
    }

    /**
     * Returns the company name from the contact's first organization row, or null when there is no
     * row or no name.
     */
    public static String getCompany(Context context, String contactId) {
        String orgInfo = null;
        String orgWhere = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor orgCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if (orgCur.moveToFirst()) {
            String orgName = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));

            if (orgName != null) {
                orgInfo = orgName;
            }
        }
        orgCur.close();
        return orgInfo;
    }

    /**
     * Returns the job title from the contact's first organization row, or null when there is no
     * row or no title.
     */
    public static String getCompanyTitle(Context context, String contactId) {
        String orgInfo = null;
        String orgWhere = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] orgWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor orgCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
        if (orgCur.moveToFirst()) {
            String title = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            if (title != null) {
                orgInfo = title;
            }
        }
        orgCur.close();
        return orgInfo;
    }

    /**
     * Queries the given contact URI string and returns the display name from the first row; a null
     * or empty string, an empty result or a missing name column all give null.
     */
    public static String getContactName(Context context, String contactUri) {
        String name = null;
        if (contactUri != null && !contactUri.isEmpty()) {
            Uri uri = Uri.parse(contactUri);
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
            // The projection uses PhoneLookup column names, so the URI must point at a provider
            // that exposes those columns; otherwise getColumnIndexOrThrow throws and null is
            // returned.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        int col = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
                        name = cursor.getString(col);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return name;
                    }
                }
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Keeps only the digits, so "+1 (234) 56-78" becomes "12345678"; the number must not be null.
     */
    public static String formatPhoneNumber(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    /**
     * Returns the line number the telephony service reports for the SIM; the platform may return
     * null or an empty string when the carrier does not provide it.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getLine1Number();
    }

    /**
     * Opens the insert-or-edit contact screen with the number prefilled; it does nothing for a
     * null or empty number.
     */
    public static void insertContact(Context context, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            context.startActivity(intent);
        }
    }

    /**
     * Same as the one-argument form but also prefills the name; the name is passed even when it is
     * null.
     */
    public static void insertContact(Context context, String name, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            context.startActivity(intent);
        }
    }

    /**
     * Finds a contact matching the phone number through the phone lookup filter and returns its id
     * from the first row, or null when nothing matches or the number is null or empty.
     */
    public static String getContactId(Context context, String phoneNumber) {
        String contactId = null;
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        int col = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
                        contactId = cursor.getString(col);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Returns every phone number stored for the contact id, in provider order, including
     * duplicates; an id with no phones gives an empty list.
     */
    public static ArrayList<String> getAllPhoneNumbers(Context context, String contactId) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<String> numbers = new ArrayList<>();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        if (phones.moveToFirst()) {
            do {
                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                numbers.add(number);
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                switch (type) {
                    default:
                        break;
                }
            } while (phones.moveToNext());
        }
        if (phones != null) {
            phones.close();
        }
        return numbers;
    }

    /**
     * Looks the trimmed name up through the contacts filter URI and returns the id of the first
     * result, or null for a null name or no result.
     */
    public static String getContactIdFromName(Context context, String name) {
        String contactId = null;

        if (name != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Uri.encode(name.toString().trim()));
            Cursor mapContact = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID},
                    null, null, null);
            if (mapContact.moveToNext()) {
                contactId = mapContact.getString(mapContact.getColumnIndex(ContactsContract.Contacts._ID));
            }
            mapContact.close();
        }
        return contactId;
    }

    /**
     * Decodes the contact's thumbnail photo; returns null for a null id, an id that is not a
     * number, a contact without a photo or any failure while reading.
     */
    public static Bitmap getContactPhoto(Context context, String contactId) {
        Bitmap bitmap = null;
        Bitmap photo = null;
        if (contactId != null) {
            try {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)));
                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                }
                assert inputStream != null;
                inputStream.close();
                // The result is set only after the stream closes without error, so a failure at
                // any earlier step leaves null.
                bitmap = photo;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Resolves a phone number to the contact's lookup URI through the phone lookup filter; any
     * exception is caught and gives null.
     */
    public static Uri getLookUpUri(Context context, String phoneNumber) {
        Uri contactUri = null;
        try {
            Uri look = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            contactUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), look);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactUri;
    }

    /**
     * Returns the plain contacts content URI with the id appended.
     */
    public static Uri getLookUpUri(long contactId) {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    }

    /**
     * Builds the URI of the contact's photo subdirectory, which can be loaded with a content
     * resolver or an image view.
     */
    public static Uri getPhotoUri(long contactId) {
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }


    //FINDS THE CONTACTS ID FROM THE PHONE NUMBER PROVIDED AGAINST THE CONTACTS IN THE USER'S PHONE
    public static String getContactIDFromNumber(String contactNumber, Context context) {
        // "0" is the result when the number is null, empty or matches no contact, so callers
        // compare with "0" rather than null.
        String phoneContactID = "0";
        if (contactNumber != null && !contactNumber.isEmpty()) {
            contactNumber = Uri.encode(contactNumber);
            Cursor contactLookupCursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                    null, null, null);
            // Reads every row, so when several contacts share the number the id of the last row
            // wins.
            while (contactLookupCursor.moveToNext()) {
                phoneContactID = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            contactLookupCursor.close();
        }
        return phoneContactID;
    }

    /**
     * Cancels the notification whose id is count; an id with no showing notification is ignored by
     * the platform.
     */
    public static void clearNotification(Context context, int count) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(count);
    }

    /**
     * Returns the first occurrence of the rule strictly after the current alarm time, used to skip
     * one occurrence; returns 0 when the rule cannot be parsed or no later occurrence is found.
     */
    public static long skipNextDueDate(Context context, long createdAt, long alarmTime, String rule) {

        DateTime created = new DateTime(createdAt);
        // The iterator library expects a full RRULE line, so the stored rule body gets the prefix
        // here; occurrences are generated from createdAt in the default zone.
        String rrule = "RRULE:" + rule;
        Calendar now = Calendar.getInstance();
        Calendar reminderTime = Calendar.getInstance();
        reminderTime.setTimeInMillis(alarmTime);
        long nextDate = 0;
        try {
            for (final Iterator<DateTime> it = DateTimeIteratorFactory.createDateTimeIterable(rrule, created, DateTimeZone.getDefault(),
                    true)
                    .iterator(); it.hasNext(); ) {
                DateTime date = it.next();
                Calendar newDate = Calendar.getInstance();
                newDate.setTimeInMillis(date.getMillis());
                // Each occurrence takes the hour and minute of the alarm, keeping its own date and
                // seconds; with a daily rule and an alarm at 9:00, the occurrence for the alarm's
                // day equals the alarm and is passed over, and the next day at 9:00 is returned.
                newDate.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
                newDate.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));

                System.out.println("next due date " + DateUtils.formatDateTime(context, newDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                if (newDate.after(reminderTime)) {
                    nextDate = newDate.getTimeInMillis();
                    break;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return nextDate;
    }

    /**
     * Returns the next occurrence after now for the rule, keeping the alarm's time of day, or 0
     * when none is found or the rule fails to parse; hourly rules go to getNextHourlyDueDate
     * instead.
     */
    public static long getNextDueDate(Context context, long createdAt, long alarmTime, String rule) {

        DateTime created = new DateTime(createdAt);
        long nextDate = 0;
        // The iterator branch is taken when the rule is null, empty or does not start with
        // FREQ=HOURLY; only a rule beginning with FREQ=HOURLY takes the else branch.
        if (!(rule != null) || !(!rule.isEmpty()) || !(rule.startsWith("FREQ=HOURLY"))) {
            String rrule = "RRULE:" + rule;
            Calendar now = Calendar.getInstance();
            Calendar reminderTime = Calendar.getInstance();
            reminderTime.setTimeInMillis(alarmTime);
            try {
                for (final Iterator<DateTime> it = DateTimeIteratorFactory.createDateTimeIterable(rrule, created, DateTimeZone.getDefault(),
                        true)
                        .iterator(); it.hasNext(); ) {
                    DateTime date = it.next();
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(date.getMillis());
                    // Hour, minute and second are copied from the alarm, so only the date comes
                    // from the rule; with a daily rule, an alarm at 8:30 and now at 10:00, today's
                    // 8:30 is already past and tomorrow's 8:30 is returned.
                    newDate.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
                    newDate.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
                    newDate.set(Calendar.SECOND, reminderTime.get(Calendar.SECOND));

                    Log.d("reminder_app", "next:" + DateUtils.formatDateTime(context, newDate.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

                    // The comparison is with the current time, not the stored alarm, so every
                    // occurrence already in the past is skipped.
                    if (newDate.after(now)) {
                        nextDate = newDate.getTimeInMillis();
                        break;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            nextDate = getNextHourlyDueDate(context, createdAt, alarmTime, rule);
        }
        return nextDate;
    }

    /**
     * Steps forward from createdAt in whole intervals of hours until it reaches now, and returns
     * that time, or 0 when the UNTIL end has passed or the COUNT limit has been used up.
     */
    public static long getNextHourlyDueDate(Context context, long createdAt, long alarmTime, String rule) {

        Calendar now = Calendar.getInstance();
        Calendar reminderTime = Calendar.getInstance();
        reminderTime.setTimeInMillis(createdAt);
        Calendar alarmTimeCal = Calendar.getInstance();
        alarmTimeCal.setTimeInMillis(alarmTime);

        Log.i("reminder_app", "created at time: " + DateUtils.formatDateTime(context, reminderTime.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        Log.i("reminder_app", "reminder time: " + DateUtils.formatDateTime(context, reminderTime.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

        // The rule is split into KEY=VALUE parts on semicolons for the three parsers below.
        String[] ruleParts = rule.split(";");
        for (String s : ruleParts) {
            Log.i("reminder_app", s + "");
        }
        // An UNTIL end already before now ends the series at once; an end of 0 means no UNTIL part
        // was found.
        long endDate = getRepeatEndDate(context, ruleParts, alarmTime);
        if (endDate > 0) {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(endDate);
            Log.i("reminder_app", "End " + DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            if (end.before(now)) {
                return 0;
            }
        }

        int count = getRepeatCount(ruleParts);
        // counter starts at 1 for the first occurrence at createdAt and grows by one per step.
        int counter = 1;
        Log.i("reminder_app", "Integer count: " + count);
        int interval = getRepeatInterval(ruleParts);
        Log.i("reminder_app", "Integer interval: " + interval);

        // Example: created at 9:00, now 11:30, interval 1 steps to 10:00, 11:00 and 12:00, returns
        // 12:00 with counter 4; a creation time already in the future is returned unchanged with
        // counter 1.
        while (reminderTime.before(now)) {
            reminderTime.add(Calendar.MINUTE, interval * 60);
            counter++;
        }

        Log.i("reminder_app", "Counter = " + counter);
        // Check if count is reached
        return (count > 0 && counter > count) ? 0 : reminderTime.getTimeInMillis();
    }

    /**
     * Returns the number after the last '=' of a part starting with COUNT, or 0 when there is
     * none; with several such parts the last one wins, and a bad number keeps the value found
     * before it.
     */
    public static int getRepeatCount(String[] ruleParts) {
        int count = 0;
        for (String s : ruleParts) {
            if (s.startsWith("COUNT")) {
                String number = s.substring(s.lastIndexOf("=") + 1);
                try {
                    count = Integer.valueOf(number);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    /**
     * Returns the INTERVAL value from the rule parts, defaulting to 1; as with COUNT, the last
     * part wins and an unparsable number keeps the previous value.
     */
    public static int getRepeatInterval(String[] ruleParts) {
        int interval = 1;
        for (String s : ruleParts) {
            if (s.startsWith("INTERVAL")) {
                String number = s.substring(s.lastIndexOf("=") + 1);
                try {
                    interval = Integer.valueOf(number);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return interval;
    }

    /**
     * Turns the UNTIL part into epoch milliseconds that keep the date of UNTIL but take the hour
     * and minute of the alarm time, with seconds set to 0; returns 0 when there is no UNTIL part
     * or parsing fails.
     */
    public static long getRepeatEndDate(Context context, String[] ruleParts, long reminderTime) {
        long endDate = 0;
        for (String s : ruleParts) {
            if (s.startsWith("UNTIL")) {
                try {
                    String value = s.substring(s.lastIndexOf("=") + 1);
                    Time until = new Time();
                    until.parse(value);
                    Calendar end = Calendar.getInstance();
                    Calendar alarm = Calendar.getInstance();
                    // toMillis(false) makes the platform honour the daylight-saving flag parsed
                    // with the value rather than ignore it.
                    end.setTimeInMillis(until.toMillis(false));
                    alarm.setTimeInMillis(reminderTime);
                    end.set(Calendar.HOUR_OF_DAY, alarm.get(Calendar.HOUR_OF_DAY));
                    end.set(Calendar.MINUTE, alarm.get(Calendar.MINUTE));
                    end.set(Calendar.SECOND, 0);
                    endDate = end.getTimeInMillis();
                    Log.i("reminder_app", "End Time: " + DateUtils.formatDateTime(context, endDate, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return endDate;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and names each non-zero unit with
     * singular or plural; 90061 gives "1  day  1  hour  1  minute  1  second".
     */
    public static String timeConversion(int totalSeconds) {

        final int MINUTES_IN_AN_HOUR = 60;
        final int SECONDS_IN_A_MINUTE = 60;
        final int HOURS_IN_A_DAY = 24;

        // Remainder and division peel off one unit at a time: 90061 leaves 1 second and 1501
        // minutes, which leaves 1 minute and 25 hours, which leaves 1 hour and 1 day.
        int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
        int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        int totalHours = totalMinutes / MINUTES_IN_AN_HOUR;
        int hours = totalHours % HOURS_IN_A_DAY;
        int days = totalHours / HOURS_IN_A_DAY;

        // Zero units are skipped, so 0 seconds gives an empty string; negative input gives
        // negative parts that fail every check, also giving an empty string.
        String computedTime = "";
        if (days > 0) {
            if (days > 1) { //days
                computedTime = days + "  days  ";
            } else {
                computedTime = days + "  day  ";
            }
        }
        if (hours > 0) {
            if (hours > 1) { //hours
                computedTime += hours + "  hours  ";
            } else {
                computedTime += hours + "  hour  ";
            }
        }

        if (minutes > 0) {
            if (minutes > 1) { //minutes
                computedTime += minutes + "  minutes  ";
            } else {
                computedTime += minutes + "  minute  ";
            }
        }

        if (seconds > 0) {
            if (seconds > 1) { //seconds
                computedTime += seconds + "  seconds";
            } else {
                computedTime += seconds + "  second";
            }
        }
        return computedTime;
    }

    /**
     * Same unit split as timeConversion with single spaces and a trailing "before", for describing
     * how early a pre-alarm fires; 5400 gives "1 hour 30 minutes before".
     */
    public static String preAlarmTimeConversion(int totalSeconds) {

        final int MINUTES_IN_AN_HOUR = 60;
        final int SECONDS_IN_A_MINUTE = 60;
        final int HOURS_IN_A_DAY = 24;
        int seconds = totalSeconds % SECONDS_IN_A_MINUTE;
        int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        int totalHours = totalMinutes / MINUTES_IN_AN_HOUR;
        int hours = totalHours % HOURS_IN_A_DAY;
        int days = totalHours / HOURS_IN_A_DAY;
        String computedTime = "";
        if (days > 0) {
            if (days > 1) { //days
                computedTime = days + " days";
            } else {
                computedTime = days + " day";
            }
        }

        if (hours > 0) {
            if (hours > 1) { //hours
                // A space is added only when text already exists, so the result never starts with
                // a space.
                computedTime += (computedTime.isEmpty() ? "" : " ") + hours + " hours";
            } else {
                computedTime += (computedTime.isEmpty() ? "" : " ") + hours + " hour";
            }
        }

        if (minutes > 0) {
            if (minutes > 1) { //minutes
                computedTime += (computedTime.isEmpty() ? "" : " ") + minutes + " minutes";
            } else {
                computedTime += (computedTime.isEmpty() ? "" : " ") + minutes + " minute";
            }
        }

        if (seconds > 0) {
            if (seconds > 1) { //seconds
                computedTime += (computedTime.isEmpty() ? "" : " ") + seconds + " seconds";
            } else {
                computedTime += (computedTime.isEmpty() ? "" : " ") + seconds + " second";
            }
        }
        // The suffix is added only when some unit was written, so 0 seconds returns an empty
        // string instead of a lone "before".
        if (!computedTime.isEmpty()) {
            computedTime += " before";
        }
        return computedTime;
    }
}
