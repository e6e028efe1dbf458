/*
 * Drives a home-screen widget whose buttons open the app's screens. On each update, buildUpdate
 * builds one RemoteViews from the widget layout. It binds the four buttons to PendingIntents for
 * the matching create screens and the background to the main activity. onUpdate then pushes the
 * views to every instance of this provider by ComponentName.
 */
package com.ixlavan.callreminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LauncherWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        ComponentName me=new ComponentName(ctxt, LauncherWidget.class);
        // Updating by ComponentName applies the same views to every placed widget of this provider
        // in one call.
        appWidgetManager.updateAppWidget(me, buildUpdate(ctxt, appWidgetIds));
    }

    private RemoteViews buildUpdate(Context ctxt,  int[] appWidgetIds){
        RemoteViews updates=new RemoteViews(ctxt.getPackageName(),
                R.layout.activity_launcher_widget);

        Intent mainIntent = new Intent(ctxt, MainActivity.class);

        Intent callReminderIntent = new Intent(ctxt, CreateCallReminder.class);
        Intent smsReminderIntent = new Intent(ctxt, CreateSmsReminder.class);
        Intent miscReminderIntent = new Intent(ctxt, CreateMiscReminder.class);
        Intent callNoteIntent = new Intent(ctxt, CreateCallNote.class);

        // Every PendingIntent uses request code 0, yet each stays distinct because its intent
        // names a different activity. Flags 0 return any existing matching PendingIntent
        // unchanged.
        PendingIntent mainActivityIntent = PendingIntent.getActivity(ctxt, 0,
                mainIntent, 0);

        PendingIntent callButtonActivityIntent = PendingIntent.getActivity(ctxt, 0,
                callReminderIntent, 0);

        PendingIntent smsButtonActivityIntent = PendingIntent.getActivity(ctxt, 0,
                smsReminderIntent, 0);

        PendingIntent miscButtonActivityIntent = PendingIntent.getActivity(ctxt, 0,
                miscReminderIntent, 0);

        PendingIntent callNoteButtonActivityIntent = PendingIntent.getActivity(ctxt, 0,
                callNoteIntent, 0);

        updates.setOnClickPendingIntent(R.id.call_reminder, callButtonActivityIntent);
        updates.setOnClickPendingIntent(R.id.sms_reminder, smsButtonActivityIntent);
        updates.setOnClickPendingIntent(R.id.misc_reminder, miscButtonActivityIntent);
        updates.setOnClickPendingIntent(R.id.call_note, callNoteButtonActivityIntent);

        // A tap on the background area opens the main activity.
        updates.setOnClickPendingIntent(R.id.background, mainActivityIntent);

        return(updates);
    }
}
