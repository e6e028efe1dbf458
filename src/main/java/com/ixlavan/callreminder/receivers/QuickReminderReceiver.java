/*
 * Removes the notification with id -1, which both quick-reminder paths post, whenever any
 * broadcast reaches this receiver.
 */
package com.ixlavan.callreminder.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QuickReminderReceiver extends BroadcastReceiver {
    String tag;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(-1);
    }

}
