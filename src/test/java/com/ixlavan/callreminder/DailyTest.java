/*
 * Checks the daily clean-up end to end. The test sets up a history reminder from 10 days ago and
 * two trashed reminders deleted 31 and 29 days ago, the older one with a photo file. It also adds
 * 505 note suggestions. It then fires the daily alarm and checks which rows, files and suggestions
 * are left.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.SystemJobs.DAY;
import static com.ixlavan.callreminder.SystemJobs.addReminder;
import static com.ixlavan.callreminder.SystemJobs.column;
import static com.ixlavan.callreminder.SystemJobs.exists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.ixlavan.callreminder.receivers.DailyReceiver;
import com.ixlavan.callreminder.services.DailyTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/** The daily alarm: DailyReceiver and DailyTaskService clean up. */
@RunWith(AppTestRunner.class)
public class DailyTest {

    /** Fires the daily alarm MyApplication schedules and runs the service it starts. */
    static void runDailyAlarm() {
        // The first scheduled DailyReceiver alarm is delivered by broadcasting its saved intent
        // directly. The looper idle then runs the receiver before the service it started is run.
        SystemJobs.app().sendBroadcast(shadowOf(SystemJobs.alarms(DailyReceiver.class).get(0).operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        SystemJobs.runNextService(DailyTaskService.class);
    }

    /**
     * These extra values mark a reminder as trashed, with the deletion time and an optional file
     * path.
     */
    private static ContentValues deleted(long when, String filePath) {
        ContentValues values = new ContentValues();
        values.put("date_deleted", when);
        values.put("file_path", filePath);
        return values;
    }

    @Test
    public void dailyCleanUpPurgesOldTrashAndCapsNoteSuggestions() throws Exception {
        long now = System.currentTimeMillis();
        // The folder's last path segment is 4, the same value passed as the third argument for
        // oldTrash. The test expects the folder gone once that row is purged.
        File folder = new File(Environment.getExternalStorageDirectory(), "CallReminder/images/misc_reminders/4");
        folder.mkdirs();
        File photo = new File(folder, "photo.jpg");
        assertTrue(photo.createNewFile());
        long history = addReminder(0, 1, 1, now - 10 * DAY, null, null);
        long oldTrash = addReminder(2, 3, 4, now - 40 * DAY, null, deleted(now - 31 * DAY, photo.getPath()));
        long newTrash = addReminder(2, 1, 5, now - 40 * DAY, null, deleted(now - 29 * DAY, null));
        // Five more than the cap of 500 checked below are inserted, so the clean-up must drop
        // exactly five.
        for (int i = 1; i <= 505; i++) {
            ContentValues values = new ContentValues();
            values.put("note_suggestion", "Suggestion " + i);
            SystemJobs.app().getContentResolver().insert(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, values);
        }

        runDailyAlarm();

        // History Length is "1" (never) until the user picks another.
        assertEquals("0", column(history, "active"));
        // The row deleted 31 days ago is purged along with its photo folder. The one deleted 29
        // days ago stays, so the cut-off lies between those two ages.
        assertFalse(exists(oldTrash));
        assertFalse(folder.exists());
        assertTrue(exists(newTrash));
        Cursor suggestions = SystemJobs.app().getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI,
                new String[]{"note_suggestion"}, null, null, "_id");
        assertEquals(500, suggestions.getCount());
        suggestions.moveToFirst();
        // Ordered by _id, suggestions 1 to 5, the oldest, are gone, so "Suggestion 6" comes first:
        // 505 - 5 = 500.
        assertEquals("Suggestion 6", suggestions.getString(0));
        suggestions.close();
    }
}
