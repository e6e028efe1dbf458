/*
 * Posts two notifications, sends the QuickReminderReceiver broadcast and checks that only the one
 * with id -1 is removed.
 */
package com.ixlavan.callreminder.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixlavan.callreminder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class QuickReminderReceiverTest {

    @Test
    public void broadcastRemovesOnlyTheQuickReminderNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(-1, new Notification());
        // Id 7 is any other notification, which must survive the broadcast.
        manager.notify(7, new Notification());

        context.sendBroadcast(new Intent(context, QuickReminderReceiver.class));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // One notification remains, and it is not the one with id -1.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(null, shadowOf(manager).getNotification(-1));
    }
}
