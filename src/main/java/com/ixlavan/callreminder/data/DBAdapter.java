/*
 * Creates, seeds and migrates the SQLite database behind the reminders, as a SQLiteOpenHelper
 * subclass. A fresh install goes through onCreate, which builds four tables (reminders, quick
 * messages, time values, note suggestions), fills them with default rows and writes one app
 * preference. An existing install goes through onUpgrade, which runs each version step in order
 * from the stored version up to DATABASE_VERSION. The step to version 6 reads every row of the
 * older "alarms" table and rewrites it into the reminders table, with repeat text and rrule built
 * by getRepeatStringAndRrule. That step also asks MyApplication to set alarms for reminders that
 * are still in the future.
 */
package com.ixlavan.callreminder.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//Database Adapter
public class DBAdapter extends SQLiteOpenHelper {

	// Аргументы таблицы: _id, number, name, sender, alarm, alarm_id, note, photo
	// _id Primary key
	// number - телефонный номер контакта
	// name - имя контакта
	// sender - текст повтора уведомления
	// alarm - время когда уведомление должно сработать
	// alarm_id - уникальный индификатор уведомления
	// note - заметка
	// photo - id контакта
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_NAME = "name";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_ALARM_ID = "alarm_id";
	public static final String KEY_NOTE = "note";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_EXTRA_1 = "extra_1";
	public static final String KEY_EXTRA_2 = "extra_2";
	public static final String KEY_ORIGINAL_TIME = "original_time";
	public static final String KEY_RINGTONE = "ringtone";
	public static final String KEY_PERSISTENT = "persistent";

	// Аргументы базы данных и ее версия
	public static final String DATABASE_NAME = "call reminder";
	/**
	 * Table of the older schema; onCreate never creates it, but onUpgrade steps 5 and 6 read and
	 * alter it.
	 */
	private static final String DATABASE_TABLE = "alarms";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; each new
	 * value needs a matching case there, and onCreate must build the same final schema.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Column of the reminders table holding the persistent ringtone flag as 0 or 1; it appears in
	 * CREATE_TABLE_REMINDERS but not in ALL_COLUMN_KEYS.
	 */
	public static final String PERSISTENT_RINGTONE = "persistent_ringtone";
	/**
	 * Has the same text as KEY_RINGTONE, so the old alarms table and the reminders table use one
	 * column name for the ringtone.
	 */
	public static final String RINGTONE = "ringtone";
	
	//Version 6
	public static final String REMINDERS_TABLE = "reminders_table";
	public static final String QUICK_MESSAGE_TABLE = "quick_message_table";
	public static final String REMINDER_TYPE = "reminder_type";
	public static final String CONTACT_ID = "contact_id";
	public static final String CONTACT_NUMBER = "contact_number";
	public static final String CONTACT_NAME = "contact_name";
	public static final String REMINDER_TIME = "reminder_time";
	public static final String SNOOZE_TIME = "snooze_time";
	public static final String SORT_TIME = "sort_time";
	public static final String IS_SNOOZED = "is_snoozed";
	public static final String CREATED_AT = "created_at";
	public static final String COUNT = "count";
	public static final String NOTE = "note";
	public static final String PHOTO_URI = "photo_uri";
	public static final String RRULE = "rrule";
	public static final String REPEAT_TEXT = "repeat_text";
	public static final String ACTIVE = "active"; 
	public static final String SHOW_ON_CALL_SCREEN = "show_on_call_screen";
	public static final String CONFIRM_BEFORE_SENDING = "confirm_before_sending";
	public static final String AUTO_GENERATED_REMINDER = "auto_generated_reminder";
	public static final String FILE_PATH = "file_path";
	public static final String DATE_DELETED = "date_deleted";
	
	/**
	 * Only column of the quick message table besides _id.
	 */
	public static final String QUICK_MESSAGE = "quick_message";
	
	//Version 7
	public static final String TIME_VALUES_TABLE = "time_values_table";
	public static final String TIME_VALUE = "time_value";
	public static final String TIME_VALUE_TYPE = "time_value_type";
	
