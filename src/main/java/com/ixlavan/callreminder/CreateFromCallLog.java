package com.ixlavan.callreminder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Call-log picker, started for result (CALL_LOG_PICKER, 103) by the create and edit screens. It
 * lists the call log newest first; a tap returns RESULT_OK with the String extras "contact_name"
 * (the cached name, or the number when the call log has none) and "contact_number". Back returns
 * RESULT_CANCELED.
 */
public class CreateFromCallLog extends AppCompatActivity {

    Toolbar toolbar;
    ListView listView;
    TextView emptyView;
    CallLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_from_call_log);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.call_log));

        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        String[] projection = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE
        };
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null,
                CallLog.Calls.DATE + " DESC");

        adapter = new CallLogAdapter(this, cursor);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) adapter.getItem(position);
                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                Intent result = new Intent();
                result.putExtra("contact_name", getName(c));
                result.putExtra("contact_number", number);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * The call log's cached name, or the number when the call was not from a saved contact.
     */
    private static String getName(Cursor c) {
        String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
        if (name == null || name.isEmpty()) {
            name = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
        }
        return name;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the call log cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private class CallLogAdapter extends CursorAdapter {

        CallLogAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.call_log_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView number = (TextView) view.findViewById(R.id.number);
            TextView callType = (TextView) view.findViewById(R.id.callType);
            TextView date = (TextView) view.findViewById(R.id.date);

            name.setText(getName(cursor));
            number.setText(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

            // Types other than outgoing and missed show as incoming, as in the quick-reminder
            // notification's icon choice.
            switch (cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))) {
                case CallLog.Calls.OUTGOING_TYPE:
                    callType.setText(getString(R.string.outgoing_call));
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    callType.setText(getString(R.string.missed_call));
                    break;
                default:
                    callType.setText(getString(R.string.incoming_call));
                    break;
            }

            date.setText(DateUtils.formatDateTime(context,
                    cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        }
    }
}
