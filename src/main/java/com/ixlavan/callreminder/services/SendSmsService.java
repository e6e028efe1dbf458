/*
 * Sends the stored text of an SMS reminder. onStartCommand finds the row by the "count" extra,
 * adds the signature for pro users, splits the text into parts and sends each one with the same
 * sent PendingIntent. The receiver registered in onCreate gets one SENT_SMS_ACTION broadcast per
 * part, shows a failure notification for some error codes and counts pendingResults down, stopping
 * the service when it reaches zero. showNotification reloads the row to build a notification that
 * opens EditSmsReminder, and onDestroy unregisters the receiver and closes the cursor kept in
 * getMessage.
 */
package com.ixlavan.callreminder.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.EditSmsReminder;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;

import java.util.ArrayList;

public class SendSmsService extends Service {
    BroadcastReceiver sentReceiver;
    MyApplication myApp;
    /**
     * SENT_SMS_ACTION is the action shared by the sent PendingIntent and the receiver's filter.
     */
    final String SENT_SMS_ACTION = "SENT_SMS_ACTION", DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    /**
     * Kept across starts, so each new command closes the previous query and onDestroy closes the
     * last one.
     */
    Cursor getMessage;
    /**
     * Number of parts handed to SmsManager whose sent result has not yet come back; raised in
     * onStartCommand and lowered in the receiver.
     */
    int pendingResults;

    public SendSmsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("ixlavan", "Service created");
        myApp = (MyApplication) getApplication();

        //do broadcast receivers
        //======================
        sentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is the one SmsManager set for this part, and the count extra
                // names the reminder row for the failure notification.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d("ixlavan", "Result okay " + intent.getStringExtra("count"));
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Log.d("ixlavan", "Generic failure");
                        showNotification(SendSmsService.this, intent.getStringExtra("count"), getString(R.string.sms_falied_generic));
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.d("ixlavan", "Radio Off");
                        showNotification(SendSmsService.this, intent.getStringExtra("count"), getString(R.string.sms_failed_airplane_mode));
                        break;
                    // A null PDU, and any code not listed, gets no notification but still counts
                    // as a reported result below.
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Log.d("ixlavan", "Null Pdu");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Log.d("ixlavan", "No service");
                        showNotification(SendSmsService.this, intent.getStringExtra("count"), getString(R.string.sms_failed_no_service));
                        break;
                }

                // The service stops once every sent part has reported a result.
                if (--pendingResults <= 0) {
                    SendSmsService.this.stopSelf();
                }
            }
        };


        // ---when the SMS has been sent---
        registerReceiver(sentReceiver, new IntentFilter(SENT_SMS_ACTION));
        // Registered once per service instance, before any onStartCommand can send, so no sent
        // result is missed.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped because unregisterReceiver throws if the receiver is not registered; the
            // error is only printed.
            unregisterReceiver(sentReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getMessage != null) {
            getMessage.close();
        }
        Log.d("ixlavan", "Service destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String count = intent.getStringExtra("count");
            if (count != null && !count.isEmpty()) {
                String[] projection = new String[]{
                        "count",
                        "contact_number",
                        "note"
                };
                String selection = "count=?";
                String[] args = new String[]{count};

                // A previous command's cursor is closed before the field is reused.
                if (getMessage != null) {
                    getMessage.close();
                }
                getMessage = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, args, null);
                // With no matching row, or an empty number or message, the service stops without
                // sending anything.
                if (getMessage.moveToFirst()) {
                    String number = getMessage.getString(getMessage.getColumnIndex("contact_number"));
                    String message = getMessage.getString(getMessage.getColumnIndex("note"));

                    if (number != null && !number.isEmpty() && message != null && !message.isEmpty()) {
                        Intent sentIntent = new Intent(SENT_SMS_ACTION);
                        sentIntent.putExtra("count", count);
                        // count must parse as an int because it doubles as the request code;
                        // FLAG_UPDATE_CURRENT makes the shared PendingIntent carry this command's
                        // count.
                        PendingIntent pendingSent = PendingIntent.getBroadcast(getApplicationContext(), Integer.valueOf(count), sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        SmsManager smsManager = SmsManager.getDefault();
                        String signature = myApp.getString("sms_signature", "");
                        // The signature goes on before splitting, so the message gets a
                        // newline plus the signature once, and only for pro users.
                        if (myApp.isPro() && signature != null && !signature.isEmpty()) {
                            message += "\n" + signature;
                        }
                        // divideMessage splits text too long for one SMS, and each part is sent
                        // separately with the same pendingSent.
                        ArrayList<String> dividedMessage = smsManager.divideMessage(message);
                        for (int x = 0; x < dividedMessage.size(); x++) {
                            try {
                                String smsMessage = dividedMessage.get(x);
                                smsManager.sendTextMessage(number, null, smsMessage, pendingSent, null);
                                // Counted only after sendTextMessage returns, so a part whose send
                                // throws gets a failure notification instead and is not waited
                                // for.
                                pendingResults++;

                            } catch (Exception e) {
                                e.printStackTrace();
                                showNotification(this, count, getString(R.string.sms_falied_generic));
                            }
                        }
                        // If no part was queued, no broadcast will arrive to stop the service, so
                        // it stops here.
                        if (pendingResults <= 0) {
                            stopSelf();
                        }

                        //add to sent messages
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // The app writes its own copy to the sent box only below KitKat, since
                            // from KitKat on only the default SMS app may write there. The stored
                            // body includes the signature.
                            ContentValues values = new ContentValues();
                            values.put("address", number);//phone number to send
                            values.put("body", message);//message to send
                            try {
                                getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }

            } else {
                Log.d("ixlavan", "Count is null");
                stopSelf();
            }
        }

        // START_REDELIVER_INTENT has the system restart the service with the same intent if it is
        // killed before stopSelf.
        return START_REDELIVER_INTENT;
    }

    /**
     * Posts a failure notice for the reminder with this count. Tapping it opens EditSmsReminder
     * with the row's _id, and it auto-cancels and uses the default sound, vibration and lights.
     * The id is the count, so several failed parts of one message leave a single notification.
     */
    private void showNotification(Context context, String count, String error) {
        String[] projection = new String[]{
                "_id", "count", "contact_number", "contact_name", "note", "contact_id"
        };
        String selection = "count=?";
        String[] args = new String[]{count};

        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, args, null);
        if (cursor.moveToFirst()) {
            String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            String name = cursor.getString(cursor.getColumnIndex("contact_name"));
            String number = cursor.getString(cursor.getColumnIndex("contact_number"));
            String rowId = cursor.getString(cursor.getColumnIndex("_id"));

            // For rows tied to a contact, the shown name is refreshed from a lookup of the number
            // when Utils.getLookUpUri returns a URI; otherwise the stored contact_name stays.
            if (contactId != null) {
                Uri contactUri = Utils.getLookUpUri(context, number);
                if (contactUri != null) {
                    name = Utils.getContactName(context, String.valueOf(contactUri));
                }
            }

            Intent resultIntent = new Intent(context, EditSmsReminder.class);
            resultIntent.putExtra("row_id", rowId);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            Integer.valueOf(count),
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_warning)
                    .setContentTitle(getString(R.string.failed_sms))
                    .setContentText(error)
                    .setSubText(name)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent);

            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(Integer.valueOf(count), mBuilder.build());
        }

        // Closed whether or not a row matched.
        if (cursor != null) {
            cursor.close();
        }
    }
}
