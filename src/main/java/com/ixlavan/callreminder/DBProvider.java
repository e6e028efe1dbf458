package com.ixlavan.callreminder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;

import com.ixlavan.callreminder.data.DBAdapter;

/**
 * The app's tables through the ContentResolver, one URI per table. Queries are watched on their
 * URI and every change notifies it, so CursorLoaders reload.
 *
 * BackupSettings restores by copying a backup over the database file, so no database stays open
 * here: each call opens DBAdapter and closes it when done (a query when its cursor is closed).
 */
public class DBProvider extends ContentProvider {
    private static final String AUTHORITY = "com.ixlavan.callreminder.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.REMINDERS_TABLE);
    public static final Uri TIME_VALUES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.TIME_VALUES_TABLE);
    public static final Uri NOTE_SUGGESTIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.NOTE_SUGGESTION_TABLE);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final DBAdapter dbAdapter = newDBAdapter();
        Cursor cursor = dbAdapter.getWritableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                dbAdapter.close();
            }
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DBAdapter dbAdapter = newDBAdapter();
        long id = dbAdapter.getWritableDatabase().insert(getTable(uri), null, values);
        dbAdapter.close();
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DBAdapter dbAdapter = newDBAdapter();
        int rows = dbAdapter.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        dbAdapter.close();
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DBAdapter dbAdapter = newDBAdapter();
        int rows = dbAdapter.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        dbAdapter.close();
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private DBAdapter newDBAdapter() {
        DBAdapter dbAdapter = new DBAdapter(getContext());
        // Backups copy the database file alone, so every commit must be in it, not in a
        // write-ahead log beside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dbAdapter.setWriteAheadLoggingEnabled(false);
        }
        return dbAdapter;
    }

    private String getTable(Uri uri) {
        if (uri.equals(CONTENT_URI)) {
            return DBAdapter.REMINDERS_TABLE;
        } else if (uri.equals(TIME_VALUES_CONTENT_URI)) {
            return DBAdapter.TIME_VALUES_TABLE;
        } else if (uri.equals(NOTE_SUGGESTIONS_CONTENT_URI)) {
            return DBAdapter.NOTE_SUGGESTION_TABLE;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
