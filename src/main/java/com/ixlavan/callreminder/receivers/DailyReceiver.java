/*
 * Starts DailyTaskService each time this receiver gets a broadcast, without looking at the
 * intent's action or extras.
 */
package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavan.callreminder.services.DailyTaskService;

public class DailyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DailyTaskService.class));
	}
}
