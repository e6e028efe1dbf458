/*
 * Calls MyApplication's alarm methods directly and inspects Robolectric's shadow AlarmManager to
 * see which alarms are scheduled. setUp fetches the application and the shadow before each test.
 * alarmsFor filters the scheduled alarms by the component class named in the intent each
 * PendingIntent saved, so reminder alarms and pre-alarms can be counted separately.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.PreAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MyApplicationAlarmTest {
    private MyApplication myApp;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        myApp = (MyApplication) RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) myApp.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Intent> reminderAlarms() {
        return alarmsFor(AlarmReceiver.class);
    }

    // The intents of the scheduled alarms that go to the receiver.
    private List<Intent> alarmsFor(Class<?> receiver) {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The saved intent is read through the PendingIntent's shadow. An intent without an
            // explicit component would throw on getComponent in the next line.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (receiver.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void setReminderAlarmSchedulesAlarmReceiverWithCountAndType() {
        long time = System.currentTimeMillis() + 60000;
        // 42 is the count and 2 the type. Both must arrive as the count and type extras of the
        // single scheduled intent.
        myApp.setReminderAlarm(time, 42, 2);

        List<Intent> intents = reminderAlarms();
        assertEquals(1, intents.size());
        assertEquals(42, intents.get(0).getIntExtra("count", 0));
        assertEquals(2, intents.get(0).getIntExtra("type", -1));
    }

    @Test
    public void cancelReminderAlarmRemovesItAndItsPreAlarm() {
        myApp.setReminderAlarm(System.currentTimeMillis() + 60000, 42, 3);
        myApp.setPreAlarm(System.currentTimeMillis() + 30000, 42, 3);
        // One cancel for count 42 and type 3 must remove both the reminder alarm and the pre-alarm
        // that were set with the same pair.
        myApp.cancelReminderAlarm(42, 3);

        assertEquals(0, reminderAlarms().size());
        assertEquals(0, alarmsFor(PreAlarmReceiver.class).size());
    }

    @Test
    public void sameCountWithAnotherTypeKeepsBothAlarms() {
        myApp.setReminderAlarm(System.currentTimeMillis() + 60000, 42, 1);
        // Same count, different type: the second call must not replace the first, so the count
        // alone does not identify an alarm.
        myApp.setReminderAlarm(System.currentTimeMillis() + 120000, 42, 2);

        assertEquals(2, reminderAlarms().size());
    }
}
