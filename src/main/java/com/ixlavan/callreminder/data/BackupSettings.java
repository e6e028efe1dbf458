/*
 * Settings screen that backs up, restores and emails the app's reminder database, using
 * DbExportImport to copy it to and from <external storage>/<app_name>/backup/db_backup.db. Each of
 * the three rows in the layout gets a click listener in onCreate; export and email copy the live
 * database out, while restore first asks for confirmation. A confirmed restore cancels shown
 * notifications and the alarms of current active reminders, replaces the database, recomputes the
 * application's count from the restored rows and then starts BootService. The back key and toolbar
 * home button both leave through finishFancy's exit animation.
 */
package com.ixlavan.callreminder.data;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavan.callreminder.BaseActivity;
import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.services.BootService;

import java.io.File;

/**
 * Handles reminder backup and restore functionality
 */
public class BackupSettings extends BaseActivity {
    MyApplication myApp;
    LinearLayout backupToExternalStorage;
    LinearLayout restoreDatabase;
    LinearLayout emailBackup;
    TextView fileLocationText;
    File backupLocation;
    Toolbar toolbar;
    /**
     * Holds only the most recently created dialog; creating another overwrites the reference, and
     * onDestroy dismisses whatever is held here.
     */
    AlertDialog alertDialog;
    /**
     * Shared by export, restore and email so all three act on the same file; DbExportImport built
     * with directory "backup" resolves it inside the same folder as backupLocation.
     */
    final String fileName = "db_backup.db";
    /**
     * Body text of the backup email, built here because it needs the app name string.
     */
    String instructions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation; finishFancy plays the reverse slide on exit.
        overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
        setContentView(R.layout.activity_backup_settings);
        myApp = (MyApplication)getApplication();
        instructions = "If changing devices, place this file in the backup folder located in the " +
                getString(R.string.app_name) + " folder on either your SD card or internal storage of your" +
                " new device. Then go to Backup and Restore options in the settings menu and " +
                "restore the backup.\n\nIf you have attached any images to Misc reminders, you will" +
                " also need to transfer the images folder from the same location as the backup to your new device";

