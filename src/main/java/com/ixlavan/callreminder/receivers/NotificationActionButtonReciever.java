package com.ixlavan.callreminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.services.SendSmsService;

public class NotificationActionButtonReciever extends BroadcastReceiver {
	
	// type values
	final int dismiss = 1;
	final int sendEmail = 2;
	final int call = 3;
	final int sendText = 4;
	final int snooze = 5;
	
	int type, count;
	
	// Instance of our app.
	MyApplication myApp;
	
	AlertDialog alertDialog;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		myApp = (MyApplication) context.getApplicationContext();
		type = intent.getIntExtra("type", 0);
		switch (type) {
		case dismiss:
			count = intent.getIntExtra("count", 0);
			Utils.clearNotification(context, count);
			break;
		case sendEmail:
			String note = intent.getStringExtra("note");
			String emailAddress = intent.getStringExtra("email_address");
			Intent sendEmail = Utils.getEmailIntent(context, emailAddress);
			sendEmail.putExtra(Intent.EXTRA_TEXT, note);
			sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(sendEmail);
			
			count = intent.getIntExtra("count", 0);
			Utils.clearNotification(context, count);
			
			// Close notification window
			context.sendBroadcast(new Intent (Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			break;
		case call:
			String phoneNumber = intent.getStringExtra("phone_number");
			Intent callIntent = Utils.getCallIntent(context, phoneNumber);
			if (callIntent != null) {
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callIntent);
			}
			
			count = intent.getIntExtra("count", 0);
			Utils.clearNotification(context, count);
			
			// Close notification window
			context.sendBroadcast(new Intent (Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			break;
		case sendText:
			// get the sms client index
			// if native send the sms via the intent service
			// if whatsapp use intent to send
			// if viber use intent to send
			final String smsText = intent.getStringExtra("note");
			count = intent.getIntExtra("count", 0);
			sendSms(context, smsText, count);
			break;
		}
		
	}
	
	private void sendSms(final Context context, final String smsText, final int count) {
		int client = Integer.valueOf(myApp.getString("sms_client", "0"));
		switch (client) {
			case 0:
				// use native client
				// clear the notification
				Utils.clearNotification(context, count);
				// send the sms using the intent service
				Intent mIntent = new Intent(context, SendSmsService.class);
				mIntent.putExtra("count", String.valueOf(count));
				context.startService(mIntent);
		    	Toast.makeText(context, R.string.sending_now, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// show chooser dialog and wait for user input
				// create a new AlertDialog here
				final String[] choices = { context.getString(R.string.sms_message), 
						context.getString(R.string.whatsapp_message),
						context.getString(R.string.viber_message) };
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
				builder.setTitle(context.getString(R.string.dialog_sms_choice));
				builder.setItems(choices, new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	// clear the notification
				    	Utils.clearNotification(context, count);
				        // The 'which' argument contains the index position
				        // of the selected item
				    	String selection = choices[which];
				    	if (selection.equals(context.getString(R.string.sms_message))) {
				    		// send the sms using the intent service
							Intent mIntent = new Intent(context, SendSmsService.class);
							mIntent.putExtra("count", String.valueOf(count));
							context.startService(mIntent);
					    	Toast.makeText(context, R.string.sending_now, Toast.LENGTH_SHORT).show();
						} else if (selection.equals(context.getString(R.string.whatsapp_message))) {
							// share with whatsapp
							Utils.shareWithWhatsApp(context, smsText);
						} else if (selection.equals(context.getString(R.string.viber_message))) {
							Utils.shareWithViber(context, smsText);
						}
				    	alertDialog.dismiss();
				    }	
				});
				alertDialog = builder.create();
				// A receiver has no activity window to own the dialog, so it goes up as a system alert.
				alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alertDialog.show();
				break;
			case 2:
				Utils.clearNotification(context, count);
				// whatsapp
				Utils.shareWithWhatsApp(context, smsText);
				break;
			case 3:
				// viber
				Utils.clearNotification(context, count);
				Utils.shareWithViber(context, smsText);
				break;
		}
	}

}
