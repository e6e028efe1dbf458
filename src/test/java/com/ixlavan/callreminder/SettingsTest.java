/*
 * Reaches SettingsActivity, ColorPicker and FeedbackForm from MainActivity's menu as a user does,
 * and checks the effect each has elsewhere: the history length drives the daily clean-up, the
 * colour picker writes theme_color only for a free colour, and feedback becomes a mail intent.
 * Each screen is built by SystemJobs.startNext from the intent the previous click started, so the
 * menu or preference click must come first.
 */
package com.ixlavan.callreminder;

import static com.ixlavan.callreminder.SystemJobs.DAY;
import static com.ixlavan.callreminder.SystemJobs.addReminder;
import static com.ixlavan.callreminder.SystemJobs.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, the theme colour and feedback, reached from MainActivity's menu. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private final MyApplication app = SystemJobs.app();

    private SettingsActivity openSettings(Activity main) {
        // The menu click only records a started intent; startNext then builds SettingsActivity
        // from it.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return SystemJobs.startNext(SettingsActivity.class);
    }

    @Test
    public void historyLengthChosenInSettingsReachesTheDailyCleanUp() {
        long now = System.currentTimeMillis();
        // One reminder ten days old and one two days old, both with active 0; a week of history
        // leaves only the first outside it.
        long old = addReminder(0, 1, 1, now - 10 * DAY, null, null);
        long recent = addReminder(0, 1, 2, now - 2 * DAY, null, null);
        SettingsActivity settings = openSettings(Launcher.start());

        ListPreference historyLength = (ListPreference) SystemJobs.clickPreference(settings, "History Length");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        int week = historyLength.findIndexOfValue("-7");
        // The row is picked by the index of its stored value "-7" and clicked in the dialog's own
        // list with that row's view.
        choices.performItemClick(choices.getAdapter().getView(week, null, choices), week, week);
        // ListPreference closes its dialog through a post on the dialog's window, which the host
        // runs and Robolectric does not.
        dialog.dismiss();
        // Lets the main looper run what the click and the dismiss queued before the daily job
        // reads the setting.
        shadowOf(Looper.getMainLooper()).idle();
        DailyTest.runDailyAlarm();

        // After the clean-up the ten-day-old row has active 2 and a deletion date, while the
        // two-day-old one keeps active 0.
        assertEquals("2", column(old, "active"));
        assertNotNull(column(old, "date_deleted"));
        assertEquals("0", column(recent, "active"));
    }

    @Test
    public void colorPickerSavesAFreeColourAndRefusesAPremiumOne() {
        SystemJobs.clickPreference(openSettings(Launcher.start()), "theme_color_picker");
        ColorPicker picker = SystemJobs.startNext(ColorPicker.class);
        GridView grid = (GridView) picker.findViewById(R.id.grid);
        int[] colors = app.getResources().getIntArray(R.array.themeColors);
        // Cell 2 is a free colour and shows no image, cell 6 a premium one and shows one, as the
        // next two asserts require.
        ImageView free = (ImageView) grid.getChildAt(2).findViewById(R.id.colorButton);
        ImageView premium = (ImageView) grid.getChildAt(6).findViewById(R.id.colorButton);
        assertNull(free.getDrawable());
        assertNotNull(premium.getDrawable());

        premium.performClick();
        assertEquals(app.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());
        // A premium tap only shows a toast: theme_color still reads its default -1 and the picker
        // stays open.
        assertEquals(-1, app.getInt("theme_color", -1));
        assertFalse(picker.isFinishing());

        free.performClick();
        // A free tap stores the colour at the same index of themeColors and closes the picker.
        assertEquals(colors[2], app.getThemeColor());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void feedbackBuildsTheSupportMail() throws Exception {
        Activity main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        FeedbackForm form = SystemJobs.startNext(FeedbackForm.class);

        // Sending with no text shows an alert with feedback_empty and keeps the form open.
        form.findViewById(R.id.fabBtn).performClick();
        assertEquals(app.getString(R.string.feedback_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(form.isFinishing());

        form.findViewById(R.id.bugRdBtn).performClick();
        ((EditText) form.findViewById(R.id.feedbackText)).setText("The list does not refresh");
        form.findViewById(R.id.fabBtn).performClick();

        // The mail is a SENDTO intent to a mailto address; its subject is the package name,
        // version name and "(free)", and its body starts with the chosen kind, "Bug", a blank line
        // and the text, and holds the device model.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", "support@mail.example", null), mail.getData());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getPackageName() + " " + version + "(free)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Bug\n\nThe list does not refresh\n"));
        assertTrue(body.contains("Model: " + Build.MODEL));
        assertTrue(form.isFinishing());
    }

    @Test
    public void feedbackWithoutAMailAppClosesTheForm() throws Exception {
        Activity main = Launcher.start();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        FeedbackForm form = SystemJobs.startNext(FeedbackForm.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, as when no mail app is installed; the form must still finish.
        shadowOf(app).checkActivities(true);

        ((EditText) form.findViewById(R.id.feedbackText)).setText("The list does not refresh");
        form.findViewById(R.id.fabBtn).performClick();
        assertTrue(form.isFinishing());
    }
}
