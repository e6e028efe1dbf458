/*
 * Drives the backup screen end to end from the launcher: reminders are made through the real
 * create screens, the backup screen is reached through the settings menu and its preference, and
 * results are checked in the copied database file, the dialogs, the toasts and the alarms. Each
 * test starts with shared storage mounted and a fresh main screen. The restore tests check that a
 * restore replaces the live reminders but sets no alarm until BootService runs, and that a missing
 * or unreadable file is refused without touching the live data.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlavan.callreminder.data.BackupSettings;
import com.ixlavan.callreminder.data.DBAdapter;
import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.services.BootService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Settings > Backup: back up to storage, restore, email the backup. */
@RunWith(AppTestRunner.class)
public class BackupTest {
    private final MyApplication app = SystemJobs.app();
    private File backupFile;
    private Activity main;

    @Before
    public void setUp() {
        // The device's shared storage is mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expected location is the app name's folder under the storage root, then
        // backup/db_backup.db; the tests build it here instead of reading it from the screen.
        backupFile = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/backup/db_backup.db");
        main = Launcher.start();
    }

    /**
     * Goes through the same screens a user does: the main fab, the chooser, then the misc form,
     * which is saved with its own fab.
     */
    private void createMiscReminder(String note) {
        main.findViewById(R.id.fabBtn).performClick();
        SystemJobs.startNext(ChooseReminder.class).findViewById(R.id.miscReminder).performClick();
        CreateMiscReminder create = SystemJobs.startNext(CreateMiscReminder.class);
        ((EditText) create.findViewById(R.id.noteEntry)).setText(note);
        create.findViewById(R.id.fabBtn).performClick();
    }

    private BackupSettings openBackupSettings() {
        // Settings is reached from the main menu, and backup_settings is the preference whose
        // intent SettingsActivity sets to BackupSettings.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SystemJobs.clickPreference(SystemJobs.startNext(SettingsActivity.class), "backup_settings");
        return SystemJobs.startNext(BackupSettings.class);
    }

    private void restore(BackupSettings backup) {
        // The restore asks for confirmation first, and its positive button starts it.
        backup.findViewById(R.id.restoreDatabase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted to the main thread run, so the result dialog or toast exists before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects a dialog with a standard message view; it throws if there is none.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backupCopiesTheDatabaseToStorage() {
        createMiscReminder("Water the plants");
        openBackupSettings().findViewById(R.id.backupToExternalStorage).performClick();

        // The success dialog names the backup folder.
        assertTrue(latestDialogMessage().contains(backupFile.getParent()));
        // Opened read-only so the check cannot change the copy it inspects.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backupFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = copy.query("reminders_table", new String[]{"note"}, null, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Water the plants", cursor.getString(0));
        cursor.close();
        copy.close();
    }

    @Test
    public void restoreBringsBackTheBackupAndRearmsItsAlarms() {
        createMiscReminder("Water the plants");
        BackupSettings backup = openBackupSettings();
        backup.findViewById(R.id.backupToExternalStorage).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // This second reminder is made after the backup, so a correct restore must drop it.
        createMiscReminder("Call the plumber");

        restore(backup);

        assertEquals(app.getString(R.string.database_successfully_restored), latestDialogMessage());
        assertEquals(Collections.singletonList("Water the plants"), SystemJobs.notes());
        // count goes back to the backup's value, one reminder.
        assertEquals(1, app.getInt("count", 0));
        // The restore itself sets no alarm; the backed-up reminder's alarm comes back only once
        // BootService runs.
        assertTrue(SystemJobs.alarms(AlarmReceiver.class).isEmpty());
        SystemJobs.runNextService(BootService.class);
        assertEquals(1, SystemJobs.alarms(AlarmReceiver.class).size());
        assertNotNull(SystemJobs.alarm(AlarmReceiver.class, 3, 1));
    }

    @Test
    public void restoreRefusesAMissingOrDamagedBackup() throws Exception {
        createMiscReminder("Water the plants");
        BackupSettings backup = openBackupSettings();

        // The backup folder without the file: nothing is touched.
        backupFile.getParentFile().mkdirs();
        restore(backup);
        assertEquals(app.getString(R.string.no_backup), latestDialogMessage());
        // No service starts, so the alarm of the live reminder is left as it was.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(SystemJobs.alarm(AlarmReceiver.class, 3, 1));

        // A file that is no database: the live one stays.
        FileOutputStream out = new FileOutputStream(backupFile);
        // The folder now holds a file with the right name but no database in it.
        out.write("not a database".getBytes("UTF-8"));
        out.close();
        restore(backup);
        // A damaged file is reported with a toast rather than a dialog.
        assertEquals(app.getString(R.string.file_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Water the plants"), SystemJobs.notes());
    }

    @Test
    public void emailBackupAttachesTheBackupFile() {
        // No backup was made first in this test.
        openBackupSettings().findViewById(R.id.emailBackup).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(backupFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The attachment has the live database's size even though backup was never pressed, so the
        // email action writes a fresh backup itself.
        assertEquals(app.getDatabasePath(DBAdapter.DATABASE_NAME).length(), backupFile.length());
    }
}
