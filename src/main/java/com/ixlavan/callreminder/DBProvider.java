package com.ixlavan.callreminder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ixlavan.callreminder.data.DBAdapter;

/**
 * The app's tables through the ContentResolver, one URI per table. Queries are watched on their
 * URI and every change notifies it, so CursorLoaders reload.
 *
 * One DBAdapter serves every call, so the lists' loaders, which query at the same time on their
 * own threads, share one connection and the tables are created once.
 */
public class DBProvider extends ContentProvider {
    private static final String AUTHORITY = "com.ixlavan.callreminder.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.REMINDERS_TABLE);
    public static final Uri TIME_VALUES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.TIME_VALUES_TABLE);
    public static final Uri NOTE_SUGGESTIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DBAdapter.NOTE_SUGGESTION_TABLE);

    private DBAdapter dbAdapter;

    @Override
    public boolean onCreate() {
        dbAdapter = new DBAdapter(getContext());
        // Backups copy the database file alone, so every commit must be in it, not in a
        // write-ahead log beside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dbAdapter.setWriteAheadLoggingEnabled(false);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbAdapter.getWritableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbAdapter.getWritableDatabase().insert(getTable(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = dbAdapter.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = dbAdapter.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
