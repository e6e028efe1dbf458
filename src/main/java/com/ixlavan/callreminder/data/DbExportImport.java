/*
 * Copies the app's SQLite database file between its private location and a folder on external
 * storage, byte for byte through FileChannels. A constructor fixes the paths: DATABASE_DIRECTORY
 * under the external storage root named after the app, optionally with a subfolder, and
 * DATA_DIRECTORY_DATABASE pointing at the live "call reminder" database. exportDb writes the live
 * file to DATABASE_DIRECTORY/FILE_NAME; restoreDb first opens IMPORT_FILE read-only and checks
 * that it has reminders_table with every column in DBAdapter.ALL_COLUMN_KEYS, then copies it over
 * the live file. Both return false when external storage is not mounted or the copy throws.
 */
package com.ixlavan.callreminder.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.ixlavan.callreminder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Class for handling database import and export
 */

public class DbExportImport {
    public static final String TAG = DbExportImport.class.getName();
    protected File DATABASE_DIRECTORY;
    public String PACKAGE_NAME;
    public String DATABASE_TABLE;
    public String DATABASE_NAME;
    public String FILE_NAME;
    protected File IMPORT_FILE;
    private File DATA_DIRECTORY_DATABASE;
    
    public DbExportImport(Context ctx) {
        this.DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), ctx.getResources().getString(R.string.app_name));
        // Default file name is the app name plus ".db", placed directly in the app folder.
        this.FILE_NAME = ctx.getResources().getString(R.string.app_name) + ".db";
        this.IMPORT_FILE = new File(DATABASE_DIRECTORY, FILE_NAME);
        this.PACKAGE_NAME = ctx.getPackageName();
        this.DATABASE_NAME = "call reminder";
        // Builds the private database path by hand from the data directory and package name, where
        // the three-argument constructor asks Context.getDatabasePath instead.
        this.DATA_DIRECTORY_DATABASE = new File(Environment.getDataDirectory() + "/data/" + PACKAGE_NAME + "/databases/" + this.DATABASE_NAME);
    }

    public DbExportImport(Context ctx, String fileName) {
        DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), ctx.getResources().getString(R.string.app_name));
        IMPORT_FILE = new File(DATABASE_DIRECTORY, fileName);
        PACKAGE_NAME = ctx.getPackageName();
        DATABASE_NAME = "call reminder";
        FILE_NAME = fileName;
        DATA_DIRECTORY_DATABASE = new File(Environment.getDataDirectory() + "/data/" + PACKAGE_NAME + "/databases/" + DATABASE_NAME);
    }

    public DbExportImport(Context ctx, String fileName, String directory) {
        // The directory argument becomes a subfolder of the app folder, e.g. "backup" gives
        // <external storage root>/<app_name>/backup.
        DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), ctx.getResources().getString(R.string.app_name) + "/" + directory);
        Log.d("Files", "Path from: " + DATABASE_DIRECTORY.getAbsolutePath());
        IMPORT_FILE = new File(DATABASE_DIRECTORY, fileName);
        PACKAGE_NAME = ctx.getPackageName();
        DATABASE_NAME = "call reminder";
        FILE_NAME = fileName;
        DATA_DIRECTORY_DATABASE = ctx.getDatabasePath(DATABASE_NAME);
    }

    public boolean exportDb(){
        boolean exportSuccess = false;
        if (SdIsPresent()) {

            File data = DATA_DIRECTORY_DATABASE;
            File sd = DATABASE_DIRECTORY;
            File backupDB = new File(sd, FILE_NAME);

            // mkdirs also creates the app folder when the subfolder's parent is missing.
            if (!sd.exists()) sd.mkdirs();

            try {
                // createNewFile returns false without error when the file already exists; the copy
                // below overwrites it either way.
                backupDB.createNewFile();
                copyFile(data, backupDB);
                exportSuccess = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return exportSuccess;
    }

    //Returns true if db was successfully restored
    public boolean restoreDb(){

        boolean importSuccess = false;
        if (SdIsPresent()) {
            File data = DATA_DIRECTORY_DATABASE;
            File backupDB = IMPORT_FILE;

            // Validity is tested before existence; a missing file cannot be opened read-only and
            // raises an SQLiteException, so it also yields false, from the check rather than the
            // else branch.
            if (checkDbIsValid(backupDB)) {
                if (backupDB.exists()) {
                    try {
                        data.createNewFile();
                        copyFile(backupDB, data);
                        importSuccess = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "File does not exist");
                }
            }
        }

        return importSuccess;
    }

    protected boolean checkDbIsValid(File db) {
        boolean isValid = false;
        SQLiteDatabase checkDB = null;
        Cursor cursor = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // Distinct query over all columns of reminders_table; no rows need to be read, only
            // the resulting column set.
            cursor = checkDB.query(true, "reminders_table", null, null, null, null, null, null, null);

            for (String key : DBAdapter.ALL_COLUMN_KEYS) {
                // Throws IllegalArgumentException when a required column is missing, which the
                // first catch reports as a database of the wrong type.
                cursor.getColumnIndexOrThrow(key);
            }
            checkDB.close();
            cursor.close();
            isValid = true;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Database valid but not the right type");
            e.printStackTrace();
        } catch (SQLiteException e) {
            Log.d(TAG, "Database file is invalid.");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (checkDB != null && checkDB.isOpen())
                checkDB.close();
        }
        return isValid;
    }

    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            // Copies the whole source in one transferTo call from offset 0; the destination stream
            // was opened without append, so older contents are replaced.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public boolean SdIsPresent() {
        // Only MEDIA_MOUNTED counts as present; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
