/*
 * Sets up a toolbar with an Up button and a two-page ViewPager of event lists, tied to a
 * TabLayout. On first creation it reads the intent's "count", looks up that row's reminder_type
 * and moves to the second page for anniversaries. Positions must agree across getItem,
 * getPageTitle and the setCurrentItem call.
 */
package com.ixlavan.callreminder;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The tracked birthdays and anniversaries, in two tabs. EventReceiver's "upcoming" notification
 * opens it with the row's "count"; the tab of that row's type is shown first.
 */
public class Events extends BaseActivity {

    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager pager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.events_title);

        pager = (ViewPager) findViewById(R.id.pager);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Builds one tab per adapter page, titled by getPageTitle, so it runs after setAdapter.
        tabLayout.setupWithViewPager(pager);

        // Only on first creation; after recreation the pager restores the page the user was on.
        // Without a "count" extra, 0 is looked up, and getReminderType gives 0 for no match, so
        // the birthdays page stays.
        if (savedInstanceState == null) {
            // Anniversaries (type 7) are the second tab; everything else opens on birthdays.
            if (getReminderType(getIntent().getIntExtra("count", 0)) == 7) {
                pager.setCurrentItem(1);
            }
        }
    }

    /**
     * reminder_type of the row with this count, or 0 when there is none.
     */
    private int getReminderType(int count) {
        int type = 0;
        Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI,
                new String[]{"reminder_type"},
                "count=?",
                new String[]{String.valueOf(count)},
                null);
        // If several rows share the count, only the first row's type is used.
        if (cursor != null && cursor.moveToFirst()) {
            type = cursor.getInt(cursor.getColumnIndex("reminder_type"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes, returning to whatever screen opened this one, as the
                // notification or MainActivity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Anniversaries must stay at position 1 to match setCurrentItem(1) in onCreate and
                // the title below.
                case 1:
                    return AnniversariesList.newInstance();
                default:
                    return BirthdayList.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.events_tab_anniversaries);
                default:
                    return getString(R.string.events_tab_birthdays);
            }
        }
    }
}
