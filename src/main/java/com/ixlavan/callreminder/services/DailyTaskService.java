/*
 * Cleans up the reminders table and the note suggestions in three passes during one start. If the
 * "History Length" preference is below 1, inactive rows (active 0) whose reminder and snooze times
 * are both older than that many days are soft-deleted by setting active to 2 and stamping
 * date_deleted. Rows soft-deleted more than 30 days ago are then removed from the database,
 * Utils.clearNotification is called with their count, and the folder holding their file is
 * deleted. Finally the note suggestions are trimmed to the 500 rows with the highest _ID, and the
 * service stops itself.
 */
package com.ixlavan.callreminder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MainActivity;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;

import java.io.File;
import java.util.Calendar;

public class DailyTaskService extends Service {

    MyApplication myApp;
    /**
     * Counts of rows soft-deleted and rows removed by the passes below; both start at zero for
     * each new service instance.
     */
    int itemsDeleted = 0;
    int removedFromDatabase = 0;

    public DailyTaskService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        myApp = (MyApplication)this.getApplication();

        //query the database for active = 0 data
        String[] projection = {BaseColumns._ID, "reminder_time", "snooze_time", "count"};
        String selection = "active=?";
        String[] args =  {String.valueOf(0)};
        // Integer.valueOf throws NumberFormatException if the stored string is not a whole number;
        // the default "1" gives 1, which skips the expiry pass.
        int daysToSubtract = Integer.valueOf(myApp.getString("History Length", "1"));

        // Only zero or negative values run the expiry pass; adding them to today moves the cutoff
        // back, so -7 puts it seven days ago and 0 makes it now.
        if (daysToSubtract < 1) {
            Calendar now = Calendar.getInstance();
            Calendar reminderTime = Calendar.getInstance();
            Calendar snoozeTime = Calendar.getInstance();
            now.add(Calendar.DAY_OF_MONTH, daysToSubtract);
            snoozeTime.add(Calendar.DAY_OF_MONTH, daysToSubtract);
            Cursor getExpired = getContentResolver().query(DBProvider.CONTENT_URI,
                    projection, selection, args, null);

            if (getExpired.moveToFirst()) {
                // One ContentValues serves every matched row, so all rows expired in one run share
                // the same date_deleted stamp.
                ContentValues values = new ContentValues();
                values.put("active", 2);
                values.put("date_deleted", System.currentTimeMillis());

                // Walks the cursor by index and calls moveToNext at the end of each pass,
                // including for rows that are not expired.
                for (int x = 0; x < getExpired.getCount(); x++) {
                    reminderTime.setTimeInMillis(getExpired.getLong(getExpired.getColumnIndex("reminder_time")));
                    snoozeTime.setTimeInMillis(getExpired.getLong(getExpired.getColumnIndex("snooze_time")));

                    // A row expires only when both its reminder time and its snooze time fall
                    // before the cutoff; a snooze_time of 0 counts as long past.
                    if (reminderTime.before(now) && snoozeTime.before(now)) {
                        int count = getExpired.getInt(getExpired.getColumnIndex("count"));
                        String rowId = getExpired.getString(getExpired.getColumnIndex(BaseColumns._ID));

                        getContentResolver().update(DBProvider.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] {rowId});
                        Utils.clearNotification(this, count);
                        itemsDeleted++;
                    }

                    getExpired.moveToNext();
                }
            }

            if (getExpired != null) {
                getExpired.close();
            }
        }

        String[] deletedProjection = {BaseColumns._ID, "date_deleted", "count", "file_path"};
        String deletedSelection = "active=?";
        String[] deletedArgs =  {String.valueOf(2)};
        Calendar removeDate = Calendar.getInstance();
        Calendar deletedDate = Calendar.getInstance();
        // Rows soft-deleted more than 30 days ago are purged; one stamped 31 days ago is removed,
        // while one stamped 29 days ago stays.
        removeDate.add(Calendar.DAY_OF_MONTH, -30);

        Cursor getDeleted = getContentResolver().query(DBProvider.CONTENT_URI,
                deletedProjection, deletedSelection, deletedArgs, null);

        if (getDeleted.moveToFirst()) {
            for (int x = 0; x < getDeleted.getCount(); x++) {
                deletedDate.setTimeInMillis(getDeleted.getLong(getDeleted.getColumnIndex("date_deleted")));
                Log.d("CallReminder", "zzzzzzzzzzzz");
                if (deletedDate.before(removeDate)) {
                    int count = getDeleted.getInt(getDeleted.getColumnIndex("count"));
                    String filePath = getDeleted.getString(getDeleted.getColumnIndex("file_path"));
                    String rowId = getDeleted.getString(getDeleted.getColumnIndex(BaseColumns._ID));

                    // A hard delete, unlike the active=2 update above, so the row is gone from the
                    // table.
                    getContentResolver().delete(DBProvider.CONTENT_URI, BaseColumns._ID + "=?", new String[] {rowId});
                    Utils.clearNotification(this, count);

                    removedFromDatabase++;

                    // Deletes the whole folder containing the stored file, not only the file, so
                    // anything else in that folder goes too.
                    if (filePath != null && !filePath.isEmpty()) {
                        File pic = new File(filePath);
                        File directory = new File(pic.getParent());
                        deleteFileOrFolder(directory);
                    }
                }

                getDeleted.moveToNext();
            }
        }

        if (getDeleted != null) {
            getDeleted.close();
        }

        String[] noteProjection = {BaseColumns._ID};
        Cursor getNoteSuggestions = getContentResolver().query(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI,
                noteProjection, null, null, BaseColumns._ID);

        // Rows are sorted by ascending _ID, so deleting the first getCount() - 500 removes those
        // with the lowest ids; with 520 rows the loop deletes the first 20 and leaves 500.
        if (getNoteSuggestions.getCount() > 500 && getNoteSuggestions.moveToFirst()) {
            for (int x = 0; x < getNoteSuggestions.getCount() - 500; x++) {
                getContentResolver().delete(DBProvider.NOTE_SUGGESTIONS_CONTENT_URI, BaseColumns._ID + "=?",
                        new String[]{getNoteSuggestions.getString(getNoteSuggestions.getColumnIndex(BaseColumns._ID))});

                getNoteSuggestions.moveToNext();
            }
        }

        if (getNoteSuggestions != null) {
            getNoteSuggestions.close();
        }

        this.stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    shows a notification with the number of removed items
     */
    private void showNotification(int itemsExpired, String itemType, int id) {
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), 0);

        Resources r = getResources();

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setTicker(r.getString(R.string.save_label))
                .setSmallIcon(R.drawable.ic_action_callreminder)
                .setContentTitle("Removed Items")
                .setContentText(itemsExpired + itemType)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
    }

    /*
    recursively delete folders/files until we have deleted every file in the directory
    and the directory too.
     */
    private void deleteFileOrFolder(File fileOrDirectory) {
        // Children are removed first because File.delete on a directory only succeeds when it is
        // empty; the results of delete are not checked.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFileOrFolder(child);
            }
        }
        fileOrDirectory.delete();
    }
}
