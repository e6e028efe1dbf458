/*
 * Routes each calendar URI through MATCHER to StandInProvider's select, update and delete helpers
 * on its own two tables, and calls changed after every write.
 */
package stubs.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in, not the real thing: the host's calendar provider (authority CalendarContract.AUTHORITY,
 * content://com.android.calendar), absent under Robolectric. Tables of calendars and events with
 * the CalendarContract columns this app uses. Callers: SettingsActivity (Calendars _id and display
 * name for the "Calendar" preference), CreateCallReminder.addToCalendar (insert into
 * Events.CONTENT_URI, reads the new id from the returned URI), Utils.deleteCalendarEvent (delete
 * of content://com.android.calendar/events/<id>) and receivers/CalendarChangedReceiver (events
 * where "dirty=1 OR deleted=1").
 *
 * As CalendarContract documents for callers that are not sync adapters (no
 * CALLER_IS_SYNCADAPTER=true on the URI): their inserts and updates mark the event dirty, and
 * their deletes only set the event's deleted flag; a sync adapter's delete removes the row.
 */
public class CalendarStandIn extends StandInProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDARS_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENTS_ID);
    }

    @Override
    String[] schema() {
        return new String[]{
                "CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)",
                "CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, "
                        + Events.ORIGINAL_ID + " INTEGER, "
                        + Events.TITLE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_LOCATION + " TEXT, "
                        + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, "
                        + Events.EVENT_TIMEZONE + " TEXT, "
                        + Events.RRULE + " TEXT, "
                        + Events.DIRTY + " INTEGER NOT NULL DEFAULT 0, "
                        + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return select(uri, "calendars", projection, null, null, selection, selectionArgs, sortOrder);
            case CALENDARS_ID:
                return select(uri, "calendars", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            case EVENTS:
                return select(uri, "events", projection, null, null, selection, selectionArgs, sortOrder);
            case EVENTS_ID:
                return select(uri, "events", projection, "_id=?", idArg(uri), selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                result = ContentUris.withAppendedId(Calendars.CONTENT_URI, db.insert("calendars", null, values));
                break;
            case EVENTS:
                // This stub inserts an event with whatever values it gets, while the platform's
                // calendar provider rejects an event that has no event timezone.
                values = markDirty(uri, values);
                result = ContentUris.withAppendedId(Events.CONTENT_URI, db.insert("events", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                count = update("calendars", values, null, null, selection, selectionArgs);
                break;
            case CALENDARS_ID:
                count = update("calendars", values, "_id=?", idArg(uri), selection, selectionArgs);
                break;
            case EVENTS:
                count = update("events", markDirty(uri, values), null, null, selection, selectionArgs);
                break;
            case EVENTS_ID:
                count = update("events", markDirty(uri, values), "_id=?", idArg(uri), selection, selectionArgs);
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
            case CALENDARS:
                count = delete("calendars", null, null, selection, selectionArgs);
                break;
            case CALENDARS_ID:
                count = delete("calendars", "_id=?", idArg(uri), selection, selectionArgs);
                break;
            case EVENTS:
                count = deleteEvents(uri, null, null, selection, selectionArgs);
                break;
            case EVENTS_ID:
                count = deleteEvents(uri, "_id=?", idArg(uri), selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed(uri);
        return count;
    }

    private int deleteEvents(Uri uri, String where, String[] whereArgs, String selection, String[] selectionArgs) {
        if (isSyncAdapter(uri)) {
            return delete("events", where, whereArgs, selection, selectionArgs);
        }
        ContentValues values = new ContentValues();
        values.put(Events.DELETED, 1);
        return update("events", values, where, whereArgs, selection, selectionArgs);
    }

    private static ContentValues markDirty(Uri uri, ContentValues values) {
        if (isSyncAdapter(uri)) {
            return values;
        }
        ContentValues dirty = new ContentValues(values);
        dirty.put(Events.DIRTY, 1);
        return dirty;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false);
    }
}
