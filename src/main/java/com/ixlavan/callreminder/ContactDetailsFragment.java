/*
 * Shows the active reminders and call notes stored for one contact in a list fed by a CursorLoader
 * over DBProvider. When no contact id arrives, it shows them for one phone number instead. The
 * hosting activity's intent supplies contact_id and contact_number, and onActivityCreated copies
 * them into fields before starting the loader that reads them. TasksAdapter builds a different row
 * layout for each reminder_type and wires the row's widgets to dialogs that edit notes, share
 * them, toggle call-screen display or add the person to contacts. The add-to-contacts flow stores
 * the tapped row id in a field that is saved across recreation, and onActivityResult uses it to
 * link the new contact.
 */
package com.ixlavan.callreminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.drawable.RoundImageView;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * The fragment is its own loader callback. One loader, keyed by CONTACT_DETAILS_LOADER, delivers
 * the cursor that the adapter, the row-tap handler and the widget click listeners all read.
 */
public class ContactDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for the contacts editor started from a photo click. onActivityResult acts only
     * when the result carries this code together with RESULT_OK.
     */
    final int ADD_TO_CONTACTS = 100;
    /**
     * Loader id shared by initLoader in onActivityCreated and restartLoader in onActivityResult,
     * so both calls address the same query.
     */
    final int CONTACT_DETAILS_LOADER = 654;

    /**
     * Kept as a field so the click listeners built in newView can turn a clicked child view back
     * into its list position with getPositionForView. A position captured when the view was
     * created would go stale once the view is recycled for another row.
     */
    ListView mListView;

    /**
     * Created with no cursor in onViewCreated, so rows appear only after onLoadFinished swaps in
     * the loader's cursor. The row-tap and widget click handlers all read rows through this
     * adapter's cursor.
     */
    TasksAdapter adapter;
    /**
     * Holds the last premium or add-to-contacts dialog so onStop can dismiss it. The note editor
     * dialogs are kept in local variables and are not tracked here.
     */
    AlertDialog alertDialog;

    /**
     * Read from the activity intent in onActivityCreated. When it is non-null and non-empty,
     * onCreateLoader filters by it; otherwise it filters by phoneNumber.
     */
    String contactId;
    /**
     * Fallback filter value for onCreateLoader, used only when contactId is null or empty.
     */
    String phoneNumber;
    /**
     * _id of the row whose photo opened the contacts editor; onActivityResult links that row.
     */
    String addToContactsRowId;

    /**
     * Application object whose isPro() gates the editing activities and the note dialogs of SMS,
     * email and call-note rows.
     */
    MyApplication myApp;

    /**
     * Inflates without attaching to container because the fragment manager adds the returned view
     * itself. The adapter and listeners are set up later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_details, container, false);
    }

    /**
     * Sets up the adapter and row-tap handling before onActivityCreated starts the loader, so the
     * list exists when the first cursor arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the app's application class to be MyApplication; any other class makes
        // it throw ClassCastException.
        myApp = (MyApplication) getActivity().getApplication();

        adapter = new TasksAdapter(getActivity(), null);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(adapter);
        // A row tap opens the editor for that row's type, passing only its _id as row_id. Free
        // users are shown a premium prompt instead.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moving the adapter's own cursor here does not disturb the display, because
                // CursorAdapter moves it to the right row again before every bind.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                // reminder_type chooses the branch below; of the values read here, only rowId is
                // handed on to an editor.
                int reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                String note = cursor.getString(cursor.getColumnIndex("note"));
                String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                String phoneNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                String filePath = cursor.getString(cursor.getColumnIndex("file_path"));

                // Types 1, 2, 4 and 5 each open their own edit activity for pro users and show the
                // same premium dialog otherwise. Type 3 rows ignore taps, and any other value
                // matches no case and does nothing.
                switch (reminderType) {
                    case 1: // call reminder
                        if (myApp.isPro()) {
                            Intent editCallReminder = new Intent(getActivity(), EditCallReminder.class);
                            editCallReminder.putExtra("row_id", rowId);
                            startActivity(editCallReminder);
                        } else {
                            // Free users get a dialog whose More info button opens PremiumTour.
                            // Assigning it to alertDialog lets onStop dismiss it if the fragment
                            // stops while it is showing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.premium_feature));
                            builder.setMessage(getString(R.string.free_version_edit_reminder));
                            builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(getActivity(), PremiumTour.class));
                                }
                            });
                            // Close has an empty handler because a dialog button click dismisses
                            // the dialog by default, so nothing else is needed.
                            builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                        break;
                    case 2: // sms reminder
                        if (myApp.isPro()) {
                            Intent editSmsReminder = new Intent(getActivity(), com.ixlavan.callreminder.EditSmsReminder.class);
                            editSmsReminder.putExtra("row_id", rowId);
                            startActivity(editSmsReminder);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.premium_feature));
                            builder.setMessage(getString(R.string.free_version_edit_reminder));
                            builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(getActivity(), PremiumTour.class));
                                }
                            });
                            builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                        break;
                    case 3: // misc reminder
                        // Misc reminders have no edit screen reachable from this list, so the tap
                        // has no effect.
                        break;
                    case 4: // email reminder
                        if (myApp.isPro()) {
                            Intent editEmailReminder = new Intent(getActivity(), com.ixlavan.callreminder.EditEmailReminder.class);
                            editEmailReminder.putExtra("row_id", rowId);
                            startActivity(editEmailReminder);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.premium_feature));
                            builder.setMessage(getString(R.string.free_version_edit_reminder));
                            builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(getActivity(), PremiumTour.class));
                                }
                            });
                            builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                        break;
                    case 5: // call note
                        if (myApp.isPro()) {
                            Intent editCallNote = new Intent(getActivity(), com.ixlavan.callreminder.EditCallNote.class);
                            editCallNote.putExtra("row_id", rowId);
                            startActivity(editCallNote);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.premium_feature));
                            builder.setMessage(getString(R.string.free_version_edit_reminder));
                            builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(getActivity(), PremiumTour.class));
                                }
                            });
                            builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                        break;
                }
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs after onViewCreated, so the adapter that onLoadFinished fills already exists when the
     * loader is started here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both filter fields must be set before initLoader, because initLoader calls
        // onCreateLoader at once when no loader with this id exists yet.
        contactId = getActivity().getIntent().getStringExtra("contact_id");
        phoneNumber = getActivity().getIntent().getStringExtra("contact_number");
        // On recreation, restores the row that is waiting for the contacts editor's result, so
        // onActivityResult can still link it.
        if (savedInstanceState != null) {
            addToContactsRowId = savedInstanceState.getString("add_to_contacts_row_id");
        }

        // After a configuration change, initLoader reuses the existing loader with this id. The
        // query is not rerun and the cached cursor is delivered to onLoadFinished again.
        getLoaderManager().initLoader(CONTACT_DETAILS_LOADER, null, this);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called by the loader manager for CONTACT_DETAILS_LOADER. It ignores both arguments and
     * builds the query from the contactId and phoneNumber fields.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The adapter and the click handlers look up every column by name. Any column they read
        // must stay in this projection, or getColumnIndex returns -1 for it.
        String[] projection = {
                "ringtone",
                "_id",
                "contact_id",
                "contact_name",
                "contact_number",
                "reminder_time",
                "rrule",
                "created_at",
                "photo_uri",
                "note",
                "repeat_text",
                "active",
                "reminder_type",
                "count",
                "show_on_call_screen",
                "is_snoozed",
                "snooze_time",
                "sort_time",
                "auto_generated_reminder",
                "file_path"
        };

        String selection;
        String[] selectionArgs;

        // Contact mode takes precedence. An id of "42" gives the args ["1", "42", "6", "7"], which
        // match active rows of contact 42 whose type is neither 6 nor 7.
        if (contactId != null && !contactId.isEmpty() ) {
            // reminder types 6 and 7 are left out of the contact's list
            selection = "active=? AND contact_id=? AND reminder_type!=? AND reminder_type!=?";
            selectionArgs = new String[] {
                    String.valueOf(1),
                    contactId,
                    String.valueOf(6),
                    String.valueOf(7)
            };
        } else {
            // Number mode matches active rows by exact contact_number text and applies no type
            // filter. For a phoneNumber of "12345" the args are ["1", "12345"].
            selection = "active=? AND contact_number=?";
            selectionArgs = new String[] {
                    String.valueOf(1),
                    phoneNumber
            };
        }

        // Sorting by reminder_type and then reminder_time groups rows by kind, type 1 before type
        // 2 and so on, with each group in time order.
        return new CursorLoader(getActivity(),
                DBProvider.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "reminder_type, reminder_time");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the CursorLoader owns and closes the
        // cursors it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending add-to-contacts row so it survives recreation while the contacts
        // editor is open. null is stored when nothing is pending.
        outState.putString("add_to_contacts_row_id", addToContactsRowId);
    }

    @Override
    public void onStop() {
        // Only a dialog that is still showing is dismissed; one that is already dismissed or was
        // never created is left alone.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Binds the loaded rows to one of five layouts chosen by reminder_type. newView inflates the
     * layout, fills a ViewHolder and attaches click listeners that look up their row at click
     * time. bindView fills the holder's views from the current row on every bind, including binds
     * into recycled views.
     */
    public class TasksAdapter extends CursorAdapter {

        public TasksAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public int getItemViewType(int position) {
            // Moves the shared cursor to position. When called from newView, the cursor already
            // sits on that row, so this leaves bindView's row unchanged.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            // Returns reminder_type itself as the view type. ListView needs every type to lie
            // between 0 and getViewTypeCount() - 1, so types 1 to 5 fit within a count of 6.
            return cursor.getInt(cursor.getColumnIndex("reminder_type"));
        }

        @Override
        public int getViewTypeCount() {
            // Six slots cover type values 0 through 5. ListView recycles a view only into rows of
            // the same type, which lets bindView assume that the holder fields for the row's type
            // were filled.
            return 6;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Plain delegation. CursorAdapter moves the cursor to position, calls newView when
            // convertView is null, and then calls bindView.
            return super.getView(position, convertView, parent);
        }

        /**
         * Called only when no recyclable view of this row's type exists. It builds the layout, the
         * holder and the click listeners once per view and leaves all row data to bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // The cursor passed in is already on the row being created, so its position yields
            // that row's type.
            int type = getItemViewType(cursor.getPosition());
            View v = null;
            // One holder is made per inflated view. Fields for widgets that the chosen layout
            // lacks stay null, and bindView touches only the fields its type filled.
            ViewHolder holder = new ViewHolder();

            switch (type) {
                case 1: // call reminder

                    // Inflated with parent but not attached, so the layout params come from the
                    // list while the view itself is returned unattached.
                    v = inflater.inflate(R.layout.call_reminder_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                    holder.contactPic = (RoundImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    // The photo click either offers to create a contact, when the row has no
                    // photo_uri, or opens the quick-contact card anchored on the picture. Here
                    // photo_uri serves as a contact URI, and onActivityResult stores the new
                    // contact's lookup URI in it.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getPositionForView accepts any view inside a list item, so passing
                            // the picture's parent finds the row this recycled view currently
                            // shows.
                            final int position = mListView.getPositionForView((View) v.getParent());
                            final Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(position);

                            String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            final String addNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                            final String addName = cursor.getString(cursor.getColumnIndex("contact_name"));
                            final String addRowId = cursor.getString(cursor.getColumnIndex("_id"));

                            // Null and empty are treated alike, matching bindView, which shows the
                            // add-contact placeholder in both cases.
                            if (photoUri == null || photoUri.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setMessage(getString(R.string.add_to_contacts));
                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_INSERT with the raw-contact type opens the
                                        // contacts editor with the row's number and name already
                                        // filled in.
                                        Intent intent = new Intent(Intent.ACTION_INSERT);
                                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, addNumber);
                                        intent.putExtra(ContactsContract.Intents.Insert.NAME, addName);

                                        // The contacts app reads this extra to return to the
                                        // caller once the contact is saved, so onActivityResult
                                        // receives the result.
                                        intent.putExtra("finishActivityOnSaveCompleted", true);

                                        // Set before launching so the row is known when the result
                                        // arrives. It is also saved in onSaveInstanceState.
                                        addToContactsRowId = addRowId;
                                        startActivityForResult(intent, ADD_TO_CONTACTS);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                // QuickContact needs an anchor view; using the tapped picture
                                // places the small card beside it.
                                Uri photoUriObj = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                ContactsContract.QuickContact.showQuickContact(getActivity(), v, photoUriObj, ContactsContract.QuickContact.MODE_SMALL, null);
                            }

                        }
                    });

                    // Tapping the note opens an editor dialog preloaded with the stored note. Save
                    // writes the field text back to the row by _id, Share offers the note to other
                    // apps, and Cancel discards the edit. Call reminders get this dialog without a
                    // pro check, unlike the SMS, email and call-note rows.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = mListView.getPositionForView((View) v.getParent());
                            final Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(position);
                            final String note = cursor.getString(cursor.getColumnIndex("note"));
                            final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                            // Inflated with a null root because the dialog, not the list, becomes
                            // the view's parent through setView.
                            View input = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);
                            final EditText inputText = (EditText) input.findViewById(R.id.noteEditText);
                            inputText.setText(cursor.getString(cursor.getColumnIndex("note")));
                            // Puts the caret after the last character so typing appends to the
                            // note; for a 12-character note the selection is 12.
                            inputText.setSelection(inputText.getText().length());

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setCancelable(true);
                            builder.setView(input);

                            builder.setTitle(getString(R.string.edit_note));
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {

                                }
                            });
                            // Only the note column of the one row with this _id changes. The
                            // update goes through the content resolver rather than through the
                            // adapter's cursor.
                            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ContentValues values = new ContentValues();
                                    values.put("note", inputText.getText().toString());
                                    String selection = "_id=?";
                                    getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, new String[]{rowId});
                                }
                            });
                            // Shares the note value read when the dialog opened, so unsaved edits
                            // in the field are not included.
                            builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The button click also dismisses this dialog. Posting the
                                    // sheet 100 ms later on the main thread lets that dismissal
                                    // run before the bottom sheet appears.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // limit takes an integer resource id, so
                                            // R.integer.no_limit is set here after the row limit
                                            // chosen inside getShareActions.
                                            getShareActions(note)
                                                    .title(getString(R.string.share_note_text))
                                                    .limit(R.integer.no_limit)
                                                    .build()
                                                    .show();
                                        }
                                    }, 100);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            // show() creates and displays the dialog in one call and returns it,
                            // giving the focus listener a window to adjust.
                            final Dialog editor = builder.show();

                            // When the field gains focus, the dialog window is asked to show the
                            // soft keyboard. Setting this listener before requestFocus makes the
                            // first focus trigger it.
                            inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {
                                    if (b) {
                                        editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    }
                                }
                            });

                            inputText.requestFocus();

                        }
                    });

                    break;
                case 2: // sms reminder
                    v = inflater.inflate(R.layout.sms_reminder_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                    holder.contactPic = (RoundImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    // Same add-to-contacts and quick-contact handling as the call reminder layout.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = mListView.getPositionForView((View) v.getParent());
                            final Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(position);

                            String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            final String addNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                            final String addName = cursor.getString(cursor.getColumnIndex("contact_name"));
                            final String addRowId = cursor.getString(cursor.getColumnIndex("_id"));

                            if (photoUri == null || photoUri.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setMessage(getString(R.string.add_to_contacts));
                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_INSERT);
                                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, addNumber);
                                        intent.putExtra(ContactsContract.Intents.Insert.NAME, addName);

                                        intent.putExtra("finishActivityOnSaveCompleted", true);

                                        addToContactsRowId = addRowId;
                                        startActivityForResult(intent, ADD_TO_CONTACTS);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                Uri photoUriObj = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                ContactsContract.QuickContact.showQuickContact(getActivity(), v, photoUriObj, ContactsContract.QuickContact.MODE_SMALL, null);
                            }

                        }
                    });

                    // Note editing on SMS rows works as it does on call reminders, but only for
                    // pro users.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Free users get no dialog and no message; the tap simply has no
                            // effect.
                            if (myApp.isPro()) {
                                final int position = mListView.getPositionForView((View) v.getParent());
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                View input = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);
                                final EditText inputText = (EditText) input.findViewById(R.id.noteEditText);
                                inputText.setText(cursor.getString(cursor.getColumnIndex("note")));
                                inputText.setSelection(inputText.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(input);

                                builder.setTitle(getString(R.string.edit_note));
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {

                                    }
                                });
                                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContentValues values = new ContentValues();
                                        values.put("note", inputText.getText().toString());
                                        String selection = "_id=?";
                                        getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, new String[]{rowId});
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getShareActions(note)
                                                        .title(getString(R.string.share_note_text))
                                                        .limit(R.integer.no_limit)
                                                        .build()
                                                        .show();
                                            }
                                        }, 100);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                final Dialog editor = builder.show();

                                inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        }
                                    }
                                });

                                inputText.requestFocus();
                            }

                        }
                    });

                    break;
                case 3: // misc reminder
                    // Misc rows have no contact picture, name or number, and no click listeners.
                    // They show a note, times, repeat text and an optional attached image.
                    v = inflater.inflate(R.layout.misc_reminder_list_item, parent, false);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);
                    holder.photo = (ImageView) v.findViewById(R.id.photo);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);

                    break;
                case 4: // email reminder
                    v = inflater.inflate(R.layout.email_reminder_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                    holder.contactPic = (RoundImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    // Same photo behaviour as the call reminder layout.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = mListView.getPositionForView((View) v.getParent());
                            final Cursor cursor = adapter.getCursor();
                            cursor.moveToPosition(position);

                            String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            final String addNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                            final String addName = cursor.getString(cursor.getColumnIndex("contact_name"));
                            final String addRowId = cursor.getString(cursor.getColumnIndex("_id"));

                            if (photoUri == null || photoUri.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setMessage(getString(R.string.add_to_contacts));
                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_INSERT);
                                        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, addNumber);
                                        intent.putExtra(ContactsContract.Intents.Insert.NAME, addName);

                                        intent.putExtra("finishActivityOnSaveCompleted", true);

                                        addToContactsRowId = addRowId;
                                        startActivityForResult(intent, ADD_TO_CONTACTS);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                Uri photoUriObj = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                ContactsContract.QuickContact.showQuickContact(getActivity(), v, photoUriObj, ContactsContract.QuickContact.MODE_SMALL, null);
                            }

                        }
                    });

                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Note editing on email rows requires pro, as it does for SMS and
                            // call-note rows.
                            if (myApp.isPro()) {
                                final int position = mListView.getPositionForView((View) v.getParent());
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                View input = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);
                                final EditText inputText = (EditText) input.findViewById(R.id.noteEditText);
                                inputText.setText(cursor.getString(cursor.getColumnIndex("note")));
                                inputText.setSelection(inputText.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(input);

                                builder.setTitle(getString(R.string.edit_note));
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {

                                    }
                                });
                                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContentValues values = new ContentValues();
                                        values.put("note", inputText.getText().toString());
                                        String selection = "_id=?";
                                        getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, new String[]{rowId});
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getShareActions(note)
                                                        .title(getString(R.string.share_note_text))
                                                        .limit(R.integer.no_limit)
                                                        .build()
                                                        .show();
                                            }
                                        }, 100);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                final Dialog editor = builder.show();

                                inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        }
                                    }
                                });

                                inputText.requestFocus();
                            }

                        }
                    });

                    break;

                case 5: // call note
                        // Call notes show a created time and a show-on-call-screen checkbox
                        // instead of reminder, repeat and snooze views. That is why bindView skips
                        // the repeat block for type 5.
                        v = inflater.inflate(R.layout.call_note_list_item, parent, false);
                        holder.contactName = (TextView) v.findViewById(R.id.name);
                        holder.contactPic = (RoundImageView) v.findViewById(R.id.pic);
                        holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                        holder.note = (TextView) v.findViewById(R.id.note);
                        holder.createdTime = (TextView) v.findViewById(R.id.createdTime);
                        holder.showOnCallScreen = (CheckBox) v.findViewById(R.id.showOnCallScreen);
                        holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);
                        holder.cardView = (CardView) v.findViewById(R.id.card_view);

                        // Same photo handling as the other contact rows; the quick-contact branch
                        // also writes the URI to the debug log.
                        holder.contactPic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int position = mListView.getPositionForView((View) v.getParent());
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                final String addNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                                final String addName = cursor.getString(cursor.getColumnIndex("contact_name"));
                                final String addRowId = cursor.getString(cursor.getColumnIndex("_id"));

                                if (photoUri == null || photoUri.isEmpty()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_INSERT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, addNumber);
                                            intent.putExtra(ContactsContract.Intents.Insert.NAME, addName);

                                            intent.putExtra("finishActivityOnSaveCompleted", true);

                                            addToContactsRowId = addRowId;
                                            startActivityForResult(intent, ADD_TO_CONTACTS);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });

                                    alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    Uri photoUriObj = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), v, photoUriObj, ContactsContract.QuickContact.MODE_SMALL, null);

                                    Log.d("helllllo", "Uri " + photoUriObj.toString());
                                }

                            }
                        });

                        // Note editing for call notes is gated on pro like the SMS and email rows.
                        // The position is found first but used only inside the pro branch.
                        holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int position = mListView.getPositionForView((View) v.getParent());


                                if (myApp.isPro()) {
                                    final Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);
                                    final String note = cursor.getString(cursor.getColumnIndex("note"));
                                    final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                    View input = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);
                                    final EditText inputText = (EditText) input.findViewById(R.id.noteEditText);
                                    inputText.setText(cursor.getString(cursor.getColumnIndex("note")));
                                    inputText.setSelection(inputText.getText().length());

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(input);

                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {

                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ContentValues values = new ContentValues();
                                            values.put("note", inputText.getText().toString());
                                            String selection = "_id=?";
                                            getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, new String[]{rowId});
                                        }
                                    });
                                    builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getShareActions(note)
                                                            .title(getString(R.string.share_note_text))
                                                            .limit(R.integer.no_limit)
                                                            .build()
                                                            .show();
                                                }
                                            }, 100);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });

                                    final Dialog editor = builder.show();

                                    inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean b) {
                                            if (b) {
                                                editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                            }
                                        }
                                    });

                                    inputText.requestFocus();
                                }

                            }
                        });

                        // Each checkbox click writes the new checked state straight to the row.
                        // bindView later sets the box from the stored value.
                        holder.showOnCallScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Cursor cursor = adapter.getCursor();
                                // The checkbox's parent is inside the list item, so this finds the
                                // row currently shown by this recycled view.
                                int position = mListView.getPositionForView((View) v.getParent());
                                cursor.moveToPosition(position);

                                ContentValues values = new ContentValues();
                                // Stores the boolean from the box's state after the click.
                                // bindView treats a stored value of 1 as checked and anything else
                                // as unchecked.
                                values.put("show_on_call_screen", ((CheckBox) v).isChecked());
                                String selection = "_id=?";
                                // _id is read as an int and turned back into text for the
                                // selection; an _id of 17 gives the argument "17".
                                String[] arg = new String[] {
                                        String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))
                                };

                                getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, arg);
                            }
                        });

                        break;

            }
            // The tag carries the holder to bindView, which casts it back without calling
            // findViewById again.
            v.setTag(holder);
            return v;
        }

        /**
         * Runs for every row shown, on new and recycled views alike, so it must set every visible
         * property that depends on the row.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Holder fields are non-null only for the widgets newView found for this row's type,
            // and same-type recycling keeps that match.
            ViewHolder holder = (ViewHolder) view.getTag();

            // Column indexes are looked up on every bind, and each name must appear in the
            // loader's projection.
            int reminderTypeCol = cursor.getColumnIndex("reminder_type");
            int contactNameCol = cursor.getColumnIndex("contact_name");
            int photoUriCol = cursor.getColumnIndex("photo_uri");
            int noteCol = cursor.getColumnIndex("note");
            int reminderTimeCol = cursor.getColumnIndex("reminder_time");
            int repeatTextCol = cursor.getColumnIndex("repeat_text");
            int showOnCallScreenCol = cursor.getColumnIndex("show_on_call_screen");
            int snoozeTimeCol = cursor.getColumnIndex("snooze_time");
            int contactNumberCol = cursor.getColumnIndex("contact_number");
            int autoGeneratedReminderCol = cursor.getColumnIndex("auto_generated_reminder");
            int isSnoozedCol = cursor.getColumnIndex("is_snoozed");
            int filePathCol = cursor.getColumnIndex("file_path");
            int createdTimeCol = cursor.getColumnIndex("created_at");

            String photoUri = cursor.getString(photoUriCol);
            long snoozeTime = cursor.getLong(snoozeTimeCol);
            String note = cursor.getString(noteCol);
            String contactName = cursor.getString(contactNameCol);
            String repeatText = cursor.getString(repeatTextCol);
            String contactNumber = cursor.getString(contactNumberCol);
            // Only a stored 1 counts as snoozed; 0 or any other value shows the row as not
            // snoozed.
            boolean isSnoozed = (cursor.getInt(isSnoozedCol) == 1);
            String filePath = cursor.getString(filePathCol);

            int reminderType = cursor.getInt(reminderTypeCol);

            // call notes have no repeat or reminder time views
            if (reminderType != 5) {
                // Compared, ignoring case, against the localized no-repeat text. A non-repeating
                // snoozed row hides both the repeat text and the reminder time, leaving only the
                // snooze time. A repeating snoozed row keeps both visible and labels the reminder
                // time as the next one. Both visibilities are set on each path, so a recycled view
                // never keeps the previous row's state.
                if (repeatText.equalsIgnoreCase(getString(R.string.no_repeat))) {
                    holder.repeatText.setVisibility(View.GONE);
                    if (isSnoozed) {
                        holder.reminderTime.setVisibility(View.GONE);
                    } else {
                        holder.reminderTime.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.repeatText.setVisibility(View.VISIBLE);
                    holder.repeatText.setText(repeatText);
                    holder.reminderTime.setVisibility(View.VISIBLE);
                }
            }

            switch (reminderType) {
                case 1: // call reminder

                    boolean autoGeneratedReminder = (cursor.getInt(autoGeneratedReminderCol) == 1);

                    // The background is reset on every bind, so a recycled card always shows the
                    // standard card colour.
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                    if (autoGeneratedReminder) {
                        holder.reminderTypeIndicator.setImageResource(R.drawable.round_auto_generated);
                    } else {
                        holder.reminderTypeIndicator.setImageResource(R.drawable.round_call_reminder);
                    }

                    // An empty photo shows the add-contact placeholder, in line with the photo
                    // click, which then offers to create a contact. Otherwise Picasso loads the
                    // URI and shows the no-photo image until the picture arrives.
                    if (photoUri == null || photoUri.isEmpty()) {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    } else {
                        Picasso.with(getActivity())
                                .load(Uri.parse(photoUri))
                                .placeholder(R.drawable.placeholder_no_contact_photo)
                                .into(holder.contactPic);
                    }

                    holder.contactName.setText(contactName);
                    // The number view is always hidden for this type.
                    holder.phoneNumber.setVisibility(View.GONE);

                    // Hides the note area for null or empty notes. Because that area is also the
                    // tap target for editing, a row without a note cannot open the editor from the
                    // list.
                    if (note == null || note.isEmpty()) {
                        holder.noteContainer.setVisibility(View.GONE);
                    } else {
                        holder.note.setText(note);
                        holder.noteContainer.setVisibility(View.VISIBLE);
                    }

                    // A snoozed row shows when the snooze fires and prefixes the scheduled time
                    // with the next label and two spaces. Otherwise only the scheduled time shows.
                    // FORMAT_ABBREV_ALL shortens month and weekday names.
                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    break;
                case 2: // sms reminder

                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                    if (photoUri == null || photoUri.isEmpty()) {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    } else {
                        Picasso.with(getActivity())
                                .load(Uri.parse(photoUri))
                                .placeholder(R.drawable.placeholder_no_contact_photo)
                                .into(holder.contactPic);
                    }

                    holder.contactName.setText(contactName);
                    holder.phoneNumber.setVisibility(View.GONE);

                    if (note == null || note.isEmpty()) {
                        holder.noteContainer.setVisibility(View.GONE);
                    } else {
                        holder.note.setText(note);
                        holder.noteContainer.setVisibility(View.VISIBLE);
                    }

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    break;
                case 3: // misc reminder

                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                    // The note is set even when it is null or empty, and the note area is never
                    // hidden for misc rows.
                    holder.note.setText(note);

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    // file_path is a local file path that Picasso loads through a file URI. Rows
                    // without one hide the image, so a recycled view does not show another row's
                    // picture.
                    if (filePath == null || filePath.isEmpty()) {
                        holder.photo.setVisibility(View.GONE);
                    } else {
                        Picasso.with(getActivity()).load(Uri.fromFile(new File(filePath))).into(holder.photo);
                        holder.photo.setVisibility(View.VISIBLE);
                    }

                    break;
                case 4: // email reminder

                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                    if (photoUri == null || photoUri.isEmpty()) {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    } else {
                        Picasso.with(getActivity())
                                .load(Uri.parse(photoUri))
                                .placeholder(R.drawable.placeholder_no_contact_photo)
                                .into(holder.contactPic);
                    }

                    holder.contactName.setText(contactName);
                    holder.phoneNumber.setVisibility(View.GONE);

                    if (note == null || note.isEmpty()) {
                        holder.noteContainer.setVisibility(View.GONE);
                    } else {
                        holder.note.setText(note);
                        holder.noteContainer.setVisibility(View.VISIBLE);
                    }

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    break;
                case 5: // call note
                    // Call notes skip the snooze and repeat handling and show their creation time
                    // instead.
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                    if (photoUri == null || photoUri.isEmpty()) {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    } else {
                        Picasso.with(getActivity())
                                .load(Uri.parse(photoUri))
                                .placeholder(R.drawable.placeholder_no_contact_photo)
                                .into(holder.contactPic);
                    }

                    holder.contactName.setText(contactName);

                    if (note == null || note.isEmpty()) {
                        holder.noteContainer.setVisibility(View.GONE);
                    } else {
                        holder.note.setText(note);
                        holder.noteContainer.setVisibility(View.VISIBLE);
                    }
                    // created_at is formatted with date and time but without abbreviations, unlike
                    // the reminder times.
                    holder.createdTime.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(createdTimeCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

                    // Both branches set the box explicitly, so a recycled checkbox never keeps the
                    // previous row's state; only 1 means checked.
                    if (cursor.getInt(showOnCallScreenCol) == 1) {
                        holder.showOnCallScreen.setChecked(true);
                    } else {
                        holder.showOnCallScreen.setChecked(false);
                    }
                    break;

            }
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Plain delegation to CursorAdapter, which returns the previous cursor without closing
            // it.
            return super.swapCursor(c);
        }

        /**
         * Caches the widgets found in newView. Fields shared by the contact rows (types 1, 2 and
         * 4) are filled for those types, photo only for misc rows, and createdTime and
         * showOnCallScreen only for call notes.
         */
        public class ViewHolder {
            RoundImageView contactPic;
            TextView contactName;
            TextView phoneNumber;
            TextView repeatText;

            LinearLayout noteContainer;
            TextView note;
            LinearLayout snoozeContainer;
            TextView snoozeTime;
            TextView reminderTime;

            // misc reminders
            ImageView photo;

            // call notes
            TextView createdTime;
            CheckBox showOnCallScreen;

            ImageView reminderTypeIndicator;
            CardView cardView;
        }

    }

    /**
     * Handles the contacts editor result started by a photo click. Any result other than
     * RESULT_OK, such as the user backing out, leaves the row and the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ADD_TO_CONTACTS:

                    // The last path segment of the returned URI is taken as the new contact's id.
                    // Long.valueOf below needs it to be numeric and throws NumberFormatException
                    // otherwise.
                    String newContactId = data.getData().getLastPathSegment();

                    // A null segment skips linking and the activity result, but the loader is
                    // still restarted below.
                    if (newContactId != null) {
                        // The helper builds a lookup URI from the id. That URI is used both to
                        // read the display name and as the row's new photo_uri.
                        Uri lookupUri = Utils.getLookUpUri(Long.valueOf(newContactId));
                        String contactName = Utils.getContactName(getActivity(), lookupUri.toString());

                        // Queries the phone data rows that belong to the new contact.
                        Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + newContactId, null, null);
                        // The tapped row is linked only when the new contact has a phone number.
                        if (phoneCursor.moveToFirst()) {
                            String selection = "_id=?";
                            // The row recorded when the editor was launched; the update changes
                            // only that row's contact fields.
                            String[] selectionArgs = new String[] {addToContactsRowId};

                            ContentValues values = new ContentValues();
                            values.put("contact_id", newContactId);
                            values.put("contact_name", contactName);
                            // photo_uri receives the lookup URI, which bindView loads as the
                            // picture and the photo click opens as the quick-contact target.
                            values.put("photo_uri", lookupUri.toString());

                            getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, selection, selectionArgs);
                        }

                        // The cursor is closed whether or not it held a phone row.
                        if(phoneCursor != null) {
                            phoneCursor.close();
                        }

                        // Sets the hosting activity's result to an intent carrying the new contact
                        // id, so whatever started that activity can pick up the new contact when
                        // it finishes.
                        Intent afterCallWindow = new Intent(getActivity(), AfterCallWindow.class);
                        afterCallWindow.putExtra("contact_id", newContactId);
                        getActivity().setResult(Activity.RESULT_OK, afterCallWindow);
                    }

                    // Restarting reruns onCreateLoader with the unchanged contactId and
                    // phoneNumber fields, so the list re-reads the updated rows.
                    getLoaderManager().restartLoader(CONTACT_DETAILS_LOADER, null, this);

                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a grid bottom sheet listing every activity that can receive a plain-text send
     * containing the note. Each sheet item's id is its index in the resolved list. The listener
     * uses that index to launch the chosen app directly rather than going through the system
     * chooser.
     */
    private BottomSheet.Builder getShareActions(String note) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, note);

        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).grid();
        final PackageManager pm = getActivity().getPackageManager();
        // Passing 0 as flags applies no extra filtering. The list order fixes the item ids: the
        // third app gets id 2.
        final List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // which is the item id given to sheet, that is, the list index; picking id 2
                // launches the activity at list.get(2).
                ActivityInfo activity = list.get(which).activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                        activity.name);
                // Cloning keeps the shared sendIntent unchanged, so each pick builds its own
                // explicit intent.
                Intent newIntent = (Intent) sendIntent.clone();
                // NEW_TASK with RESET_TASK_IF_NEEDED opens the target app in its own task.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                getActivity().startActivity(newIntent);
            }
        });
        // Default row limit for the grid; the note share callers set R.integer.no_limit on the
        // returned builder before building it.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;
    }
}
