/*
 * Lists, adds, edits and deletes the durations stored for one category of time values, chosen by
 * the "value_type" extra (1 to 4; the titles mark snooze, remind-in, quick reminder and pre-alarm
 * values). A CursorLoader filtered by that type supplies rows, sorted by time_value, to
 * CustomCursorAdapter. Add and edit dialogs take days, hours and minutes and store the total in
 * seconds through the content resolver. Deletes go through the row's icon and are refused once
 * only three values remain. Users without the pro flag see a blocking premium dialog each time the
 * screen resumes.
 */
package com.ixlavan.callreminder;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavan.callreminder.premium_tour.PremiumTour;

/**
 * Hosts the value list and also receives the loader callbacks that feed it.
 */
public class TimeValues extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    Toolbar toolbar;
    CustomCursorAdapter adapter;
    ListView mList;
    FloatingActionButton addButton;

    /**
     * Holds the most recent dialog so onDestroy can dismiss whichever one is still open.
     */
    AlertDialog alertDialog;

    //Loaders
    final int TIME_VALUES_LOADER = 346;

    //For MODE
    int valueType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-in entry pairs with the slide-out exit in finishFancy.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        setContentView(R.layout.activity_edit_time_values);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // This must be read before initLoader below, because onCreateLoader filters on valueType.
        valueType = getIntent().getIntExtra("value_type", 1);
        switch (valueType){
            case 1:
                getSupportActionBar().setTitle(R.string.snooze_values);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.remind_in_values);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.quick_reminder_values);
                break;
            case 4:
                // Case 4 has no break and runs on into default, which only breaks.
                getSupportActionBar().setTitle(getString(R.string.pre_alarm));
            default:
                break;
        }

        mList = (ListView) findViewById(R.id.listView);
        addButton = (FloatingActionButton) findViewById(R.id.fabBtn);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
        adapter = new CustomCursorAdapter(TimeValues.this, null, 0);
        mList.setAdapter(adapter);
        getLoaderManager().initLoader(TIME_VALUES_LOADER, null, this);

        /* Edit a value when pressed */
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String selection = "_id" + "=?";
                // The list is backed by this cursor, so click position i is the matching cursor
                // row.
                final Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(i);
                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                final String []arg = {rowId};
                int time = cursor.getInt(cursor.getColumnIndex("time_value"));
                // Example: 93780 seconds gives seconds 0, totalMinutes 1563, minuteCount 3,
                // totalHours 26, hourCount 2 and dayCount 1, so the dialog shows 1 day, 2 hours
                // and 3 minutes. Any leftover seconds are not shown, so saving drops them.
                int seconds = time % 60;
                int totalMinutes = time / 60;
                int minuteCount = totalMinutes % 60;
                int totalHours = totalMinutes / 60;
                int hourCount = totalHours % 24;
                int dayCount = totalHours / 24;

                final View input = LayoutInflater.from(TimeValues.this).inflate(R.layout.time_value_input, null);
                final EditText days = (EditText) input.findViewById(R.id.days);
                final EditText hours = (EditText) input.findViewById(R.id.hours);
                final EditText minutes = (EditText) input.findViewById(R.id.minutes);

                // Zero parts stay blank, and saving treats blank fields as 0.
                if(dayCount > 0){
                    days.setText(String.valueOf(dayCount));
                }
                if(hourCount > 0){
                    hours.setText(String.valueOf(hourCount));
                }
                if(minuteCount > 0){
                    minutes.setText(String.valueOf(minuteCount));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(TimeValues.this, R.style.AppCompatAlertDialogStyle);
                builder.setCancelable(true);
                builder.setView(input);
                builder.setTitle(getString(R.string.edit));
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int theDays = 0;
                        int theMinutes = 0;
                        int theHours = 0;
                        // A blank field counts as 0.
                        if(!days.getText().toString().isEmpty()){theDays = Integer.valueOf(days.getText().toString());}
                        if(!hours.getText().toString().isEmpty()){theHours = Integer.valueOf(hours.getText().toString());}
                        if(!minutes.getText().toString().isEmpty()){theMinutes = Integer.valueOf(minutes.getText().toString());}


                        // Example: 1 day, 2 hours and 3 minutes gives 86400 + 7200 + 180 = 93780
                        // seconds.
                        int seconds = (theDays * 24 * 60 * 60) + (theHours * 60 * 60) + (theMinutes * 60);

                        Log.d("ixlavan", Utils.timeConversion(seconds));

                        ContentValues values = new ContentValues();
                        values.put("time_value", seconds);
                        // The type is rewritten with the current valueType, so the row stays in
                        // this list.
                        values.put("time_value_type", valueType);
                        // Only the row whose _id was clicked is updated.
                        getContentResolver().update(DBProvider.TIME_VALUES_CONTENT_URI, values, selection, arg);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                // Focus starts in minutes with the caret after any existing text.
                minutes.requestFocus();
                minutes.setSelection(minutes.getText().toString().length());
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dialog
                final View input = LayoutInflater.from(TimeValues.this).inflate(R.layout.time_value_input, null);
                final EditText days = (EditText) input.findViewById(R.id.days);
                final EditText hours = (EditText) input.findViewById(R.id.hours);
                final EditText minutes = (EditText) input.findViewById(R.id.minutes);

                AlertDialog.Builder builder = new AlertDialog.Builder(TimeValues.this, R.style.AppCompatAlertDialogStyle);
                builder.setCancelable(true);
                builder.setView(input);
                builder.setTitle(getString(R.string.new_value));
                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int theDays = 0;
                        int theHours = 0;
                        int theMinutes = 0;
                        if(!days.getText().toString().isEmpty()){theDays = Integer.valueOf(days.getText().toString());}
                        if(!hours.getText().toString().isEmpty()){theHours = Integer.valueOf(hours.getText().toString());}
                        if(!minutes.getText().toString().isEmpty()){theMinutes = Integer.valueOf(minutes.getText().toString());}

                        // Leaving all three fields blank gives 0, which is still inserted.
                        int seconds = (theDays * 24 * 60 * 60) + (theHours * 60 * 60) + (theMinutes * 60);

                        Log.d("ixlavan", Utils.timeConversion(seconds));

                        ContentValues values = new ContentValues();
                        values.put("time_value", seconds);
                        values.put("time_value_type", valueType);
                        // The new row is tagged with valueType so the loader's filter includes it.
                        getContentResolver().insert(DBProvider.TIME_VALUES_CONTENT_URI, values);

                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
                minutes.requestFocus();
            }
        });
    }

    /**
     * The slide-down exit animation applies only when it is set right after finish.
     */
    private void finishFancy(){
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back uses the same slide-down exit as the up arrow and the premium dialog's close
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishFancy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops an open dialog from outliving its window when the activity is
        // destroyed.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The dialog cannot be cancelled, so the user must leave or open PremiumTour. Coming back
        // from PremiumTour resumes this activity and shows the dialog again while isPro is still
        // false.
        if(!myApp.isPro()){
            AlertDialog.Builder builder = new AlertDialog.Builder(TimeValues.this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.premium_feature));
            builder.setMessage(getString(R.string.premium_editing_values));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(TimeValues.this, PremiumTour.class));
                }
            });
            builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishFancy();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
        // The add button is re-tinted on every resume, so it follows the current theme color from
        // myApp.
        addButton.setBackgroundTintList(ColorStateList.valueOf(myApp.getThemeColor()));

        super.onResume();
    }

    /* Options menu stuff */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_time_values, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The toolbar up arrow closes the screen with the same animation as back.
            case android.R.id.home:
                finishFancy();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    Loaders
      */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = {
                "_id",
                "time_value",
                "time_value_type"
        };
        // The ascending time_value order matches the order SnoozeActionActivity uses for its list.
        return new CursorLoader(this,
                DBProvider.TIME_VALUES_CONTENT_URI,
                projection,
                "time_value_type" + "=?",
                new String[]{String.valueOf(valueType)},
                "time_value");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // CursorAdapter.swapCursor does not close the old cursor; the loader framework owns and
        // closes the cursors it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader closes its cursor.
        adapter.swapCursor(null);
    }

    @SuppressWarnings ("deprecation")
    public class CustomCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public CustomCursorAdapter(final Context context, final Cursor c, final int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Cursor swapCursor(final Cursor c) {
            return super.swapCursor(c);
        }

        @Override
        public void bindView(final View view,final Context context, final Cursor cursor) {
            final TextView message = (TextView) view.findViewById(R.id.message);
            final ImageView deleteIcon = (ImageView) view.findViewById(R.id.deleteIcon);

            // Utils.timeConversion turns the stored seconds into the row text.
            final String labelText = Utils.timeConversion(cursor.getInt(cursor.getColumnIndex("time_value")));
            message.setText(labelText);

            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A count above 3 means at least four values exist, so a delete always leaves
                    // three or more.
                    if(cursor.getCount() > 3) {
                        // The row is found from the icon's parent at click time, because the
                        // shared cursor no longer sits at this row's position after binding.
                        int position = mList.getPositionForView((View) view.getParent());
                        cursor.moveToPosition(position);
                        String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                        String selection = "_id" + "=?";
                        String[] arg = {rowId};
                        getContentResolver().delete(DBProvider.TIME_VALUES_CONTENT_URI, selection, arg);
                    }
                    else{
                        myApp.shortToast(getString(R.string.delete_values_requirement));
                    }
                }
            });
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // Rows reuse the quick-message item layout, which supplies the message and deleteIcon
            // views that bindView looks up.
            return mInflater.inflate(R.layout.quick_message_list_item, parent, false);
        }
    }
}
