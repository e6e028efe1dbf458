package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The launcher. Hosts RemindersList, CallNotesList and HistoryList in a CustomViewPager under a
 * TabLayout, with a FAB that opens ChooseReminder. The options menu sets the reminders filter
 * (pref drawer_selection) and opens the screens nothing else reaches.
 *
 * The static methods are called by the list fragments and by editors in front of this screen, so
 * they work on static references to this screen's views and do nothing while it is not running.
 */
public class MainActivity extends BaseActivity {

    /**
     * Action of the broadcast that the lists' CancelSearchReceivers listen to. Extra "action": 1
     * makes RemindersList reload, 2 closes an open search.
     */
    private static final String CANCEL_SEARCH_ACTION = "com.ixlavan.callreminder.pro.cancel.search";

    /**
     * drawer_selection codes, as RemindersList's loader reads them.
     */
    private static final int SELECTION_ALL          = 500;
    private static final int SELECTION_TODAY        = 501;
    private static final int SELECTION_TOMORROW     = 502;
    private static final int SELECTION_NEXT_SEVEN   = 503;

    private static CoordinatorLayout    coordinatorLayout;
    private static TabLayout            tabLayout;
    private static FloatingActionButton fabBtn;

    Toolbar toolbar;
    CustomViewPager pager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The list fragments hide and show this bar around their search bars.
        setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        fabBtn = (FloatingActionButton) findViewById(R.id.fabBtn);
        pager = (CustomViewPager) findViewById(R.id.pager);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mSectionsPagerAdapter);
        // All three lists stay alive, so their search receivers are registered whichever tab shows.
        pager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(pager);

        fabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, ChooseReminder.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume so a colour picked in the settings shows on return.
        int color = myApp.getThemeColor();
        toolbar.setBackgroundColor(color);
        tabLayout.setBackgroundColor(color);
        fabBtn.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    protected void onDestroy() {
        // Another MainActivity may already have replaced the references; only this one's are cleared.
        if (coordinatorLayout == findViewById(R.id.coordinator)) {
            coordinatorLayout = null;
            tabLayout = null;
            fabBtn = null;
        }
        super.onDestroy();
    }

    /**
     * Back closes a list's open search instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (MyApplication.isSearchActive) {
            Intent intent = new Intent(CANCEL_SEARCH_ACTION);
            intent.putExtra("action", 2);
            sendBroadcast(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        switch (myApp.getInt("drawer_selection", SELECTION_ALL)) {
            case SELECTION_TODAY:
                menu.findItem(R.id.action_filter_today).setChecked(true);
                break;
            case SELECTION_TOMORROW:
                menu.findItem(R.id.action_filter_tomorrow).setChecked(true);
                break;
            case SELECTION_NEXT_SEVEN:
                menu.findItem(R.id.action_filter_next_seven).setChecked(true);
                break;
            default:
                menu.findItem(R.id.action_filter_all).setChecked(true);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter_all:
                setSelection(item, SELECTION_ALL);
                return true;
            case R.id.action_filter_today:
                setSelection(item, SELECTION_TODAY);
                return true;
            case R.id.action_filter_tomorrow:
                setSelection(item, SELECTION_TOMORROW);
                return true;
            case R.id.action_filter_next_seven:
                setSelection(item, SELECTION_NEXT_SEVEN);
                return true;
            case R.id.action_deleted_reminders:
                startActivity(new Intent(this, DeletedRemindersList.class));
                return true;
            case R.id.action_events:
                startActivity(new Intent(this, Events.class));
                return true;
            case R.id.action_birthdays:
                startActivity(new Intent(this, Birthdays.class));
                return true;
            case R.id.action_anniversaries:
                startActivity(new Intent(this, Anniversaries.class));
                return true;
            case R.id.action_export:
                Utils.exportRemindersAsText(this);
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackForm.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        // Search and sort belong to the list fragments' own menus.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the filter that RemindersList's loader reads and asks the list to reload (action 1).
     */
    private void setSelection(MenuItem item, int selection) {
        item.setChecked(true);
        myApp.putInt("drawer_selection", selection);
        MyApplication.REMINDER_SELECTION = selection;
        Intent intent = new Intent(CANCEL_SEARCH_ACTION);
        intent.putExtra("action", 1);
        sendBroadcast(intent);
    }

    public static void showFabBtn(boolean show) {
        if (fabBtn != null) {
            if (show) {
                fabBtn.show();
            } else {
                fabBtn.hide();
            }
        }
    }

    public static void showTabs(boolean show) {
        if (tabLayout != null) {
            tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows "<count> deleted" with an UNDO for exactly the rows in rowIds. mode is the active value
     * the rows had before the soft delete: 1 from RemindersList and CallNotesList, 0 from
     * HistoryList.
     */
    public static void showSnackBar(final String[] rowIds, String count, final int mode) {
        if (coordinatorLayout != null) {
            Context context = coordinatorLayout.getContext();
            Snackbar.make(coordinatorLayout,
                    count + " " + context.getString(R.string.main_deleted),
                    Snackbar.LENGTH_LONG)
                    .setAction(R.string.main_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            undoDelete(view.getContext(), rowIds, mode);
                        }
                    })
                    .show();
        }
    }

    public static void showConvertSnackBar(String message) {
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the rows back to active = mode and clears date_deleted. Rows going back to the
     * reminders list (mode 1) get the alarms BootService would give them: events (6, 7) the
     * reminder alarm and the move-to-reminders-list alarm, other types the alarm at snooze_time
     * when snoozed, else at reminder_time, plus the pre-alarm if it is still ahead. Call notes (5)
     * have no alarm. A time already past fires at once, as AlarmManager does with past times.
     */
    private static void undoDelete(Context context, String[] rowIds, int mode) {
        MyApplication myApp = (MyApplication) context.getApplicationContext();
        String[] projection = {
                "count",
                "reminder_type",
                "reminder_time",
                "snooze_time",
                "is_snoozed",
                "pre_alarm_time"
        };
        for (String rowId : rowIds) {
            ContentValues values = new ContentValues();
            values.put("active", mode);
            values.putNull("date_deleted");
            context.getContentResolver().update(DBProvider.CONTENT_URI, values, "_id=?", new String[]{rowId});

            if (mode != 1) {
                continue;
            }
            Cursor cursor = context.getContentResolver().query(DBProvider.CONTENT_URI, projection,
                    "_id=?", new String[]{rowId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                int type = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                long reminderTime = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                long snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                boolean isSnoozed = cursor.getInt(cursor.getColumnIndex("is_snoozed")) == 1;
                int preAlarmTime = cursor.getInt(cursor.getColumnIndex("pre_alarm_time"));

                if (type == 6 || type == 7) {
                    myApp.setReminderAlarm(reminderTime, count, type);
                    myApp.setMoveEventtoRemindersListAlarm(snoozeTime, count, type);
                } else if (type != 5) {
                    myApp.setReminderAlarm(isSnoozed ? snoozeTime : reminderTime, count, type);
                    // pre_alarm_time is in seconds before reminder_time.
                    long preAlarm = reminderTime - preAlarmTime * 1000L;
                    if (preAlarmTime > 0 && preAlarm > System.currentTimeMillis()) {
                        myApp.setPreAlarm(preAlarm, count, type);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Tabs in this order: reminders, call notes, history.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return CallNotesList.newInstance();
                case 2:
                    return HistoryList.newInstance();
                default:
                    return RemindersList.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.main_tab_call_notes);
                case 2:
                    return getString(R.string.main_tab_history);
                default:
                    return getString(R.string.main_tab_reminders);
            }
        }
    }
}
