/*
 * Backs a list of birthday and anniversary events, one row per Contact, with a checkbox that turns
 * a yearly reminder on or off. Checking a row inserts a reminder into DBProvider and schedules
 * both its advance-notice alarm and its event alarm through MyApplication. Unchecking looks up the
 * stored reminder by type and contact id, cancels its alarms and notification, and deletes the
 * matching rows. Each row view gets its click listener once, when it is inflated, and resolves its
 * Contact from the list view at click time, because recycled views are rebound to other positions.
 */
package com.ixlavan.callreminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    protected Context mContext;
    private LayoutInflater mInflater;
    private MyApplication myApp;
    /**
     * Used only to map a clicked checkbox back to its current list position.
     */
    private ListView mListView;

    /**
     * Resource id 0 is never inflated by the superclass, since getView inflates its own row
     * layout; items are read from the given contacts list.
     */
    public ContactsAdapter(Context context, List<Contact> contacts, ListView listView) {
        super(context, 0, contacts);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        // The application object must be a MyApplication, or this cast throws when the adapter is
        // built.
        myApp = (MyApplication) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A new row is inflated only when there is no recycled view; otherwise the cached holder
        // is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.birthday_list_item_row, parent, false);
            holder = new ViewHolder();
            holder.contactBirthday = (TextView) convertView.findViewById(R.id.birthday);
            holder.contactName = (TextView) convertView.findViewById(R.id.contactName);
            holder.eventDescription = (TextView) convertView.findViewById(R.id.eventDescription);
            holder.daysUntil = (TextView) convertView.findViewById(R.id.daysUntil);
            holder.contactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The listener captures no position, so it stays correct after this view is recycled
            // for another row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          // The checkbox's parent is the row, so its list position gives the
                          // Contact currently shown in this view.
                          final int position = mListView.getPositionForView((View) v.getParent());
                          final Contact contact = getItem(position);
                          if(contact.isChecked()) {
                              contact.setIsChecked(false);
                              int type = 0;
                              // Event type 1 maps to reminder type 7 and event type 3 to type 6;
                              // any other event type leaves type 0 in this branch.
                              switch(contact.getEventType()) {
                                  case 1:
                                      type = 7;
                                      break;
                                  case 3:
                                      type = 6;
                                      break;
                              }
                              String[] projection = {"count"};
                              String where = "reminder_type=? AND contact_id=?";
                              String[] whereArgs = {String.valueOf(type), contact.getContactId()};
                              Cursor cursor = mContext.getContentResolver().query(DBProvider.CONTENT_URI, projection, where, whereArgs, null);
                              // Only the first matching row's id has its alarms and notification
                              // cancelled, while the delete below removes every matching row.
                              if (cursor.moveToFirst()) {
                                  int id = cursor.getInt(cursor.getColumnIndex("count"));
                                  myApp.cancelReminderAlarm(id, type);
                                  myApp.cancelMoveEventtoReminderListAlarm(id, type);
                                  Utils.clearNotification(mContext, id);
                              }
                              if (cursor != null) {
                                  cursor.close();
                              }
                              mContext.getContentResolver().delete(DBProvider.CONTENT_URI, where, whereArgs);
                          }
                          else {
                              contact.setIsChecked(true);
                              int type = 1;
                              // The value from getCount becomes both the stored "count" column and
                              // the id for both alarms, and the uncheck path reads it back from
                              // there.
                              int id = myApp.getCount();
                              ContentValues values = new ContentValues();
                              values.put("count", id);
                              // -1: waiting for its advance notice, as BootService re-arms it.
                              values.put("active", -1);
                              values.put("contact_name", contact.getName());
                              values.put("contact_id", contact.getContactId());
                              values.put("photo_uri", contact.getPhotoUri().toString());
                              values.put("repeat_text", mContext.getString(R.string.yearly));
                              // The reminder fires on the event date itself; sort_time orders it
                              // by that same date.
                              values.put("reminder_time", contact.getEventDate().getTime());
                              values.put("sort_time", contact.getEventDate().getTime());
                              // For event types other than 1 and 3, no reminder_type or note is
                              // stored, and type stays 1 for the alarms.
                              switch(contact.getEventType()) {
                                  case 1:
                                      type = 7;
                                      values.put("reminder_type", type);
                                      values.put("note", myApp.getString("anniversary_greeting", mContext.getString(R.string.happy_anniversary)));
                                      break;
                                  case 3:
                                      type = 6;
                                      values.put("reminder_type", type);
                                      values.put("note", myApp.getString("birthday_greeting", mContext.getString(R.string.happy_birthday)));
                                      break;
                              }
                              Calendar c = Calendar.getInstance();
                              c.setTimeInMillis(contact.getEventDate().getTime());
                              // With the default of -7, an event on March 10 gets an advance
                              // notice on March 3 at the same time; Calendar.add carries across
                              // months, so March 3 minus 7 days would give February 24 or 25.
                              c.add(Calendar.DATE, myApp.getInt("event_advance_notification", -7)); // subtract days from date
                              values.put("snooze_time", c.getTimeInMillis());
                              // Both alarms are scheduled before the row is inserted, using the
                              // same id and type.
                              myApp.setMoveEventtoRemindersListAlarm(c.getTimeInMillis(), id, type);
                              Log.d("ixlavan", "Move " + DateUtils.formatDateTime(mContext, c.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                              myApp.setReminderAlarm(contact.getEventDate().getTime(), id, type);
                              Log.d("ixlavan", "alarm " + DateUtils.formatDateTime(mContext, contact.getEventDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                              mContext.getContentResolver().insert(DBProvider.CONTENT_URI, values);
                          }
                        }
                    });


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding runs on every call, fresh or recycled, so each field is overwritten for the
        // current Contact.
        final Contact contact = getItem(position);

        if (contact != null) {
            // The placeholder covers the photo while loading, so a recycled row never briefly
            // shows the previous contact's picture.
            Picasso.with(mContext).load(contact.getPhotoUri()).placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPhoto);
            holder.contactName.setText(contact.getName());
            // FORMAT_NO_YEAR shows only day and month, because the event repeats yearly.
            holder.contactBirthday.setText(DateUtils.formatDateTime(mContext, contact.getEventDate().getTime(), DateUtils.FORMAT_NO_YEAR));
            holder.daysUntil.setText(contact.getDaysUntil());
            holder.eventDescription.setText(contact.getEventDescription());
            // Both states are set explicitly, since a recycled checkbox otherwise keeps the state
            // of the row it last showed.
            if (contact.isChecked()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

        }
        return convertView;
    }

    /**
     * Caches each row's child views in the row's tag, so findViewById runs only once per inflated
     * row.
     */
    private static class ViewHolder {
        public TextView contactBirthday;
        public ImageView contactPhoto;
        public TextView contactName;
        public TextView eventDescription;
        public TextView daysUntil;
        public CheckBox checkBox;

    }

    /**
     * Returns the context passed to the constructor.
     */
    @Override
    public Context getContext() {
        return mContext;
    }

}
