/*
 * Shows the app's stored reminder rows with reminder_type 7 as a list, loaded in the background by
 * a CursorLoader over DBProvider and sorted by contact name. onViewCreated installs an adapter
 * with no cursor and starts the loader, and onLoadFinished swaps in each result and shows the
 * empty view when there are no rows. Tapping a row opens a bottom sheet with the contact's
 * circular photo, offering quick-contact actions or deleting the row after cancelling its alarms.
 * The relative-time setting is reread in onResume and decides how each row's reminder time is
 * formatted.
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
import android.provider.ContactsContract.QuickContact;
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

public class AnniversariesList extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Identifies this loader within the fragment's LoaderManager; initLoader reuses an existing
	 * loader with this id, such as after a configuration change, instead of querying again.
	 */
	private final int ANNIVERSARIES_LOADER = 733;
	MyApplication myApp;
	/**
	 * Reread in onResume; bindView uses it to choose relative or absolute time text.
	 */
	boolean useRelativeTime = true;
	ListView listView;
	TasksAdapter adapter;
	LinearLayout emptyView;

	// Empty constructor required for fragment subclasses
	public AnniversariesList() {

	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment AnniversariesList.
	 */
	public static AnniversariesList newInstance() {
		AnniversariesList fragment = new AnniversariesList();
		return fragment;
	}

	@Override
	public
	Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Lists every column the adapter and click handlers read by name, since getColumnIndex
		// returns -1 for a column left out.
		String[] projection = new String[] {
				"_id",
				"count",
				"contact_name",
				"contact_number",
				"contact_id",
				"photo_uri",
				"note",
				"reminder_time",
				"snooze_time",
				"reminder_type"
		};
		// The bound argument "7" selects the same reminder type Anniversaries reads for its
		// checked contacts.
		String selection = "reminder_type=?";
		String[] arguments = new String[] {
				String.valueOf(7)
		};
		CursorLoader cursorLoader = new CursorLoader(getActivity(), DBProvider.CONTENT_URI,
				projection, selection, arguments, "contact_name");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Reevaluated on every delivery, so the placeholder reappears when a reload returns no
		// rows.
		if (data.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference because the loader's old cursor is about to become
		// unavailable.
		adapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_anniversaries_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.list);
		emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
		// Starts with no cursor; rows appear only once onLoadFinished swaps in the loaded one.
		adapter = new TasksAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		getLoaderManager().initLoader(ANNIVERSARIES_LOADER, null, this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
				// The adapter's cursor is shared with the list, so it is moved to the tapped row
				// before any column is read.
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				int reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
				final String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
				final String contactUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
				String note = cursor.getString(cursor.getColumnIndex("note"));
				final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
				final int count = cursor.getInt(cursor.getColumnIndex("count"));
				final String name = cursor.getString(cursor
						.getColumnIndex("contact_name"));
				int columnSize = 3;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				}
				// The icon is the contact's thumbnail, center-cropped and rounded, or the
				// placeholder when there is no photo.
				new BottomSheet.Builder(getActivity())
						.icon(getRoundedBitmap(getContactPhoto(contactId, false)))
						.sheet(R.menu.bs_event_with_delete).title(name)
						.listener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case R.id.text:
										// Both "text" and "call" open the quick-contact card for
										// the stored photo_uri, anchored on the tapped row; with
										// no stored URI nothing happens.
										if (contactUri != null && !contactUri.isEmpty()) {
											Uri uri = Uri.parse(contactUri);
											QuickContact.showQuickContact(getActivity(), view, uri, QuickContact.MODE_SMALL, null);
										}
										break;
									case R.id.call:
										if (contactUri != null && !contactUri.isEmpty()) {
											Uri uri = Uri.parse(contactUri);
											QuickContact.showQuickContact(getActivity(), view, uri, QuickContact.MODE_SMALL, null);
										}
										break;
									// Removes the stored reminder row by its _id, and its alarms.
									case R.id.delete:
										// Passes the row's count value and type 7 to both cancel
										// calls before the row itself is deleted by _id.
										myApp.cancelReminderAlarm(count, 7);
										myApp.cancelMoveEventtoReminderListAlarm(count, 7);
										getActivity().getContentResolver().delete(DBProvider.CONTENT_URI, "_id=?",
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
		// Read before super.onResume so rows bound after resuming use the current setting.
		useRelativeTime = myApp.getBoolean("use_relative_time", true);
		super.onResume();
	}

	/**
	 * getLarge asks for the high-resolution photo instead of the thumbnail. Returns null for a
	 * null id, a contact without a photo, or any exception, including a non-numeric id rejected by
	 * the Long constructor.
	 */
	private Bitmap getContactPhoto(String contactId, boolean getLarge) {
		Bitmap bitmap = null;
		Bitmap photo = null;
		if (contactId != null) {
			try {
				InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), getLarge);
				if (inputStream != null) {
					photo = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				}
				bitmap = photo;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Center-crops to a square on the shorter side, then rounds it into a circle. Example: a
	 * 300x200 source gives x offset 150 - 100 = 50, a 200x200 crop and corner radius 100.
	 */
	private Drawable getRoundedBitmap(Bitmap src) {
		if (src == null) {
			src = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_no_contact_photo);
		}
		Bitmap dst;
		if (src.getWidth() >= src.getHeight()) {
			dst = Bitmap.createBitmap(
					src,
					src.getWidth()/2 - src.getHeight()/2,
					0,
					src.getHeight(),
					src.getHeight()
			);
		} else {
			dst = Bitmap.createBitmap(
					src,
					0,
					src.getHeight()/2 - src.getWidth()/2,
					src.getWidth(),
					src.getWidth()
			);
		}
		RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), dst);
		roundedBitmapDrawable.setCornerRadius(dst.getWidth() / 2);
		roundedBitmapDrawable.setAntiAlias(true);
		return roundedBitmapDrawable;
	}

	/**
	 * Each inflated row stores a ViewHolder in its tag, so bindView fills views without looking
	 * them up again.
	 */
	private class TasksAdapter extends CursorAdapter {

		public TasksAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public int getItemViewType(int position) {
			// Moves the shared cursor; newView passes the cursor's own position, so it ends where
			// it was.
			Cursor cursor = this.getCursor();
			cursor.moveToPosition(position);
			int reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
			return reminderType;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are list positions, not _id values, so the id given to onItemClick equals
			// the position.
			return position;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);

			// Find the view type
			int viewType = this.getItemViewType(cursor.getPosition());

			switch (viewType) {
				case 7:
					View anniversaryView = inflater.inflate(R.layout.event_item_anniversary, parent, false);
					ViewHolder anniversaryViewHolder = new ViewHolder();
					anniversaryViewHolder.anniversary = (TextView) anniversaryView.findViewById(R.id.anniversary);
					anniversaryViewHolder.contactName = (TextView) anniversaryView.findViewById(R.id.contactName);
					anniversaryViewHolder.daysUntil = (TextView) anniversaryView.findViewById(R.id.daysUntil);
					anniversaryViewHolder.contactPhoto = (ImageView) anniversaryView.findViewById(R.id.contactPhoto);
					anniversaryViewHolder.contactPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The photo's parent is taken as the row view to find its list
							// position, and the adapter cursor is moved there before reading
							// columns.
							int position = listView.getPositionForView((View) v.getParent());
							Cursor cursor = adapter.getCursor();
							cursor.moveToPosition(position);
							String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
							String contactId = cursor.getString(cursor.getColumnIndex("_id"));
							if (photoUri != null && !photoUri.isEmpty()) {
								Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
								QuickContact.showQuickContact(getActivity(), v, uri, QuickContact.MODE_SMALL, null);
							}
						}
					});
					anniversaryView.setTag(anniversaryViewHolder);
					return anniversaryView;
			} return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			int reminder_type = cursor.getColumnIndex("reminder_type");

			switch (cursor.getInt(reminder_type)) {
				case 7:
					int photoUri = cursor.getColumnIndex("photo_uri");
					int contactName = cursor.getColumnIndex("contact_name");
					int reminderDate = cursor.getColumnIndex("reminder_time");
					// Picasso loads photo_uri asynchronously and shows the placeholder until the
					// image arrives or if loading fails.
					Picasso.with(getActivity())
							.load(Uri.parse(cursor.getString(photoUri)))
							.placeholder(R.drawable.placeholder_no_contact_photo)
							.into(viewHolder.contactPhoto);
					viewHolder.contactName.setText(cursor.getString(contactName));
					// Relative text resolves to minutes and stays relative for up to a week away;
					// beyond that it shows a normal date.
					if (useRelativeTime) {
						viewHolder.anniversary.setText(DateUtils.getRelativeDateTimeString(getActivity(),
								cursor.getLong(reminderDate), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.WEEK_IN_MILLIS, 0));
					} else {
						viewHolder.anniversary.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderDate),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
					}
					// Shows the stored note text unchanged.
					viewHolder.daysUntil.setText(cursor.getString(cursor.getColumnIndex("note")));
				break;
			}
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			return super.swapCursor(c);
		}

		public class ViewHolder {
			public TextView anniversary;
			public TextView contactName;
			public TextView daysUntil;
			public ImageView contactPhoto;
		}
	}
}
