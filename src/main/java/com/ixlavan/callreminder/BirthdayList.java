/*
 * Shows the birthday reminders (rows whose reminder_type is 6) from the app's content provider in
 * a list, sorted by contact name. onViewCreated creates the adapter with no cursor and starts the
 * loader, and onLoadFinished hands the cursor to the adapter and shows or hides the empty view.
 * Tapping a row opens a bottom sheet headed by the contact's rounded photo; call and text open a
 * quick-contact card, and delete cancels the row's alarms through the application before removing
 * the row. The relative-time setting is read in onResume and used by bindView when rows are drawn.
 */
package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.squareup.picasso.Picasso;

import java.io.InputStream;

public class BirthdayList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id; the loader manager keys loaders on it, so calling initLoader again with the same
     * id reuses the running loader instead of starting a new query.
     */
    private final int BIRTHDAYS_LOADER = 723;


    /**
     * Adapter, list and empty view are set in onViewCreated and are null before it runs.
     */
    TasksAdapter adapter;
    ListView listView;
    LinearLayout emptyView;

    // settings
    boolean useRelativeTime = true;
    /**
     * Set in onCreate and used for reading settings and cancelling alarms.
     */
    MyApplication myApp;



    /**
     * Asks only for the columns that the adapter and click handlers read by name, and binds "6" to
     * the placeholder so that only birthday rows come back, ordered by contact_name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = {
                "_id",
                "count",
                "contact_name",
                "contact_id",
                "photo_uri",
                "note",
                "reminder_time",
                "snooze_time",
                "reminder_type"
        };

        // reminder type 6 = birthday
        String where = "reminder_type" + "=?";
        String[] whereArgs = new String[] {String.valueOf(6)};
        return new CursorLoader(getActivity(), DBProvider.CONTENT_URI, projection, where, whereArgs, "contact_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, which fits here because the loader owns and
        // closes the cursors it delivers.
        adapter.swapCursor(data);
        // With zero rows the empty view is shown; otherwise it is hidden so it does not cover the
        // list.
        if (data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    /**
     * Takes no arguments, so the fragment needs no bundle to be rebuilt.
     */
    public static BirthdayList newInstance() {
        BirthdayList fragment = new BirthdayList();
        return fragment;
    }

    /**
     * The system recreates fragments through a public no-argument constructor.
     */
    public BirthdayList() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the activity's application object to be a MyApplication; any other class makes
        // this cast throw.
        myApp = (MyApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_birthday_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        // Starts with no cursor, so the list is empty until the first load finishes.
        adapter = new TasksAdapter(getActivity(), null);
        listView.setAdapter(adapter);


        // Runs after the adapter exists because onLoadFinished calls adapter.swapCursor, and a
        // loader that already holds data can deliver it right away.
        getLoaderManager().initLoader(BIRTHDAYS_LOADER, null, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The click position matches the cursor row, and each value is copied into a final
                // local so the sheet listener still has it after the shared cursor moves on.
                Cursor c = adapter.getCursor();
                c.moveToPosition(position);

                final int reminderType = c.getInt(c.getColumnIndex("reminder_type"));
                final String contactId = c.getString(c.getColumnIndex("contact_id"));
                final String contactUri = c.getString(c.getColumnIndex("photo_uri"));
                final String reminderNote = c.getString(c.getColumnIndex("note"));
                final String rowId = c.getString(c.getColumnIndex("_id"));
                final int count = c.getInt(c.getColumnIndex("count"));
                final String contactName = c.getString(c.getColumnIndex("contact_name"));

                int columns = 3;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                }

                // Loads the small thumbnail (false) for the icon, rounds it, and shows the menu
                // items as a grid titled with the contact's name.
                new BottomSheet.Builder(getActivity())
                        .icon(getRoundedBitmap(getContactPhoto(contactId, false)))
                        .sheet(R.menu.bs_event_with_delete)
                        .title(contactName)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the id of the chosen menu item.
                                switch (which) {
                                    case R.id.text:
                                        // falls through to the same action as call
                                    case R.id.call:
                                        // The photo_uri column is passed as the quick-contact URI;
                                        // a null or empty value shows nothing.
                                        if (contactUri != null && !contactUri.isEmpty()) {
                                            Uri uri = Uri.parse(contactUri);
                                            ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                        }
                                        break;
                                    case R.id.delete:
                                        // Both alarms are keyed by the row's count and type 6, so
                                        // they are cancelled while count is still known, before
                                        // the row is deleted.
                                        myApp.cancelReminderAlarm(count, 6);
                                        myApp.cancelMoveEventtoReminderListAlarm(count, 6);
                                        // Deletes by _id, so only the tapped row goes.
                                        getActivity().getContentResolver().delete(DBProvider.CONTENT_URI,
                                                "_id" + "=?",
                                                new String[]{rowId});
                                        break;
                                }
                            }
                        }).grid().show();
            }
        });
    }

    @Override
    public void onResume() {
        // Re-read on every resume so a changed setting applies on return; rows already drawn keep
        // their old text until they are bound again.
        useRelativeTime = myApp.getBoolean("use_relative_time", true);
        super.onResume();
    }

    // this function loads the contact photo for a specific contact id and returns it
    // in the size specified
    // null is returned if no photo was found
    private  Bitmap getContactPhoto(String contactId, boolean getLarge) {

        // A null contact id, a contact with no photo, or a thrown exception all leave this null; a
        // non-numeric id makes new Long throw, and the catch turns that into a null result.
        Bitmap bitmap = null;
        Bitmap photo = null;
        try {
            if (contactId != null) {
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                        getActivity().getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), getLarge);
                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                    input.close();
                }
                bitmap = photo;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // crops the bitmap to a centered square and returns it as a round drawable
    // if (bmp==null) a placeholder is used
    private  Drawable getRoundedBitmap(Bitmap bmp) {
        // For a 300x200 bitmap the first branch starts at x = 150 - 100 = 50 and crops 200x200;
        // for 200x300 the second starts at y = 50, and the radius 200 / 2 = 100 makes the square a
        // circle.
        Bitmap cropped = null;
        if (bmp == null) {
            // Falls back to the placeholder drawable so the crop below always has a bitmap to work
            // on.
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_no_contact_photo);
        }
        // A square image takes this branch with an offset of 0 and keeps its full size.
        if (bmp.getWidth() >= bmp.getHeight()) {
            cropped = Bitmap.createBitmap(
                    bmp,
                    bmp.getWidth() / 2 - bmp.getHeight() / 2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );
        } else {

            cropped = Bitmap.createBitmap(
                    bmp,
                    0,
                    bmp.getHeight() / 2 - bmp.getWidth() / 2,
                    bmp.getWidth(),
                    bmp.getWidth()
            );
        }

        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(getResources(), cropped);
        rbd.setCornerRadius(cropped.getWidth() / 2);
        rbd.setAntiAlias(true);
        return rbd;
    }

    /**
     * Cursor-backed adapter that inflates row views in newView, caches their child views in a
     * ViewHolder set as the tag, and fills them in bindView.
     */
    private class TasksAdapter extends CursorAdapter {

        public class ViewHolder {
            public TextView contactName;
            public TextView daysUntil;
            public TextView contactBirthday;
            public ImageView contactPhoto;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // CursorAdapter moves the cursor to position and then calls newView when convertView
            // is null, and bindView after that.
            return super.getView(position, convertView, parent);
        }

        public TasksAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Moves the shared cursor to pos and returns that row's reminder_type as the view type.
         */
        @Override
        public int getItemViewType(int pos) {
            Cursor c = getCursor();
            c.moveToPosition(pos);
            int valueIndex = c.getColumnIndex("reminder_type");
            int value = c.getInt(valueIndex);
            return value;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Uses the row position as the id, not the _id column.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * getItemViewType moves the cursor to the position it already holds, so the row being
         * created is not changed.
         */
        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            int viewType = getItemViewType(cur.getPosition());
            View v = null;
            ViewHolder holder = new ViewHolder();

            switch(viewType) {
                // Only type 6 inflates a layout and fills the holder.
                case 6:
                    v = li.inflate(R.layout.event_item_birthday, parent, false);
                    holder.contactBirthday = (TextView) v.findViewById(R.id.birthday);
                    holder.contactName = (TextView) v.findViewById(R.id.contactName);
                    holder.daysUntil = (TextView) v.findViewById(R.id.daysUntil);
                    holder.contactPhoto = (ImageView) v.findViewById(R.id.contactPhoto);
                    holder.contactPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recycled views serve other rows, so the row is looked up when the
                            // photo is clicked, from the photo's parent inside the list, rather
                            // than fixed when the view is created.
                            int position = listView.getPositionForView((View) v.getParent());

                            Cursor c = adapter.getCursor();
                            c.moveToPosition(position);

                            final String contactUri = c.getString(c.getColumnIndex("photo_uri"));
                            final String rowId = c.getString(c.getColumnIndex("_id"));

                            if (contactUri != null && !contactUri.isEmpty()) {
                                Uri uri = Uri.parse(c.getString(c.getColumnIndex("photo_uri")));
                                ContactsContract.QuickContact.showQuickContact(getActivity(), v, uri, ContactsContract.QuickContact.MODE_SMALL, null);

                            }
                        }
                    });
                    break;

            }
            // bindView reads the holder back from this tag.
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // The cursor arrives already moved to the row being bound.
            ViewHolder holder = (ViewHolder) view.getTag();

            int reminderTypeIndex = c.getColumnIndex("reminder_type");
            int reminderType = c.getInt(reminderTypeIndex);

            switch (reminderType) {
                case 6:
                    int contactPhotoIndex = c.getColumnIndex("photo_uri");
                    int contactNameIndex = c.getColumnIndex("contact_name");
                    int reminderTimeIndex = c.getColumnIndex("reminder_time");

                    // Picasso loads the photo URI in the background and shows the placeholder
                    // until it arrives; calling into() on a recycled ImageView replaces the
                    // earlier request for that view.
                    Picasso.with(getActivity()).load(Uri.parse(c.getString(contactPhotoIndex))).placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPhoto);
                    holder.contactName.setText(c.getString(contactNameIndex));

                    if (useRelativeTime) {
                        // Times within a week show as relative text with minute resolution;
                        // anything further off shows as an absolute date.
                        holder.contactBirthday.setText(DateUtils.getRelativeDateTimeString(getActivity(), c.getLong(reminderTimeIndex), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    } else {
                        // Shows an abbreviated absolute date and time.
                        holder.contactBirthday.setText(DateUtils.formatDateTime(getActivity(), c.getLong(reminderTimeIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                    }
                    // The note column supplies the text of the days-until field.
                    holder.daysUntil.setText(c.getString(c.getColumnIndex("note")));

                    break;
            }
        }

        @Override
        public Cursor swapCursor(Cursor c)
        {
            // Returns the previous cursor without closing it.
            return super.swapCursor(c);
        }
    }
}
