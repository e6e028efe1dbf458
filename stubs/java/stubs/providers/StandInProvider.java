package stubs.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in, not the real thing: the common part of the host's system content providers (contacts,
 * calendar, call log), which a device has and Robolectric does not (there every query on their
 * URIs answers null). Each stand-in keeps its own in-memory SQLite database, empty at the start,
 * and answers the URIs this app uses with the column names of the framework's contract classes.
 * Subclasses give the tables and map their URIs onto them.
 */
abstract class StandInProvider extends ContentProvider {

    SQLiteDatabase db;

    /** CREATE statements of the tables, views and triggers. */
    abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Rows of a table or view: the URI's own condition AND the caller's selection. */
    Cursor select(Uri uri, String from, String[] projection, String where, String[] whereArgs,
                  String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(from, projection, DatabaseUtils.concatenateWhere(where, selection),
                args(whereArgs, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    int update(String table, ContentValues values, String where, String[] whereArgs,
               String selection, String[] selectionArgs) {
        return db.update(table, values, DatabaseUtils.concatenateWhere(where, selection),
                args(whereArgs, selectionArgs));
    }

    int delete(String table, String where, String[] whereArgs, String selection, String[] selectionArgs) {
        return db.delete(table, DatabaseUtils.concatenateWhere(where, selection),
                args(whereArgs, selectionArgs));
    }

    /** The URI's own arguments followed by the caller's. */
    private static String[] args(String[] whereArgs, String[] selectionArgs) {
        return selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs);
    }

    /** The "_id=?" condition of an item URI (.../table/#). */
    static String[] idArg(Uri uri) {
        return new String[]{uri.getLastPathSegment()};
    }

    void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