	//Version 8
	public static final String NOTE_SUGGESTION_TABLE = "note_suggestion_table";	
	public static final String NOTE_SUGGESTION = "note_suggestion";

	//Version 9
	public static final String CALENDAR_EVENT_ID = "calendar_event_id";	
	public static final String PRE_ALARM_TIME = "pre_alarm_time";
	
	
	/**
	 * Holds 23 of the reminders table's columns in create order; _id and PERSISTENT_RINGTONE are
	 * not in it, so any query built from this array will not return those two.
	 */
	public static final String[] ALL_COLUMN_KEYS = new String[] { ACTIVE, CONTACT_ID, CONTACT_NUMBER,
			CONTACT_NAME, REMINDER_TYPE, REMINDER_TIME, SNOOZE_TIME, SORT_TIME, IS_SNOOZED, CREATED_AT,
			COUNT, NOTE, PHOTO_URI, RINGTONE, RRULE, REPEAT_TEXT, CONFIRM_BEFORE_SENDING, SHOW_ON_CALL_SCREEN,
			AUTO_GENERATED_REMINDER , FILE_PATH, DATE_DELETED, CALENDAR_EVENT_ID, PRE_ALARM_TIME};
	
	// Create String
	private static final String CREATE_TABLE_REMINDERS = "create table "
			+ REMINDERS_TABLE + " (" 
			+ KEY_ROWID + " integer primary key autoincrement, " 
			+ ACTIVE + " int, "
			+ CONTACT_ID + " int, "
			+ CONTACT_NUMBER + " text, " 
			+ CONTACT_NAME + " text, "
			+ REMINDER_TYPE + " int, " 
			+ REMINDER_TIME + " long, "
			+ SNOOZE_TIME + " long, " 
			+ SORT_TIME + " long, " 
			+ IS_SNOOZED + " int, " 
			+ CREATED_AT + " long, "
			+ COUNT + " int, " 
			+ NOTE + " text, " 
			+ PHOTO_URI + " text, " 
			+ RINGTONE + " text, " 
			+ PERSISTENT_RINGTONE +" int, "
			+ RRULE + " text, " 
			+ REPEAT_TEXT + " text, "
			+ CONFIRM_BEFORE_SENDING + " int,"
			+ SHOW_ON_CALL_SCREEN + " int, "
			+ AUTO_GENERATED_REMINDER + " int, "
			+ FILE_PATH + " text, "
			+ DATE_DELETED +" long, "
			+ CALENDAR_EVENT_ID	+ " long, "
			+ PRE_ALARM_TIME + " long "
			+ ");";
	
	
	 
	/**
	 * Quick message texts, one per row; onCreate and upgrade step 6 both seed it.
	 */
	private static final String CREATE_QUICK_MESSAGE_TABLE = "create table "
			+ QUICK_MESSAGE_TABLE	+ " (" 
			+ KEY_ROWID + " integer primary key autoincrement, " 
			+ QUICK_MESSAGE + " text " 
			+ ");";	
	
	/**
	 * Pairs of a duration in seconds and a type number; the seed methods insert types 1 to 4.
	 */
	private static final String CREATE_TIME_VALUES_TABLE = "create table "
			+ TIME_VALUES_TABLE	+ " (" 
			+ KEY_ROWID + " integer primary key autoincrement, " 
			+ TIME_VALUE + " int, " 
			+ TIME_VALUE_TYPE + " int " 
			+ ");";
	
	/**
	 * Distinct non-empty note texts, filled from existing reminders by upgrade step 8.
	 */
	private static final String CREATE_NOTE_SUGGESTION_TABLE = "create table "
			+ NOTE_SUGGESTION_TABLE	+ " (" 
			+ KEY_ROWID + " integer primary key autoincrement, " 
			+ NOTE_SUGGESTION + " text " 
			+ ");";	

	/**
	 * Kept because the SQLiteOpenHelper callbacks get only a database, while setDefaults,
	 * upgradeDatabase and populateNoteSuggestions need a Context.
	 */
	private Context context;
	
	/**
	 * Only records the name, version and Context; the database file is opened, created or upgraded
	 * when the first readable or writable database is requested from the helper.
	 */
	public DBAdapter(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = ctx;
	}
	
