/*
 * Drives MainActivity under Robolectric through its toolbar menu, its floating button and its
 * list. Rows are seeded with Screens.insert before Launcher.start, and results are read back from
 * the provider rows, the shared preferences, the application's queue of started activities and the
 * alarms scheduled per receiver, count and type. Each test calls Launcher.settle or Screens.idle
 * after an action and before reading its effects.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.ixlavan.callreminder.receivers.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Returns noon today shifted by whole days: -1 is yesterday noon and 30 is thirty days ahead.
     * Fixing the hour keeps each row well inside its calendar day whatever time the test runs.
     * Seconds and milliseconds keep their current values.
     */
    private static long atNoon(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.DATE, daysFromToday);
        return cal.getTimeInMillis();
    }

    /**
     * The options menu belongs to the Toolbar with id toolbar, so menu items are fired through
     * performIdentifierAction on that menu.
     */
    private static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void filterMenuStoresSelectionAndListShowsOnlyMatchingRows() {
        // Four rows at yesterday, tomorrow, four days and thirty days, with counts 1 to 4 and a
        // last argument of 1. The tomorrow filter must show only Tomorrow, and the seven-day
        // filter the first three rows but not Next month.
        Screens.insert("Overdue", atNoon(-1), 1, 1);
        Screens.insert("Tomorrow", atNoon(1), 2, 1);
        Screens.insert("In four days", atNoon(4), 3, 1);
        Screens.insert("Next month", atNoon(30), 4, 1);
        Activity main = Launcher.start();

        menu(main).performIdentifierAction(R.id.action_filter_tomorrow, 0);
        Launcher.settle();
        // The chosen filter is persisted in the drawer_selection preference, and 502 is the value
        // the tomorrow item must store. The 0 is only the default returned when nothing was saved.
        assertEquals(502, Screens.app().getInt("drawer_selection", 0));
        String screen = Launcher.describe(main);
        // describe renders the screen as text, and passing it as the message prints the whole
        // screen when the assert fails. The pattern pins both the row count and that the single
        // row is Tomorrow.
        assertTrue(screen, screen.contains("List (1 rows):\n  - Tomorrow | "));

        menu(main).performIdentifierAction(R.id.action_filter_next_seven, 0);
        Launcher.settle();
        screen = Launcher.describe(main);
        assertTrue(screen, screen.contains("List (3 rows):"));
        assertFalse(screen, screen.contains("Next month"));
    }

    @Test
    public void fabAndMenuOpenTheirScreens() {
        Activity main = Launcher.start();
        // Each tap starts one activity, and nextStarted takes the oldest unchecked one from the
        // queue, so each check must follow its own tap in the same order.
        main.findViewById(R.id.fabBtn).performClick();
        assertEquals(ChooseReminder.class.getName(), nextStarted());

        // items and screens are parallel arrays: entry i of one must open entry i of the other, so
        // both must keep the same length and order.
        int[] items = {R.id.action_deleted_reminders, R.id.action_events, R.id.action_birthdays,
                R.id.action_anniversaries, R.id.action_feedback, R.id.action_settings};
        Class<?>[] screens = {DeletedRemindersList.class, Events.class, Birthdays.class,
                Anniversaries.class, FeedbackForm.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu(main).performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    private static String nextStarted() {
        // If nothing was started, getNextStartedActivity returns null and this line throws, which
        // fails the test.
        return shadowOf(Screens.app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void undoOfDeleteRestoresExactlyThoseRowsAndReArmsThem() {
        // One hour ahead, in milliseconds.
        long later = System.currentTimeMillis() + 3600000;
        String first = Screens.insert("First", later, 11, 1);
        String second = Screens.insert("Second", later, 12, 1);
        // Only the second row is marked snoozed, a minute before its reminder time, so its
        // re-armed alarm must use snooze_time rather than reminder_time.
        ContentValues snoozed = new ContentValues();
        snoozed.put("is_snoozed", 1);
        snoozed.put("snooze_time", later - 60000);
        Screens.app().getContentResolver().update(DBProvider.CONTENT_URI, snoozed, "_id=?", new String[]{second});
        // A row whose last argument is 2, asserted below as its active value, already in place
        // before the activity starts. Undo must leave it as it is and arm nothing for count 13.
        String trashed = Screens.insert("Trashed before", later, 13, 2);
        Activity main = Launcher.start();

        // The list's own batch delete (check two rows, tap delete), then the snackbar's UNDO.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Positions 0 and 1 must be First and Second, since the checks below expect exactly those
        // two rows to come back.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Searched from the decor view, so views outside the activity's content view are found as
        // well.
        main.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        Screens.idle();
        // Delete sets active to 2 and keeps the row, which gives undo something to restore.
        assertEquals("2", Screens.row("_id=?", first).getAsString("active"));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();

        for (String id : new String[]{first, second}) {
            ContentValues row = Screens.row("_id=?", id);
            assertEquals("1", row.getAsString("active"));
            assertNull(row.getAsString("date_deleted"));
        }
        assertEquals("2", Screens.row("_id=?", trashed).getAsString("active"));
        // Alarms are looked up by receiver, count and type: the unsnoozed row is re-armed at its
        // reminder time and the snoozed one at its snooze time.
        assertEquals(Long.valueOf(later), Screens.alarm(AlarmReceiver.class, 11, 1));
        assertEquals(Long.valueOf(later - 60000), Screens.alarm(AlarmReceiver.class, 12, 1));
        assertNull(Screens.alarm(AlarmReceiver.class, 13, 1));
    }
}
