/*
 * Opens SettingsActivity and sets three kinds of preference through their dialogs, checking the
 * type of value each writes to the app's preferences: an int from each single-choice list, a
 * boolean from the checkbox and a string set from the multi-select list. tap is the shared step:
 * it clicks a preference row by its key and hands back the newest dialog for the test to click
 * into.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    /** Taps the preference with this key in the screen's list, as a user does. */
    private static AlertDialog tap(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click passes no row view and uses the position as the id, so the list only
                // reports position i to the preference screen.
                list.performItemClick(null, i, i);
                Screens.idle();
                // This is the dialog the tap opened only when the preference opens one; the
                // checkbox opens none, and its return value is ignored.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void intListStoresAnIntAndMultiSelectStoresASet() {
        SettingsActivity settings = Screens.open(SettingsActivity.class, new Intent(Screens.app(), SettingsActivity.class));

        AlertDialog advance = tap(settings, "event_advance_notification");
        // Row 2 of the advance dialog must be stored as the int -2, not as a string.
        advance.getListView().performItemClick(null, 2, 2);
        Screens.idle();
        assertEquals(-2, Screens.app().getInt("event_advance_notification", 0));

        tap(settings, "quick_time_default").getListView().performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals(1, Screens.app().getInt("quick_time_default", 0));

        tap(settings, "After Call Window");
        assertEquals(true, Screens.app().getBoolean("After Call Window", false));
        AlertDialog types = tap(settings, "after_call_window_type");
        types.getListView().performItemClick(null, 1, 1);
        // Toggling row 1 stores nothing by itself; the positive button saves the values still
        // checked, here "0" and "2".
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(new HashSet<>(Arrays.asList("0", "2")), Screens.app().getSetList("after_call_window_type"));
    }
}