	/**
	 * Builds the final version 9 schema in one go, so none of the onUpgrade steps run on a fresh
	 * install. SQLiteOpenHelper runs this inside a transaction, and an exception here rolls back
	 * every table and seed row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_REMINDERS);
		db.execSQL(CREATE_QUICK_MESSAGE_TABLE);
		db.execSQL(CREATE_TIME_VALUES_TABLE);
		db.execSQL(CREATE_NOTE_SUGGESTION_TABLE );
		// Seeding runs after all four CREATE statements, because each seed method inserts into a
		// table that must already exist. Type 1 to 3 time values and type 4 values share one
		// table.
		seedQuickMessages(db);
		seedTimeValues(db);
		seedPreAlarmValues(db);
		// Writes a preference instead of a table row, so it is not part of the database
		// transaction and is not rolled back if a later step fails.
		setDefaults(context);
	}

	/**
	 * Applies schema steps one version at a time, so every install ends on the same schema
	 * whatever version it started from.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {

		// Starts after the stored version and ends at the target. For example, oldVersion 6 and
		// newVersion 9 run cases 7, 8 and 9 in that order, and an install at version 4 runs all
		// five cases.
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			switch (version) {
			// Adds three columns to the old alarms table and copies each alarm time into
			// original_time. Step 6 reads these columns, so this step must run before it.
			case 5:
				 //Version 5 changes				 
				 sqLiteDatabase.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_ORIGINAL_TIME + " LONG DEFAULT 0");
				 sqLiteDatabase.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_RINGTONE + " TEXT DEFAULT null");
				 sqLiteDatabase.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_PERSISTENT + " INT DEFAULT 0");				 
				 sqLiteDatabase.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_ORIGINAL_TIME + "=" + KEY_ALARM);
				 break;
			case 6:
				//Version 6 changes
				sqLiteDatabase.execSQL(CREATE_TABLE_REMINDERS);
				// The reminders table was just created with every version 9 column, including
				// calendar_event_id and pre_alarm_time, which is why step 9's ALTER statements can
				// fail on such an install.
				sqLiteDatabase.execSQL(CREATE_QUICK_MESSAGE_TABLE);
				seedQuickMessages(sqLiteDatabase);
				// Must run after the reminders table exists, since it inserts each migrated alarm
				// row into that table.
				upgradeDatabase(context, sqLiteDatabase);
				break;
			case 7:
				//Version 7 changes
				sqLiteDatabase.execSQL(CREATE_TIME_VALUES_TABLE);
				seedTimeValues(sqLiteDatabase);
				break;
			case 8:
				//Version 8 changes
				sqLiteDatabase.execSQL(CREATE_NOTE_SUGGESTION_TABLE);
				populateNoteSuggestions(context, sqLiteDatabase);
				break;
			case 9:
				//Version 9 changes
				try{					
					// On an install that went through step 6, both columns already exist, so the
					// first ALTER throws and the catch below lets the upgrade go on. Both
					// statements share one try, so a failure on the first skips the second.
					sqLiteDatabase.execSQL("ALTER TABLE " + REMINDERS_TABLE + " ADD COLUMN " + CALENDAR_EVENT_ID + " INTEGER DEFAULT 0");
					sqLiteDatabase.execSQL("ALTER TABLE " + REMINDERS_TABLE + " ADD COLUMN " + PRE_ALARM_TIME + " LONG DEFAULT 0");
				}catch(SQLException e){
					//We were not able to add column values that already exist. 
					e.printStackTrace();
				}
				// Runs whether or not the ALTER succeeded, so an upgrade into version 9 always
				// adds the six type 4 rows once.
				seedPreAlarmValues(sqLiteDatabase);
				break;
			// Versions with no schema change, such as 1 to 4, fall through here and change
			// nothing.
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Throws ClassCastException if the application object is not a MyApplication, which would
	 * abort onCreate.
	 */
	private void setDefaults(Context context) {
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		myApp.putBoolean("show_add_note_icon", false);		
	}

