/*
 * Sends one reminder row through DBProvider by way of the ContentResolver: insert, query, update
 * and delete, each matched by count=42.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DBProviderTest {

    @Test
    public void reminderRowIsReadBackUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] projection = {"contact_name", "active"};
        String where = "count=?";
        // Selection arguments are strings. The test expects "42" to match the integer stored in
        // count.
        String[] whereArgs = {"42"};

        ContentValues values = new ContentValues();
        values.put("count", 42);
        values.put("contact_name", "Alex Sample");
        values.put("reminder_type", 1);
        values.put("active", 1);
        resolver.insert(DBProvider.CONTENT_URI, values);

        Cursor cursor = resolver.query(DBProvider.CONTENT_URI, projection, where, whereArgs, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Alex Sample", cursor.getString(0));
        // Cursor indexes follow the projection, so index 0 is contact_name and index 1 is active.
        assertEquals(1, cursor.getInt(1));
        cursor.close();

        ContentValues update = new ContentValues();
        update.put("active", 2);
        // update returns the number of rows changed. A result of 1 shows the selection matched
        // only the inserted row.
        assertEquals(1, resolver.update(DBProvider.CONTENT_URI, update, where, whereArgs));
        cursor = resolver.query(DBProvider.CONTENT_URI, projection, where, whereArgs, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(1));
        cursor.close();

        assertEquals(1, resolver.delete(DBProvider.CONTENT_URI, where, whereArgs));
        cursor = resolver.query(DBProvider.CONTENT_URI, projection, where, whereArgs, null);
        // After the delete, the query still returns a cursor, but with no rows.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
