/*
 * Handles the system's new-outgoing-call broadcast. When call confirmation and the "block_call"
 * flag are both on, and no skipping audio device is active, it cancels the dialed call, opens
 * CallConfirmationPopup with the number and broadcasts a shutdown intent. Otherwise it stores the
 * number and call type in MyApplication, may start CallNoteService, and may post a quick-reminder
 * notification. It then marks a call in progress and sets block_call to true. showNotification
 * looks up the contact, uses getContactPhoto for the large icon and wires its "previous" button to
 * QuickActionClickReceiver.
 */
package com.ixlavan.callreminder.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.ixlavan.callreminder.AfterCallWindow;
import com.ixlavan.callreminder.CallConfirmationPopup;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.services.CallNoteService;

import java.io.InputStream;

public class OutgoingCallReceiver extends BroadcastReceiver {
    /**
     * Sent right after the confirmation popup is launched, under a fixed custom action string.
     */
    private final Intent shutDownIntent = new Intent("com.ixlavan.shutdown");

    String phoneNumber;
    Intent notify;
    MyApplication myApp;

    /**
     * Value written to "call_type" for every call that gets past the confirmation step.
     */
    private final int OUTGOING_CALL = 2;
    /**
     * Entry of the "quick_reminder_type" set that turns the reminder on for outgoing calls.
     */
    private final String QUICK_REMINDER_OUTGOING = "1";
    /**
     * Starts true and is only ever set to false, by the Bluetooth and headset checks below.
     */
    boolean proceed = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action does anything; the comparison ignores case, and any other action leaves
        // the receiver idle.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
            myApp = (MyApplication) context.getApplicationContext();
            phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

            // Numbers ending in # or * are service codes and are never confirmed
            if (myApp.getBoolean("confirm_calls", false) && myApp.getBoolean("block_call", true)
                    && !phoneNumber.substring(phoneNumber.length() - 1).equals("#")
                    && !phoneNumber.substring(phoneNumber.length() - 1).equals("*")) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Both skip settings default to true, so an active A2DP or wired headset skips
                // confirmation unless the user turned that off.
                if (myApp.getBoolean("do_not_confirm_bluetooth", true)) {
                    if (audioManager.isBluetoothA2dpOn()) {
                        proceed = false;
                    }
                }
                if (myApp.getBoolean("do_not_confirm_headset", true)) {
                    if (audioManager.isWiredHeadsetOn()) {
                        proceed = false;
                    }
                }
                if (proceed) {
                    // Cancel the call and let the popup ask for confirmation
                    setResultData(null);
                    // Stops lower-priority receivers of the ordered broadcast from seeing the
                    // call, as well as clearing its result data.
                    abortBroadcast();
                    Intent confirm = new Intent(context, CallConfirmationPopup.class);
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirm.putExtra("phone_number", phoneNumber);
                    context.startActivity(confirm);
                    context.sendBroadcast(shutDownIntent);
                    // Returning here skips the bookkeeping below, so a cancelled call is not
                    // stored and block_call keeps its current value.
                    return;
                }
            }

            // Shared values other parts of the app read back through MyApplication; missed_call is
            // false because the user placed this call.
            myApp.putString("phone_number", phoneNumber);
            myApp.putInt("call_type", OUTGOING_CALL);
            myApp.putBoolean("missed_call", false);

            if (myApp.getBoolean("Outgoing", true)) {
                Intent noteService = new Intent(context, CallNoteService.class);
                noteService.putExtra("phone_number", phoneNumber);
                context.startService(noteService);
            }

            // Both the master switch and the "1" entry in the type set are needed before the
            // notification is posted.
            if (myApp.getBoolean("quick_reminder", true)) {
                if (myApp.getSetList("quick_reminder_type").contains(QUICK_REMINDER_OUTGOING)) {
                    showNotification(context, phoneNumber);
                    // Called only when the notification was just posted.
                    myApp.cancelDismissQuickReminderAlarm();
                }
            }

            MyApplication.callInProgress = true;
            // Leaves block_call true, so the next dialed call goes through the confirmation check
            // again when it is enabled.
            myApp.putBoolean("block_call", true);
        }
    }

    /**
     * The title falls back to the "unknown" string and is only replaced when a contact id exists
     * and its lookup URI resolves.
     */
    private void showNotification(Context context, String number) {
        String name = context.getString(R.string.unknown);

        String contactId = Utils.getContactId(context, number);
        if (contactId != null) {
            Uri contactUri = Utils.getLookUpUri(context, number);
            if (contactUri != null) {
                name = Utils.getContactName(context, String.valueOf(contactUri));
            }
        }

        Intent resultIntent = new Intent(context, AfterCallWindow.class);
        resultIntent.putExtra("phone_number", number);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A fixed request code with FLAG_UPDATE_CURRENT means each new reminder updates the same
        // pending intent's phone number extra.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(context, QuickActionClickReceiver.class);
        // Index 0 with action 1 (previous): QuickActionClickReceiver adds one, so the first tap
        // shows call log entry 1, the call before the newest.
        previousIntent.putExtra("index", 0);
        previousIntent.putExtra("action", 1);

        // The request code comes from myApp.getActionCount() rather than a constant.
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, myApp.getActionCount(), previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_communication_call_made)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.quick_reminder_content_text))
                .setSubText(number)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .addAction(0, context.getString(R.string.previous), previousPendingIntent);

        if (contactId != null) {
            // getContactPhoto can return null, in which case no large icon is shown.
            mBuilder.setLargeIcon(getContactPhoto(context, contactId, false));
        }

        if (myApp.getBoolean("persistent_notification_quick_reminder", false)) {
            mBuilder.setOngoing(true);
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id -1 is shared with QuickActionClickReceiver and QuickReminderReceiver, so a later
        // reminder replaces this one and cancel(-1) removes it.
        mNotifyMgr.notify(-1, mBuilder.build());
    }

    /**
     * Opens the contact's thumbnail photo stream (getLarge false) and decodes it. It returns null
     * when there is no photo or on any exception, including a contactId that does not parse as a
     * number.
     */
    private Bitmap getContactPhoto(Context context, String contactId, boolean getLarge) {
        InputStream input = null;
        Bitmap photo = null;
        if (contactId != null) {
            try {
                input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), getLarge);
                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return photo;
    }
}