	/**
	 * Adds four rows of quick message text in a fixed order, so their _id values follow that order
	 * on a fresh table.
	 */
	private void seedQuickMessages(SQLiteDatabase db){
		db.execSQL("insert into " + QUICK_MESSAGE_TABLE + " (" + QUICK_MESSAGE + ") values ('Almost there');");	
		db.execSQL("insert into " + QUICK_MESSAGE_TABLE + " (" + QUICK_MESSAGE + ") values ('Running late');");
		db.execSQL("insert into " + QUICK_MESSAGE_TABLE + " (" + QUICK_MESSAGE + ") values ('Call you later');");
		db.execSQL("insert into " + QUICK_MESSAGE_TABLE + " (" + QUICK_MESSAGE + ") values ('Busy right now, I will call you back');");
	}
	
	/**
	 * Inserts 9 rows of type 1, 5 rows of type 2 and 9 rows of type 3. The quoted numbers are
	 * stored as integers because the columns are declared int and SQLite converts numeric text
	 * under integer affinity. For example '3600' is one hour and '604800' is seven days. Nothing
	 * removes earlier rows first, so running it twice would duplicate them.
	 */
	private void seedTimeValues(SQLiteDatabase db){
		//Seed time values (in seconds)
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('300', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('900', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('1800', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('2700', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('3600', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('14400', '1');");	
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('28800', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('86400', '1');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('604800', '1');");
		
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('300', '2');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('900', '2');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('1800', '2');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('2700', '2');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('3600', '2');");
		
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('300', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('900', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('1800', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('2700', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('3600', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('14400', '3');");	
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('28800', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('86400', '3');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('604800', '3');");
	}
	
	/**
	 * Adds six type 4 durations from 15 minutes (900 seconds) up to one day (86400). Both onCreate
	 * and upgrade step 9 call it.
	 */
	private void seedPreAlarmValues(SQLiteDatabase db){
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('900', '4');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('1800', '4');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('3600', '4');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('14400', '4');");	
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('28800', '4');");
		db.execSQL("insert into " + TIME_VALUES_TABLE 
				+ " (" + TIME_VALUE + ", " + TIME_VALUE_TYPE + ") values ('86400', '4');");
	}
	
	/**
	 * Collects every distinct non-empty note from the reminders table and stores each one once in
	 * the note suggestion table.
	 */
	private void populateNoteSuggestions(Context context, SQLiteDatabase db) {
		String[] columns = new String[] {NOTE};
		Set<String> noteSuggestions = new HashSet<String>();
		
		// The first argument asks SQLite for distinct rows, and with only the note column
		// selected, duplicate notes already collapse in the query.
		Cursor cursor = db.query(true, REMINDERS_TABLE, columns,
				null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			// Visits each row exactly once: moveToFirst has already placed the cursor on row 0,
			// and moveToNext at the end of each pass advances it, so getCount passes cover the
			// whole result.
			for(int x = 0; x < cursor.getCount(); x++){
				String note = cursor.getString(cursor.getColumnIndex(NOTE));	
				
				// Null and empty notes are left out, so a reminders table whose notes are all
				// blank inserts nothing.
				if(note != null && !note.isEmpty()){
					noteSuggestions.add(note);
				}
				
				cursor.moveToNext();
			}
		}
		
		if(noteSuggestions != null && noteSuggestions.size() > 0){
			Iterator<String> iter = noteSuggestions.iterator();
			while(iter.hasNext()){
				String noteSuggestion = iter.next();
				
				//Save the note to the database
				ContentValues cv = new ContentValues();
				cv.put(NOTE_SUGGESTION, noteSuggestion);				
				// HashSet iteration order is unspecified, so the _id order of the suggestions need
				// not match the order of the reminders.
				db.insert(NOTE_SUGGESTION_TABLE, null, cv);
			}
		}
		
		// Closed only after the inserts; the cursor is not touched once the set has been filled.
		if (cursor != null) {
			cursor.close();
		}
	}

	private void upgradeToSix(Context context, SQLiteDatabase db) {
		String[] columns = new String[] {KEY_ROWID, CONTACT_NAME, KEY_NOTE};
		
		String[] selectionargs = {"Taylor Placeholder"};
		
		Cursor cursor = db.query(true, REMINDERS_TABLE, columns,
				null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			for(int x = 0; x < cursor.getCount(); x++){
				System.out.println(cursor.getString(cursor.getColumnIndex(CONTACT_NAME)));
				System.out.println("Cursor count = " + cursor.getCount());
				String note = cursor.getString(cursor.getColumnIndex(NOTE));			
				
				//Save the note to the database
				ContentValues cv = new ContentValues();
				cv.put(QUICK_MESSAGE, note);				
				db.insert(QUICK_MESSAGE_TABLE, null, cv);
				cursor.moveToNext();				
			}
		}
		
	}
	
	/**
	 * Moves every row of the old alarms table into the reminders table, converting snooze state,
	 * repeat settings and reminder type along the way. It then stores the last alarm_id read under
	 * the COUNT key through MyApplication.
	 */
	private void upgradeDatabase(Context context, SQLiteDatabase db) {
		MyApplication myApp = (MyApplication) context.getApplicationContext();
		
		int userCount = 0; 
		ContentValues cv = new ContentValues();
		
		//Old columns
		String[] columns = new String[] {KEY_ROWID, KEY_NUMBER, KEY_NAME, KEY_SENDER,
									KEY_ALARM, KEY_ALARM_ID, KEY_NOTE, KEY_PHOTO, KEY_EXTRA_1, KEY_EXTRA_2, KEY_ORIGINAL_TIME,
									KEY_RINGTONE, KEY_PERSISTENT};
		
		
		// The eighth argument orders rows by alarm_id ascending, so the rows are visited from
		// lowest to highest id. For example, ids 3, 7 and 12 leave userCount at 12 after the loop.
		Cursor cursor = db.query(true, DATABASE_TABLE, columns,
				null, null, null, null, KEY_ALARM_ID, null);

		
		// Both Calendars are made once per call. nowCal stays fixed, so every row is compared
		// against the same moment.
		Calendar cal = Calendar.getInstance();
		Calendar nowCal = Calendar.getInstance();
		
		if (cursor.moveToFirst()) {
			for(int x = 0; x < cursor.getCount(); x++){
				//Clear old user values
				cv.clear();
				
				String number = null;
				String name = null;
				String note = null; 
				String contactId = null; 
				String rrule = null;
				String repeatString = null;
				String photo_uri = ""; 
				String ringtone = null;		
				boolean active = false;
				boolean persistentRingtone;
				long reminderTime = 0;
				long originaltime = 0;
				
				// Each old alarm_id is carried over as the COUNT of the new row and as the id
				// passed to setReminderAlarm.
				userCount = cursor.getInt(cursor.getColumnIndex(KEY_ALARM_ID));				
			    
				number = cursor.getString(cursor.getColumnIndex(KEY_NUMBER)); 
				name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				reminderTime = cursor.getLong(cursor.getColumnIndex(KEY_ALARM));
				note = cursor.getString(cursor.getColumnIndex(KEY_NOTE));
				// The old photo column holds the contact id, and the negative values -2 and -5
				// mark special reminder kinds in the switch below.
				contactId = cursor.getString(cursor.getColumnIndex(KEY_PHOTO));
				// extra_1 equal to "1" marks an emergency reminder (type 5) in both the null and
				// the default contact branches.
				String extra_1 = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_1));
				String extra_2 = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_2));
				
				//Get boolean for persistent value
				if(cursor.getInt(cursor.getColumnIndex(KEY_PERSISTENT)) == 1){
					// Any stored value other than 1, including 0 and NULL read as 0, gives false.
					persistentRingtone = true;
				}else{
					persistentRingtone = false;
				}
				
				repeatString = cursor.getString(cursor.getColumnIndex(KEY_SENDER));
				ringtone = cursor.getString(cursor.getColumnIndex(KEY_RINGTONE));
				originaltime = cursor.getLong(cursor.getColumnIndex(KEY_ORIGINAL_TIME));
				
				Log.d("ixlavan", "name: " + name);
				Log.d("ixlavan", "number: " + number);
				Log.d("ixlavan", "remindertime: " + DateUtils.formatDateTime(context, reminderTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
				Log.d("ixlavan", "note: " + note);
				Log.d("ixlavan", "contactId: " + contactId);
				Log.d("ixlavan", "count: " + userCount);
				Log.d("ixlavan", "extra_1: " + extra_1);
				Log.d("ixlavan", "extra_2: " + extra_2);
				Log.d("ixlavan", "persistentRingtone: " + persistentRingtone);
				Log.d("ixlavan", "repeatString: " + repeatString);
				Log.d("ixlavan", "ringtone: " + ringtone);
				Log.d("ixlavan", "originaltime: " + DateUtils.formatDateTime(context, originaltime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
				
				// cv was cleared at the top of this pass, so no value from the previous row leaks
				// into this insert.
				cv.put(CONTACT_NUMBER, number);
				cv.put(CONTACT_NAME, name);
				
				//If snoozed, add the correct value here
				//The alarm time becomes the snooze time and the original time becomes the reminder time
				if(originaltime != reminderTime){
					cv.put(IS_SNOOZED, true);
					cv.put(SNOOZE_TIME, reminderTime);
					cv.put(REMINDER_TIME, originaltime);
					cv.put(SORT_TIME, reminderTime);
					cv.put(CREATED_AT, originaltime);
				}else{
					//If not snoozed, use original time and reminder time
					cv.put(REMINDER_TIME, reminderTime);
					cv.put(SORT_TIME, reminderTime);
					cv.put(CREATED_AT, reminderTime);
				}
				
				// COUNT gets the old alarm_id, not a running count of rows.
				cv.put(COUNT, userCount);	
				cv.put(NOTE, note);
				cv.put(RINGTONE, ringtone);
				
				// A null lookup leaves photo_uri as the empty string set above, so the column is
				// never NULL for migrated rows.
				Uri uri = Utils.getLookUpUri(context, number);
				if(uri != null){
					photo_uri = uri.toString();
				}
				
				cv.put(PHOTO_URI, photo_uri);
				
				
				//Handle repeat strings and rrules here
				String[] repeatStringArray = getRepeatStringAndRrule(repeatString, rrule, reminderTime, originaltime);
				
				// Index 1 holds the rrule and index 0 the display text, matching the order
				// returned by getRepeatStringAndRrule.
				cv.put(RRULE, repeatStringArray[1]);
				cv.put(REPEAT_TEXT, repeatStringArray[0]);
				
				//Now active
				cal.setTimeInMillis(reminderTime);
				// Uses the alarm column, which for a snoozed reminder is the snooze time, so a
				// reminder snoozed past now stays active even if its original time has passed.
				if(cal.before(nowCal)){
					active = false;
				}
				else{
					active = true;
				}
				
				//Handle fill in rest of data here
				//If there is no contact id, leave it empty
				if(contactId == null){
					// Both branches of this null-contact case store a NULL contact_id.
					if(extra_1.equals("1")){
						//Emergency DateReminder value
						cv.put(REMINDER_TYPE, 5);
						// Emergency reminders are stored as active regardless of their time, and
						// no alarm is set for them here.
						cv.put(SHOW_ON_CALL_SCREEN, true);
						cv.put(ACTIVE, true);
						cv.put(CONTACT_ID, (String) null);
						cv.put(PERSISTENT_RINGTONE, persistentRingtone);
					}else{
						//Default reminder is regular reminder
						cv.put(REMINDER_TYPE, 1);
						cv.put(PERSISTENT_RINGTONE, persistentRingtone);
						cv.put(SHOW_ON_CALL_SCREEN, true);
						cv.put(ACTIVE, active);
						cv.put(CONTACT_ID, (String) null);
						
						//If active, set alarm.. 
						if(active){
							// The last argument is the same reminder type just written to
							// REMINDER_TYPE.
							myApp.setReminderAlarm(reminderTime, userCount, 1);
						}
					}					
				}else{
					// contactId must be numeric text here, because Integer.valueOf parses it
					// before the switch.
					switch(Integer.valueOf(contactId)){
						// Type 3 keeps persistent_ringtone, is hidden from the call screen and
						// stores no contact id.
						case -2:{
							//THIS IS A DATE REMINDER
							cv.put(REMINDER_TYPE, 3);
							cv.put(PERSISTENT_RINGTONE, persistentRingtone);
							cv.put(SHOW_ON_CALL_SCREEN, false);
							cv.put(ACTIVE, active);
							cv.put(CONTACT_ID, (String) null);
							if(active){
								myApp.setReminderAlarm(reminderTime, userCount, 3);
							}
							break;
						}
					
						// Type 2 is hidden from the call screen and looks up a fresh contact id
						// from the phone number instead of using the stored value.
						case -5:{
							//THIS IS A MISS CALL ALARM
							cv.put(REMINDER_TYPE, 2);
							cv.put(SHOW_ON_CALL_SCREEN, false);
							// For this type the old persistent flag is moved into
							// confirm_before_sending, and persistent_ringtone is left unset.
							cv.put(CONFIRM_BEFORE_SENDING, persistentRingtone);
							cv.put(ACTIVE, active);
							// The value returned by Utils.getContactId is stored as it is, so it
							// is whatever that lookup gives for this number.
							cv.put(CONTACT_ID, Utils.getContactId(context, number));
							if(active){
								myApp.setReminderAlarm(reminderTime, userCount, 2);
							}
							break;
						}
						
						// Any other contact id is copied as it is into contact_id, and extra_1
						// decides between type 5 and type 1 as in the null-contact branch.
						default:{
							// WEEK VIEW USER
							if(extra_1.equals("1")){
								//EMERGENCY ALARM
								cv.put(REMINDER_TYPE, 5);
								// As in the null-contact emergency case, the row is stored active
								// and no alarm is set.
								cv.put(PERSISTENT_RINGTONE, persistentRingtone);
								cv.put(SHOW_ON_CALL_SCREEN, true);
								cv.put(ACTIVE, true);
								cv.put(CONTACT_ID, contactId);
							}else{
								//DEFAULT WEEK VIEW REMINDER
								cv.put(REMINDER_TYPE, 1);
								cv.put(PERSISTENT_RINGTONE, persistentRingtone);
								cv.put(SHOW_ON_CALL_SCREEN, true);
								cv.put(ACTIVE, active);
								cv.put(CONTACT_ID, contactId);
								if(active){
									myApp.setReminderAlarm(reminderTime, userCount, 1);
								}
							}
							break;
						}
					}
				}
				
				//Insert the value
				db.insert(REMINDERS_TABLE, null, cv);
				
				//Move to next cursor point
				cursor.moveToNext();	
				// Runs after moveToNext, so the logged value is still the alarm_id of the row just
				// inserted.
				Log.d("---------------------","Count: " + userCount);
			}
		}
		
		// With no rows in the old table, the cursor is empty and 0 is stored.
		myApp.putInt(COUNT, userCount);		
		
		Log.d("----------------Finish","Count: " + userCount);
		
		// Closed only after the loop and the COUNT write are done.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Returns {display text, rrule} for an old repeat label. Day-based rules use the reminder's
	 * first scheduled time: original_time when snoozed, else the alarm time. "Daily", "Monthly"
	 * and "Yearly" keep their text and only gain an rrule. "Weekly" and "Two Weeks" also get a
	 * weekday added to the text. "No Repeat" and any other label come back unchanged with the
	 * rrule argument as passed, which is null from upgradeDatabase.
	 */
	private String[] getRepeatStringAndRrule(String repeatString, String rrule, long reminderTime, long originaltime) {		
		//For rrule determinations
		Calendar cal = Calendar.getInstance();
		
		//Look at original time, this is when it was initially set for snoozed reminders
		if(originaltime != reminderTime){
			// Using original_time keeps a snooze from shifting the weekday. For example, a Monday
			// reminder snoozed past midnight still repeats on Monday.
			cal.setTimeInMillis(originaltime);
		}else{			
			//If not snoozed, this is the correct time
			cal.setTimeInMillis(reminderTime);
		}
		
		//Create a repeart string and an rrule here
		if(repeatString.equals("No Repeat")){
			//Do Nothing
		}else if(repeatString.equals("Daily")){
			// Daily carries no weekday, so the snooze-adjusted Calendar is not read for it.
			rrule = "FREQ=DAILY;WKST=SU;";
		}else if(repeatString.equals("Weekly")){
			//Depending on day of week
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. For example, a
			// Wednesday time gives 4, which yields BYDAY=WE and "Weekly on Wednesday".
			switch(dayOfWeek){
				
				// Every weekly rule sets WKST=SU, so weeks are counted from Sunday, the same start
				// used for the two-week rules.
				case 1: {
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=SU";
					repeatString = "Weekly on Sunday";
					break;
				}
				case 2: {
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=MO";	
					repeatString = "Weekly on Monday";
					break;
				}
				case 3: {	
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=TU";
					repeatString = "Weekly on Tuesday";					
					break;
				}
				case 4: {	
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=WE";
					repeatString = "Weekly on Wednesday";
					break;
				}
				case 5: {
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=TH";
					repeatString = "Weekly on Thursday";
					break;
				}
				case 6:{
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=FR";
					repeatString = "Weekly on Friday";
					break;
				}
				case 7:{
					rrule = "FREQ=WEEKLY;WKST=SU;BYDAY=SA";
					repeatString = "Weekly on Saturday";
					break;
				}
			}	
		}else if(repeatString.equals("Two Weeks")){
			//Depending on day of week
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Same weekday mapping as the weekly case, with INTERVAL=2 so the rule fires every
			// other week on that day.
			switch(dayOfWeek){
				case 1: {
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=SU";		
					repeatString = "Every 2 weeks on Sunday";					
					break;
				}
				case 2: {
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO";
					repeatString = "Every 2 weeks on Monday";					
					break;
				}
				
				case 3: {
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=TU";
					repeatString = "Every 2 weeks on Tuesday";
					break;
				}
				case 4: {
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=WE";
					repeatString = "Every 2 weeks on Wednesday";
					break;
				}
				case 5: { 
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=TH";
					repeatString = "Every 2 weeks on Thursday";
					break;
				}
				case 6:{
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=FR";
					repeatString = "Every 2 weeks on Friday";
					break;
				}
				case 7:{
					rrule = "FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=SA";
					repeatString = "Every 2 weeks on Saturday";
					break;
				}
			}
		}else if(repeatString.equals("Monthly")){
			// No day of the month is set, so the rule relies on the start time for the day; the
			// Calendar is not read here.
			rrule = "FREQ=MONTHLY;WKST=SU";
		}else if(repeatString.equals("Yearly")){
			rrule = "FREQ=YEARLY;WKST=SU";
		}
		
		// The order inside this array is what upgradeDatabase relies on when it reads index 0 and
		// index 1.
		String[] returnStringArray = { repeatString, rrule };
		
		return returnStringArray;
	}
	
	private void seedData(SQLiteDatabase db) {
		//Dummy data for testing database
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Pat Doe');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Casey Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Jordan Roe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Morgan Example');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Sam Doe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Danny Devito');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Reese Witherspoon');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Robert Redford');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Pat Doe');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Casey Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Jordan Roe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Morgan Example');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Sam Doe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Danny Devito');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Reese Witherspoon');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Robert Redford');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Pat Doe');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Casey Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Jordan Roe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Morgan Example');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Sam Doe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Danny Devito');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Reese Witherspoon');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Robert Redford');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Pat Doe');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Casey Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Jordan Roe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Morgan Example');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Sam Doe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Danny Devito');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Reese Witherspoon');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Robert Redford');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Pat Doe');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Casey Sample');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Jordan Roe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Morgan Example');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Sam Doe');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Danny Devito');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Reese Witherspoon');");	
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550102', 'Robert Redford');");
		db.execSQL("insert into " + REMINDERS_TABLE + " (" + CONTACT_NUMBER + ", " +CONTACT_NAME +") values ('5555550101', 'Alex Sample');");	
	}
}