        // Resolves to <external storage root>/<app_name>/backup, the folder DbExportImport writes
        // into when given the "backup" directory.
        backupLocation = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name) + "/backup");


        //Setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow whose click arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        backupToExternalStorage = (LinearLayout)findViewById(R.id.backupToExternalStorage);
        restoreDatabase = (LinearLayout)findViewById(R.id.restoreDatabase);
        emailBackup = (LinearLayout)findViewById(R.id.emailBackup);

        fileLocationText = (TextView)findViewById(R.id.fileLocationText);
        // Shows the user where backups go, tinted with the app's theme color.
        fileLocationText.setText(getString(R.string.backup_location) + ":  " + backupLocation.toString());
        fileLocationText.setTextColor(myApp.getThemeColor());

        //Backup to external storage
        backupToExternalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SdIsPresent is checked here as well as inside exportDb so the two failures get
                // different messages: storage not mounted versus the export itself failing, such
                // as an IOException while copying.
                final DbExportImport dbImportExport = new DbExportImport(BackupSettings.this, fileName, "backup");
                if (dbImportExport.SdIsPresent()) {
                    if (dbImportExport.exportDb()){
                        //backup successfully created
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BackupSettings.this, R.style.AppCompatAlertDialogStyle);
                        alertBuilder.setTitle(getString(R.string.backup_completed));
                        alertBuilder.setMessage(getString(R.string.file_name) + ": " + fileName + "\n\n" +
                            getString(R.string.location)+ ": " + backupLocation.getAbsolutePath());
                        // Empty handler: the dialog closes by itself after the button click, so
                        // nothing else is needed.
                        alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog = alertBuilder.create();
                        alertDialog.show();
                    } else {
                        //could not backup
                        Toast.makeText(BackupSettings.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    //sd card is not writable
                    Toast.makeText(BackupSettings.this, R.string.external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        //Restore database from external storage
        restoreDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore overwrites the live database, so the work runs only from this warning's
                // positive button.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BackupSettings.this, R.style.AppCompatAlertDialogStyle);
                alertBuilder.setTitle(getString(R.string.warning));
                alertBuilder.setMessage(getString(R.string.warning_replace_database));
                alertBuilder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DbExportImport dbImportExport = new DbExportImport(BackupSettings.this, fileName, "backup");
                        if (dbImportExport.SdIsPresent()) {
                            // Checked before restoring so a missing backup gets its own dialog
                            // instead of the generic invalid-file toast.
                            if (new File(backupLocation, fileName).exists()) {
                                    // Notifications and alarms are cleared while the old database
                                    // is still in place, because cancelAllReminders reads the
                                    // reminders to cancel from it; after restoreDb the query would
                                    // see the restored rows instead.
                                    cancelAllNotifications();
                                    cancelAllReminders();
                                    // restoreDb shows its own success dialog or invalid-file
                                    // toast; the steps after it run in either case.
                                    restoreDb(dbImportExport);
                                    // Re-derives the application's count from the restored rows,
                                    // which may differ from the values the app held before.
                                    resetCount();
                                    Intent intent = new Intent(BackupSettings.this, BootService.class);
                                    // Started last, once the restored database and the new count
                                    // are in place.
                                    startService(intent);
                            } else {
                                //Backup file cannot be found
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BackupSettings.this, R.style.AppCompatAlertDialogStyle);
                                alertBuilder.setTitle(getString(R.string.backup_not_found));
                                alertBuilder.setMessage(getString(R.string.no_backup));
                                alertBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                // This replaces the warning dialog in alertDialog, so onDestroy
                                // dismisses the newer one.
                                alertDialog = alertBuilder.create();
                                alertDialog.show();
                            }
                        } else {
                            Toast.makeText(BackupSettings.this, getString(R.string.external_storage_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        });

        //Email backup
        emailBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email always exports a fresh copy first, so the attachment matches the current
                // database rather than an older backup.
                DbExportImport dbManager = new DbExportImport(BackupSettings.this, fileName, "backup");

                if (dbManager.SdIsPresent()) {
                    if (dbManager.exportDb()){

                        // Same path as backupLocation plus fileName, rebuilt from the storage
                        // root.
                        File backupFile = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name) + "/backup/" + fileName);
                        String filePath = backupFile.getAbsolutePath();

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("vnd.android.cursor.dir/email");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupFile));
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.database_backup));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, instructions);
                        // A chooser lets the user pick the sending app; nothing here waits for or
                        // checks the send.
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));


                    } else {
                        Toast.makeText(BackupSettings.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(BackupSettings.this, getString(R.string.external_storage_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //Returns true if database was successfully restored
    private boolean restoreDb(final DbExportImport dbImportExport){
        // DbExportImport.restoreDb checks the file's tables and columns before copying, so a file
        // that is not a reminders database lands in the else branch with file_not_valid.
        boolean dbRestoreSuccess = dbImportExport.restoreDb();
        if (dbRestoreSuccess) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BackupSettings.this, R.style.AppCompatAlertDialogStyle);
            alertBuilder.setTitle(getString(R.string.restore_successful));
            alertBuilder.setMessage(getString(R.string.database_successfully_restored));
            alertBuilder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog = alertBuilder.create();
            alertDialog.show();
        } else {
            Toast.makeText(BackupSettings.this, R.string.file_not_valid, Toast.LENGTH_LONG).show();
        }
        return dbRestoreSuccess;
    }


    /**
     * Removes every notification this app has posted, so none from the replaced data stay on
     * screen.
     */
    private void cancelAllNotifications(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    //Cancels the alarms of all active reminders that are not of type 5
    private void cancelAllReminders(){
        String[] projection =
                {
                        "_id",
                        "reminder_type",
                        "count"
                };

        // Matches active reminders whose type is not 5; type-5 reminders are left out of alarm
        // cancellation.
        final String SELECTION = "active=? AND reminder_type!=?";
        String[] selectionArgs = {"1", String.valueOf(5)};

        Cursor getAll = getContentResolver().query(DBProvider.CONTENT_URI, projection, SELECTION, selectionArgs, null);
        if (getAll.moveToFirst()) {
            // Walks each matched row once from the first; count and reminder_type are the two
            // values cancelReminderAlarm takes.
            for (int x=0; x<getAll.getCount(); x++) {
                myApp.cancelReminderAlarm(getAll.getInt(getAll.getColumnIndex("count")),
                        getAll.getInt(getAll.getColumnIndex("reminder_type")));
                getAll.moveToNext();
            }
        }
        if (getAll != null) getAll.close();
    }

    /**
     * Sets the application's count to the largest count stored in the database.
     */
    private void resetCount(){
        String[] projection =
                {
                        "count"
                };
        // Sorted descending so the first row holds the highest count, e.g. rows with 3, 7 and 5
        // give 7; with no rows moveToFirst fails and the application count stays as it was.
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, null, null, "count DESC");
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            myApp.setCount(count);
            Log.d("CallReminder", "Count: " + count);
        }
        if (cursor != null) cursor.close();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes avoids a leaked
        // window error.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes with the custom exit animation, then still lets the superclass handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) finishFancy();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * overridePendingTransition right after finish applies the slide-out exit, mirroring the
     * slide-in set in onCreate.
     */
    private void finishFancy(){
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.left_to_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Up arrow enabled in onCreate; leaves the same way as the back key.
            case android.R.id.home:
                finishFancy();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
