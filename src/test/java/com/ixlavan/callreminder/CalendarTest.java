/*
 * Drives a device calendar change end to end: a calendar and events are written to the registered
 * host providers, the manifest receiver for the provider-changed broadcast is invoked directly,
 * and the service it starts is run. The checks read the started intent's extras, confirm that no
 * second service was queued, and confirm that the service stopped itself while an existing
 * reminder's note stayed as it was.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.SystemJobs.DAY;
import static com.ixlavan.callreminder.SystemJobs.HOUR;
import static com.ixlavan.callreminder.SystemJobs.addReminder;
import static com.ixlavan.callreminder.SystemJobs.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.ixlavan.callreminder.services.CalendarChangedService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** A change in the device calendar: CalendarChangedReceiver and CalendarChangedService. */
@RunWith(AppTestRunner.class)
public class CalendarTest {
    /**
     * The application from SystemJobs, used for both content resolver and package manager access.
     */
    private final MyApplication app = SystemJobs.app();

    /**
     * Inserts an hour-long event on calendar 1, starting one day from now, into the given events
     * URI, which may carry sync-adapter query parameters, and returns the new row id parsed from
     * the returned URI.
     */
    private long addEvent(Uri uri, String title, String description) {
        long start = System.currentTimeMillis() + DAY;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, description);
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, start + HOUR);
        return ContentUris.parseId(app.getContentResolver().insert(uri, values));
    }

    /**
     * The calendar provider's PROVIDER_CHANGED broadcast, delivered to the receivers whose manifest
     * filter (action, scheme and host) matches it. Robolectric registers manifest receivers with
     * their actions only, so sendBroadcast would not reach a filter that names data.
     */
    private void calendarChanged() throws Exception {
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(changed, 0);
        // Exactly one receiver must match; it is then created by reflection through its
        // no-argument constructor and handed the broadcast.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, changed);
    }

    @Test
    public void calendarChangeStartsTheServiceForEachChangedEvent() throws Exception {
        HostProviders.register();
        HostProviders.addCalendar(app, "Personal");
        long reminder = addReminder(1, 1, 1, System.currentTimeMillis() + DAY, null, null);
        long edited = addEvent(Events.CONTENT_URI, "Dentist", "Check-up");
        // Inserted as a sync adapter for a local account, unlike the edited event; only the edited
        // event is expected to reach the service.
        addEvent(Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build(), "Synced", "Unchanged");

        calendarChanged();

        // peek leaves the intent queued so runNextService can still run it; the later
        // getNextStartedService returning null shows that the synced event started no service of
        // its own.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(String.valueOf(edited), started.getStringExtra("event_id"));
        assertEquals("Check-up", started.getStringExtra("description"));
        CalendarChangedService service = SystemJobs.runNextService(CalendarChangedService.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Reminder 1", column(reminder, "note"));
    }
}
