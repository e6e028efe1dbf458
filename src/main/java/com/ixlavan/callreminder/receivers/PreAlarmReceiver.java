/*
 * Forwards a pre-alarm broadcast to MiscReminderNotificationServicePreAlarm, passing its "count"
 * extra along, but only for type 3.
 */
package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavan.callreminder.services.MiscReminderNotificationServicePreAlarm;

public class PreAlarmReceiver extends BroadcastReceiver {

    int count;
    int reminderType;
    Intent notify;

    @Override
    public void onReceive(Context context, Intent intent) {
        count = intent.getIntExtra("count", 0);
        // A missing type reads as -1 and, like any value other than 3, starts nothing.
        reminderType = intent.getIntExtra("type", -1);

        switch (reminderType) {
            case 3:
                notify = new Intent(context, MiscReminderNotificationServicePreAlarm.class);
                notify.putExtra("count", count);
                context.startService(notify);
                break;
        }
    }
}
