/*
 * Starts BootService whenever a broadcast reaches this receiver; the intent's action and extras
 * are not inspected, so any delivered broadcast triggers it.
 */
package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavan.callreminder.services.BootService;

//Broadcast receiver to restart services after reboot
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bootServiceIntent = new Intent(context, BootService.class);
		context.startService(bootServiceIntent);
	}
}
