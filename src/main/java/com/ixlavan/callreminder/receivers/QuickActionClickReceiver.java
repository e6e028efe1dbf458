/*
 * Serves the previous and next buttons of the quick-reminder notification by stepping through
 * recent calls and reposting the notification under id -1. onReceive passes the action and index
 * to showNotification. showNotification moves the index one step and reloads the newest calls
 * through getCallDetails, which also fills the parallel time and type lists. It then clamps the
 * index and rebuilds the notification with the contact's name and photo, a call-type icon and the
 * call's relative time. It also adds fresh previous and next intents that carry the new index.
 */
package com.ixlavan.callreminder.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.ixlavan.callreminder.AfterCallWindow;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;

import java.io.InputStream;
import java.util.ArrayList;

public class QuickActionClickReceiver extends BroadcastReceiver {
    /**
     * Action codes read from the "action" extra; OutgoingCallReceiver sends 1 for its previous
     * button.
     */
    final int previous = 1;
    final int next = 2;

    MyApplication myApp;
    int action;
    int index;

    /**
     * Filled by getCallDetails in the same order as the returned number list, so one index picks a
     * call's number, time and type together.
     */
    private ArrayList<Long> callLogTimes = new ArrayList<Long>();
    private ArrayList<Integer> callType = new ArrayList<Integer>();

    @Override
    public void onReceive(Context context, Intent intent) {
        myApp = (MyApplication) context.getApplicationContext();
        // Missing extras default to the previous action at index 1.
        action = intent.getIntExtra("action", previous);
        index = intent.getIntExtra("index", 1);

        switch (action) {
            case previous:
                showNotification(context, action, index);
                // Only the previous action cancels the dismiss alarm; next just reposts.
                myApp.cancelDismissQuickReminderAlarm();
                break;
            case next:
                showNotification(context, action, index);
                break;
        }
    }

    private void showNotification(Context context, int action, int index) {
        int i;

        // previous steps to the older entry; any other action steps to the newer one.
        if (action == previous) {
            i = index + 1;
        } else {
            i = index - 1;
        }

        ArrayList<String> logNumbers = getCallDetails(context);

        // Clamping keeps i inside the list. With 35 entries, previous from 34 gives 35, which
        // drops back to 34, and next from 0 gives -1, which rises to 0. On an empty list i becomes
        // -1, then 0, and the empty check returns before any get.
        if (i > logNumbers.size() - 1) {
            i = logNumbers.size() - 1;
        }
        if (i < 0) {
            i = 0;
        }
        if (logNumbers.isEmpty()) {
            return;
        }

        String number = logNumbers.get(i);
        String name = context.getString(R.string.unknown);
        int icon;

        String contactId = Utils.getContactId(context, number);
        if (contactId != null) {
            Uri contactUri = Utils.getLookUpUri(context, number);
            if (contactUri != null) {
                name = Utils.getContactName(context, String.valueOf(contactUri));
            }
        }

        // Reads the type at i, which getIcon turns into the small icon.
        icon = getIcon(callType.get(i));


        Intent resultIntent = new Intent(context, AfterCallWindow.class);
        resultIntent.putExtra("phone_number", number);
        // AfterCallWindow receives the log position next to the number.
        resultIntent.putExtra("hasIndex", true);
        resultIntent.putExtra("callLogIndex", i);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, -1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(context, QuickActionClickReceiver.class);
        // Both button intents carry the clamped i; the next tap adds or subtracts one from it.
        previousIntent.putExtra("index", i);
        previousIntent.putExtra("action", previous);
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, myApp.getActionCount(), previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(context, QuickActionClickReceiver.class);
        nextIntent.putExtra("index", i);
        nextIntent.putExtra("action", next);
        // Each button's pending intent gets its request code from myApp.getActionCount().
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, myApp.getActionCount(), nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.quick_reminder_content_text))
                .setSubText(number)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);

        // At the oldest entry the button keeps its slot with an empty label and still fires, and
        // the clamp then shows the same entry again; the next button works the same way at the
        // newest entry.
        if (i < logNumbers.size() - 1) {
            mBuilder.addAction(0, context.getString(R.string.previous), previousPendingIntent);
        } else {
            mBuilder.addAction(0, "", previousPendingIntent);
        }

        if (i > 0) {
            mBuilder.addAction(0, context.getString(R.string.next), nextPendingIntent);
        } else {
            mBuilder.addAction(0, "", nextPendingIntent);
        }

        // The call time is shown relative to now, for example "5 minutes ago", at minute
        // resolution; calls older than a day show a date instead.
        String calldate = DateUtils.getRelativeDateTimeString(context,
                callLogTimes.get(i),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS, 0).toString();

        // The relative time appears only in the expanded big-text view.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(calldate));

        if (contactId != null) {
            mBuilder.setLargeIcon(getContactPhoto(context, contactId, false));
        }

        if (myApp.getBoolean("persistent_notification_quick_reminder", false)) {
            mBuilder.setOngoing(true);
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id -1 replaces the notification OutgoingCallReceiver or an earlier tap posted.
        mNotifyMgr.notify(-1, mBuilder.build());
    }

    /**
     * Same lookup as OutgoingCallReceiver: thumbnail stream decoded to a bitmap, null when there
     * is no photo or on any exception.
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

    /**
     * Returns up to 35 numbers, newest first, so index 0 is the latest call. It clears
     * callLogTimes first and adds to it and callType in the same loop. A null cursor or an empty
     * log gives an empty list.
     */
    private ArrayList<String> getCallDetails(Context context) {
        ArrayList<String> logNumbers = new ArrayList<String>();
        callLogTimes.clear();

        Cursor managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, android.provider.CallLog.Calls.DATE + " DESC LIMIT 35");

        if (managedCursor != null) {
            int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
            int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);

            if (managedCursor.moveToFirst()) {
                // Walks getCount() rows after moveToFirst, reading the columns found by name
                // above.
                for (int x = 0; x < managedCursor.getCount(); x++) {
                    logNumbers.add(managedCursor.getString(number));
                    callLogTimes.add(managedCursor.getLong(date));
                    callType.add(managedCursor.getInt(type));

                    managedCursor.moveToNext();
                }
            }
        }

        if (managedCursor != null) {
            managedCursor.close();
        }

        return logNumbers;
    }

    /**
     * Types other than incoming, outgoing and missed keep the default received icon.
     */
    private int getIcon(int type) {
        int icon = R.drawable.ic_stat_communication_call_received;

        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                icon = R.drawable.ic_stat_communication_call_received;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                icon = R.drawable.ic_stat_communication_call_made;
                break;
            case CallLog.Calls.MISSED_TYPE:
                icon = R.drawable.ic_stat_communication_call_missed;
                break;
        }

        return icon;
    }
}
