/*
 * Keeps call rows in an in-memory SQLite table, answers the calls and calls/# URIs of the call log
 * authority, and notifies observers of the URI after each write.
 */
package stubs.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in, not the real thing: the host's call log provider (authority CallLog.AUTHORITY,
 * CallLog.Calls.CONTENT_URI), absent under Robolectric. One table of calls with the CallLog.Calls
 * columns this app reads; rows get in through insert. Callers: CreateFromCallLog (the picker),
 * receivers/QuickActionClickReceiver.getCallDetails, AfterCallWindow, and
 * receivers/IncomingCallReceiver's CancelReminderTask ("number=?", "date DESC LIMIT 1").
 */
public class CallLogStandIn extends StandInProvider {

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
    }

    @Override
    String[] schema() {
        // Only six columns exist here, while the platform's calls table has many more, so a
        // projection naming any other CallLog.Calls column throws in this stub.
        return new String[]{
                "CREATE TABLE calls (" + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + CallLog.Calls.NUMBER + " TEXT, "
                        + CallLog.Calls.CACHED_NAME + " TEXT, "
                        + CallLog.Calls.TYPE + " INTEGER, "
                        + CallLog.Calls.DATE + " INTEGER, "
                        + CallLog.Calls.DURATION + " INTEGER)"
        };
    }

    /**
     * No permission is checked here, unlike the platform provider, which requires READ_CALL_LOG to
     * query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return select(uri, "calls", projection, null, null, selection, selectionArgs, sortOrder);
            case CALLS_ID:
                return select(uri, "calls", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert("calls", null, values);
        changed(uri);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CALLS:
                count = update("calls", values, null, null, selection, selectionArgs);
                break;
            case CALLS_ID:
                count = update("calls", values, "_id=?", idArg(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CALLS:
                count = delete("calls", null, null, selection, selectionArgs);
                break;
            case CALLS_ID:
                count = delete("calls", "_id=?", idArg(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }
}
