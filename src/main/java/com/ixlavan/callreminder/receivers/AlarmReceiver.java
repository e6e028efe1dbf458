/*
 * Routes a fired reminder alarm to the notification service for its kind. The broadcast carries a
 * reminder count and a numeric type. The type picks one of six services, and the count is passed
 * on unchanged as that service's "count" extra so the service can find the reminder. A broadcast
 * with no type extra starts nothing.
 */
package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlavan.callreminder.services.AnniversaryNotificationService;
import com.ixlavan.callreminder.services.BirthdayNotificationService;
import com.ixlavan.callreminder.services.CallReminderNotificationService;
import com.ixlavan.callreminder.services.EmailReminderNotificationService;
import com.ixlavan.callreminder.services.MiscReminderNotificationService;
import com.ixlavan.callreminder.services.SmsReminderNotificationService;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * These fields are reassigned on each broadcast before they are used, so values from an
	 * earlier call never reach a later service start.
	 */
	int count;
	Intent notify;
	int reminderType;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("ixlavan", "alarm receiver");
		//get info from intent
		count = intent.getIntExtra("count", 0);
		reminderType = intent.getIntExtra("type", -1);
		
		// The type falls back to -1 when the extra is absent, and that case skips the switch
		// entirely.
		if(reminderType != -1) {
			// determine which notification service to start
			switch (reminderType) {
				case 1:
					notify =  new Intent(context, CallReminderNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
				case 2:
					notify = new Intent(context, SmsReminderNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
				case 3:
					notify = new Intent(context, MiscReminderNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
				case 4:
					notify = new Intent(context, EmailReminderNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
				case 6:
					notify = new Intent(context, BirthdayNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					Log.d("ixlavan", "start service");
					break;
				case 7:
					notify = new Intent(context, AnniversaryNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
				// Any other type, for example 5 or 0, falls back to the call reminder service.
				default:
					notify =  new Intent(context, CallReminderNotificationService.class);
					notify.putExtra("count", count);
					context.startService(notify);
					break;
			}
		}
	}
}
