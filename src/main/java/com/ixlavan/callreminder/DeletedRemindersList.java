/*
 * Shows reminder rows whose active column is 2, read from DBProvider through a CursorLoader and
 * sorted newest date_deleted first, in a ListView fed by the inner TasksAdapter, which builds one
 * of five layouts according to reminder_type. A search bar restarts the same loader with LIKE
 * filters over name, note and a phone number stripped of punctuation, and bindView highlights the
 * matches while inSearchMode is true. A multi-choice contextual action bar records checked rows in
 * activatedPositions, and its delete action removes, for each row, its photo folder, alarm,
 * notification and database row. Tapping a row's picture opens the contact, or starts the contacts
 * editor and later writes the new contact into the row kept in addContactRowId. Search mode,
 * search text and keyboard type are saved across recreation, and a broadcast receiver registered
 * in onResume and unregistered in onStop can close search.
 */
package com.ixlavan.callreminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own loader callback, so every initLoader or restartLoader call with
 * DELETED_LOADER comes back to onCreateLoader here, and the query is rebuilt from whatever
 * inSearchMode and searchString hold at that moment.
 */
public class DeletedRemindersList extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate, registered in onResume and unregistered in onStop, so it must exist
     * before the first onResume, which passes it to registerReceiver.
     */
    private CancelSearchReceiver cancelSearchReceiver;
    /**
     * Holds the search text lowercased with the default locale by the text watcher; onCreateLoader
     * wraps it for LIKE, bindView passes it to highlight, and showSearch(false) resets it to empty
     * so that the next query is the non-search one.
     */
    private String searchString = "";
    // The different sort orders.
    private final int SORT_BY_NAME = 0;
    /**
     * The sort constants are compared with the value stored under the reminder_sort_order
     * preference in getSortOrder, and SORT_BY_TIME_ASC is also the default passed when that
     * preference is absent.
     */
    private final int SORT_BY_TIME_ASC = 1;
    private final int SORT_BY_TIME_DESC = 2;
    private final int SORT_BY_TYPE = 3;
    /**
     * Every initLoader and restartLoader call in this class uses this one id; if one call used a
     * different id, it would create a second loader whose results still go through the same
     * onLoadFinished and replace the list.
     */
    private final int DELETED_LOADER = 104;
    /**
     * Request code sent with the contacts-editor intent; onActivityResult acts only when an OK
     * result comes back with this code.
     */
    private final int ADD_TO_CONTACTS = 123;
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode. While it is true, bindView
     * tints selected cards and contact-picture taps do nothing, so a tap while selecting does not
     * open the contacts app.
     */
    boolean inActionMode = false;
    // Broadcasts that cancel search mode
    private IntentFilter filter = new IntentFilter("com.ixlavan.callreminder.pro.cancel.search");
    /**
     * The main toolbar, installed as the support action bar in onCreate; showSearch hides and
     * shows the action bar in its place.
     */
    private Toolbar toolbar;
    private ListView mListView;
    private TasksAdapter adapter;
    private LinearLayout emptyView;
    // Searching
    boolean inSearchMode = false;
    /**
     * Second toolbar that holds the search field; showSearch swaps its visibility with the action
     * bar, and onResume tints it with the theme color.
     */
    private Toolbar searchBar;
    /**
     * Kept so that onResume can finish a contextual mode left open, for example after returning
     * from an editor. It is set in onCreateActionMode and set back to null in onDestroyActionMode.
     */
    private ActionMode actionMode;
    private EditText searchEditText;
    private ImageView cancelSearch;
    /**
     * Button with two roles: it switches between text and number keyboards while the search box is
     * empty, and it clears the text when there is some; its icon is changed to match in
     * restoreKeyboard, toggleKeyboard and the text watcher.
     */
    private ImageView searchKeyboard;
    // get locale
    private Locale locale;
    /**
     * A single-state color list built in onCreate from the primary color; highlight passes it to a
     * TextAppearanceSpan to color matched text.
     */
    private ColorStateList highlightColor;
    // CAB
    private ArrayList<Integer> activatedPositions = new ArrayList<>();
    // Keyboard
    private int keyboardType = InputType.TYPE_CLASS_TEXT;
    /**
     * When true, bindView loads contact photos with MemoryPolicy.NO_CACHE so a photo changed in
     * the contacts app is fetched again rather than taken from Picasso's memory cache;
     * onActivityResult sets it and bindView clears it when it binds the cursor's last row.
     */
    boolean skipCache = false;
    /**
     * Holds only the premium prompt built by the item-click listener, so that onStop can dismiss
     * it if it is still showing when the activity stops.
     */
    private AlertDialog alertDialog;
    /**
     * _id of the row whose photo opened the contacts app; onActivityResult links that row.
     */
    private String addContactRowId;

    /**
     * Builds the query each time DELETED_LOADER is created or restarted. Outside search it asks
     * only for rows whose active value is 2. In search, each of the three OR branches repeats
     * active=?, because SQL binds AND tighter than OR and a single leading active=? would filter
     * only the first branch.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Every column that the click handlers and bindView read must be listed here; if one is
        // removed, getColumnIndex returns -1 for it and the get calls that use that index fail.
        String[] projection = {"ringtone", "_id", "contact_id",
                "contact_name", "contact_number", "reminder_time",
                "rrule", "created_at",
                "photo_uri", "note", "repeat_text", "active",
                "reminder_type", "count",
                "show_on_call_screen", "snooze_time", "file_path",
                "auto_generated_reminder", "date_deleted"};

        String selection;
        String[] whereArgs;

        if (!inSearchMode) {
            selection = "active=?";
            whereArgs = new String[]{String.valueOf(2)};
        } else {
            // Each branch pairs the active check with one LIKE. The number branch removes
            // parentheses, spaces and hyphens from the stored value first, so a stored (555) 123-4
            // becomes 5551234 and matches a search for 51234; the search text itself is not
            // stripped.
            selection = "active=? AND contact_name LIKE ?" +
                    " OR active=? AND note LIKE ?" +
                    " OR active=? AND replace(replace(replace(replace(contact_number,'(', ''), ')', ''), ' ', ''),'-', '')"
                    + " LIKE ?";
            // The percent signs turn the pattern into a substring match: typing ann gives %ann%,
            // which matches a name containing Joanna. The text was already lowercased in
            // onTextChanged.
            String likeArg = "%" + searchString + "%";
            // The arguments fill the placeholders in order, as three pairs of active value and
            // pattern for name, note and number, six values in all; adding a branch above needs
            // two more values here in the same order.
            whereArgs = new String[]{String.valueOf(2), likeArg, String.valueOf(2), likeArg, String.valueOf(2), likeArg};
        }

        // Newest deletions come first; this list does not read the sort preference that
        // getSortOrder maps.
        return new CursorLoader(this, DBProvider.CONTENT_URI,
                projection, selection, whereArgs,
                "date_deleted DESC");
    }

    /**
     * Hands the new cursor to the adapter, whose list then rebinds its rows, and switches the
     * empty view based on the row count.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        // The same check runs for search results, so a search with no matches also shows emptyView
        // rather than a blank list.
        if (data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference so it stops reading a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }

    /**
     * The order of steps matters: the views and the adapter must exist before initLoader, and the
     * search views must be found before the restored state reaches restoreKeyboard and showSearch,
     * which use searchKeyboard, searchBar and searchEditText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides the opening animation so the screen slides up; finishFancy plays the matching
        // slide down when it closes.
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
        setContentView(R.layout.activity_deleted_reminders_list);

        // Use a custom Toolbar which will be used as the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show back arrow button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Subtitle text comes from the past_30_days resource; nothing in this class filters rows
        // by date.
        getSupportActionBar().setSubtitle(getString(R.string.past_30_days));

        // Instantiating an adapter to store each items
        adapter = new TasksAdapter(this, null);

        // Highlight search term in search results
        int[] colors = {getResources().getColor(R.color.PrimaryColor)};
        // An empty state array matches every view state, so the highlight color applies whatever
        // state the text is in.
        int[][] states = new int[][]{new int[]{}};
        highlightColor = new ColorStateList(states, colors);
        // locale
        locale = Locale.getDefault();

        //Search mode
        searchBar = (Toolbar) findViewById(R.id.search_tool_bar);
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        cancelSearch = (ImageView) findViewById(R.id.cancelSearch);
        searchKeyboard = (ImageView) findViewById(R.id.keyboard);

        // Get a reference to ListView, and attach this adapter to it.
        mListView = (ListView) findViewById(android.R.id.list);
        emptyView = (LinearLayout) findViewById(R.id.emptyView);
        mListView.setAdapter(adapter);

        // init search
        getSupportLoaderManager().initLoader(DELETED_LOADER, null, this);

        // Only keys that are present are read, so a bundle without them keeps the field defaults:
        // not searching, empty text, text keyboard.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("inSearchMode"))
                inSearchMode = savedInstanceState.getBoolean("inSearchMode");
            if (savedInstanceState.containsKey("searchString"))
                searchString = savedInstanceState.getString("searchString");
            if (savedInstanceState.containsKey("keyboardType")) {
                keyboardType = savedInstanceState.getInt("keyboardType");
                // Applies the restored keyboard type to the edit text and sets the icon to match
                // before search is reopened.
                restoreKeyboard();
            }
            // showSearch(true) puts searchString back into the edit text. The text watcher is
            // attached only further down, so this restore does not restart the loader by itself;
            // onResume does that.
            if (inSearchMode) {
                showSearch(true);
                if (searchString.length() > 0) {
                    // Shows the clear icon when restored text exists, as the text watcher does for
                    // typed text, and moves the caret to the end of that text.
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }
        }

        // Only created here; registration is done in onResume so that it matches the unregister in
        // onStop.
        cancelSearchReceiver = new CancelSearchReceiver();

        // Each keystroke restarts the loader, so the list follows every change to the search text
        // without waiting for a submit.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercase search string for search by 'ignore case'
                searchString = s.toString().toLowerCase(locale);
                // Restart search group loader
                getSupportLoaderManager().restartLoader(DELETED_LOADER, null, DeletedRemindersList.this);
                // show close button when there is text in the search box
                if (searchString.isEmpty()) {
                    // With the box empty again, the button goes back to its keyboard-switch role
                    // and its icon shows the layout the user can switch to.
                    restoreKeyboard();
                } else {
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchKeyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Switch keyboard layout, or clear the search text if there is any
                toggleKeyboard();
            }
        });

        // Closing search through this button clears the text, hides the keyboard and restarts the
        // loader with the non-search query.
        cancelSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel search
                showSearch(false);
            }
        });

        // The clicked position is used directly as the cursor row, since no header views are added
        // to this list. Pro users get the editor that matches reminder_type, with the row _id
        // passed as row_id; a type outside 1 to 5 opens nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Edit reminder defer to premium users
                if (myApp.isPro()) {
                    // Get cursor for the item clicked
                    Cursor cursor = adapter.getCursor();
                    // Moves the adapter's shared cursor; any later code that reads the cursor
                    // without moving it first sees this row.
                    cursor.moveToPosition(position);
                    // Get all information about this item
                    int reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                    String contactID = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    String rowID = cursor.getString(cursor.getColumnIndex("_id"));
                    String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                    int reminderCount = cursor.getInt(cursor.getColumnIndex("count"));
                    String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));

                    Intent editIntent;

                    // The reminder type chooses the editor: 1 EditCallReminder, 2 EditSmsReminder,
                    // 3 EditMiscReminder, 4 EditEmailReminder, 5 EditCallNote; each receives only
                    // the row id.
                    switch (reminderType) {

                        case 1:
                            editIntent =
                                    new Intent(DeletedRemindersList.this, EditCallReminder.class);
                            editIntent.putExtra("row_id", rowID);
                            startActivity(editIntent);
                            break;

                        case 2:
                            editIntent =
                                    new Intent(DeletedRemindersList.this, EditSmsReminder.class);

                            editIntent.putExtra("row_id", rowID);
                            startActivity(editIntent);
                            break;

                        case 3:
                            editIntent =
                                    new Intent(DeletedRemindersList.this, EditMiscReminder.class);

                            editIntent.putExtra("row_id", rowID);
                            startActivity(editIntent);
                            break;

                        case 4:
                            editIntent =
                                    new Intent(DeletedRemindersList.this, EditEmailReminder.class);

                            editIntent.putExtra("row_id", rowID);
                            startActivity(editIntent);
                            break;

                        case 5:
                            editIntent =
                                    new Intent(DeletedRemindersList.this, EditCallNote.class);

                            editIntent.putExtra("row_id", rowID);
                            startActivity(editIntent);
                            break;
                    }
                } else {
                    // Built with the app's AppCompat dialog style; the neutral button has an empty
                    // handler, so tapping it only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeletedRemindersList.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.premium_feature));
                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                    builder.setPositiveButton(getString(R.string.more_info),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(DeletedRemindersList.this, PremiumTour.class));
                                }
                            });
                    builder.setNeutralButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    // Stored in the field so that onStop can dismiss it before the activity stops.
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // CAB
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Checked rows are copied into activatedPositions, which the delete action reads to find
        // rows and bindView reads to tint selected cards.
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // ListView calls this for each row whose checked state is set, including each
                // setItemChecked call made by the select_all action.
                if (checked) {
                    activatedPositions.add(position);
                } else {
                    // Integer.valueOf makes this remove(Object), which drops the matching value.
                    // With positions [4, 7], unchecking row 7 through remove(int) would look for
                    // index 7 in a two-item list and throw.
                    activatedPositions.remove(Integer.valueOf(position));
                }
                // The count comes from the ListView, so it matches the checked rows even if
                // activatedPositions held a position twice.
                mode.setTitle(mListView.getCheckedItemCount() + " selected");
                // Rebinding the visible rows repaints each card with the selected or normal color.
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab_menu, menu);
                // Kept so that onResume can close the mode; onDestroyActionMode clears it.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Set before the restart below, so the rows rebound from the new cursor use the
                // action-mode card colors.
                inActionMode = true;

                // Restart group loader to take account of search results
                getSupportLoaderManager().restartLoader(DELETED_LOADER, null, DeletedRemindersList.this);

                // Returning false tells the framework the menu was not changed in this call.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.delete:
                        File photoDir;

                        String storage = Environment.getExternalStorageDirectory().toString();
                        String imagePath = getString(R.string.app_name) + "/images/misc_reminders";

                        // Each selected position is looked up in the current cursor while the loop
                        // runs. The loop runs on the main thread, where onLoadFinished also runs,
                        // so the cursor cannot be swapped partway through and later positions
                        // still point to the rows that were selected.
                        for (int x = 0; x < activatedPositions.size(); x++) {
                            // Get cursor for the item clicked
                            adapter.getCursor().moveToPosition(activatedPositions.get(x));
                            String reminderID = adapter.getCursor().getString(adapter.getCursor().getColumnIndex(
                                    "_id"));
                            // The count column is used as the id for both the alarm and the
                            // notification of this reminder.
                            int notifID = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("count"));
                            int reminderType = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("reminder_type"));
                            String filePath = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("file_path"));
                            // delete photo if user added one
                            if (filePath != null && !filePath.isEmpty()) {
                                photoDir = new File(filePath);
                                photoDir = new File(photoDir.getParent());
                                deleteFileOrFolder(photoDir);
                            }
                            // Cancel alarm

                            myApp.cancelReminderAlarm(notifID, reminderType);
                            // Clear notification
                            Utils.clearNotification(DeletedRemindersList.this, notifID);
                            String whereArgs = "_id=?";
                            String[] selectionArgs = new String[]{reminderID};
                            // Remove the reminder from the database
                            getContentResolver().delete(DBProvider.CONTENT_URI, whereArgs, selectionArgs);
                        }
                        // Finishing the mode runs onDestroyActionMode, which clears the selection,
                        // resets inActionMode and closes search.
                        mode.finish();
                        return true;

                    case R.id.select_all:
                        // Cleared first because each setItemChecked below reports its row through
                        // onItemCheckedStateChanged, which adds the position again.
                        activatedPositions.clear();

                        // getCount covers every row in the adapter, not only the visible ones, so
                        // rows off screen are checked as well.
                        int itemCount = mListView.getCount();
                        for (int x = 0; x < itemCount; x++) {
                            mListView.setItemChecked(x, true);
                        }
                        // The mode stays open after select_all so the user can still delete or
                        // uncheck rows.
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Empties the selection before the rebind, so every card is drawn with the normal
                // background.
                activatedPositions.clear();
                adapter.notifyDataSetChanged();
                inActionMode = false;
                // Cleared so that onResume does not try to finish a mode that has already ended.
                actionMode = null;

                // Close search view when exiting CAB
                showSearch(false);
            }
        });
    }

    // For deleting photos
    private void deleteFileOrFolder(File fileOrDirectory) {
        // Depth-first: children are deleted before their folder, because a directory cannot be
        // removed while it still has entries.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFileOrFolder(child);

        fileOrDirectory.delete();
    }

    // Slide out down when finishing activity
    private void finishFancy() {
        // The transition is overridden right after finish so the slide-down animation replaces the
        // default closing one.
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    @Override
    public void onResume() {
        // Tints the search bar with the theme color on each resume, so a theme change made in
        // another screen shows on return.
        searchBar.setBackgroundColor(myApp.getThemeColor());
        // Close action mode if it is still open
        if (actionMode != null) {
            // Finishing here runs onDestroyActionMode, which also closes search mode.
            actionMode.finish();
        }
        // Reload the list
        getSupportLoaderManager().restartLoader(DELETED_LOADER, null, this);
        // Registered here to pair with the unregister in onStop, so the receiver listens while the
        // activity is in the foreground.
        registerReceiver(cancelSearchReceiver, filter);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancel cancelSearchReceiver
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException, which would otherwise stop onStop.
            unregisterReceiver(cancelSearchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the premium prompt is tracked; note dialogs are not stored in a field and are not
        // dismissed here.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Save if in search mode
        savedState.putBoolean("inSearchMode", inSearchMode);
        // Save last user search
        savedState.putString("searchString", searchString);
        // keyboardType is saved with the search state, so onCreate can call restoreKeyboard with
        // it after recreation.
        savedState.putInt("keyboardType", keyboardType);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deleted_reminders_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow and the search action are handled here; every item still falls
        // through to super afterwards.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The home arrow closes with the same slide-down transition that the back key
                // uses.
                finishFancy();
                break;

            case R.id.action_search:
                // Opens search with the current searchString, which is empty unless the user typed
                // text earlier and search has not been closed since.
                showSearch(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the icon and input type from keyboardType. The icon shows the layout the user can
     * switch to: a text keyboard shows the number-pad icon, a number keyboard shows the keyboard
     * icon.
     */
    private void restoreKeyboard() {
        // Restore default keyboard
        if (keyboardType == InputType.TYPE_CLASS_TEXT) {
            searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchKeyboard.setImageResource(R.drawable.ic_keyboard);
            searchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Acts as a keyboard switch only while the box is empty. With text present the same button
     * clears the box, and the text watcher then calls restoreKeyboard, which puts back the switch
     * icon.
     */
    private void toggleKeyboard() {
        if (searchString.isEmpty()) {
            // Reads the input type from the edit text itself rather than from keyboardType, then
            // stores the new type in keyboardType so onSaveInstanceState and restoreKeyboard see
            // it.
            if (searchEditText.getInputType() == InputType.TYPE_CLASS_TEXT) {
                keyboardType = InputType.TYPE_CLASS_NUMBER;
                // Change the layout of keyboard
                searchKeyboard.setImageResource(R.drawable.ic_keyboard);
            } else {
                keyboardType = InputType.TYPE_CLASS_TEXT;
                // Change the layout of keyboard
                searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            }

            // Set new keyboard layout
            searchEditText.setInputType(keyboardType);
            // The field must have focus for showSoftInput to open the keyboard with the new
            // layout.
            searchEditText.requestFocus();
            // Open keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Clearing the text fires the text watcher, which resets searchString and restarts the
            // loader with an empty pattern.
            searchEditText.setText("");
        }
    }

    /**
     * Builds a grid bottom sheet with one entry for each activity that accepts a plain-text
     * ACTION_SEND. Each entry's id is its index in list, which the click listener uses to find the
     * chosen activity; the caller shows the returned builder.
     */
    private BottomSheet.Builder getShareActions(String textToShare) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
        BottomSheet.Builder shareApps;

        shareApps = new BottomSheet.Builder(this).grid();
        List<ResolveInfo> list;
        final PackageManager pm = getPackageManager();
        // Flag 0 asks for every matching activity; an empty result gives an empty sheet.
        list = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < list.size(); i++) {
            // The sheet id i is the index into list, so the listener's which value indexes the
            // same list.
            shareApps.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }

        shareApps.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // Get shared app package ID
                ActivityInfo activity = list.get(which).activityInfo;
                // An explicit component sends the text straight to the chosen activity, with no
                // system chooser.
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // Cloned so that the base intent shared by the listener is not given a component
                // or flags.
                Intent share = (Intent) intent.clone();
                // NEW_TASK with RESET_TASK_IF_NEEDED starts the target in its own task instead of
                // inside this one.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                share.setComponent(name);
                startActivity(share);
            }
        });

        // Sets the initial row limit from a resource; the note dialogs override it with no_limit
        // before they show the sheet.
        shareApps.limit(R.integer.bs_initial_grid_row);

        return shareApps;
    }

    /**
     * Switches search on or off. Opening only shows the bar, restores the text and opens the
     * keyboard; closing resets the state, hides the keyboard and restarts the loader so the full
     * list comes back.
     */
    private void showSearch(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.getBaseContext().INPUT_METHOD_SERVICE);

        if (show) {
            searchBar.setVisibility(View.VISIBLE);
            // The action bar is hidden so that the search bar takes its place at the top of the
            // screen.
            getSupportActionBar().hide();

            if (searchEditText != null) {
                searchEditText.requestFocus();
                // Writing searchString back into the field restores the earlier text when search
                // reopens; with the watcher attached this also restarts the loader.
                searchEditText.setText(searchString);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }

            // Set after the views are updated; onCreateLoader and bindView read this flag the next
            // time they run.
            inSearchMode = true;

        } else {
            // Cleared before the restart below, so onCreateLoader builds the non-search query and
            // bindView stops highlighting.
            searchString = "";
            searchBar.setVisibility(View.GONE);
            inSearchMode = false;
            getSupportActionBar().show();

            if (searchEditText != null) {
                // Clearing the field fires the text watcher, which also restarts the loader;
                // because inSearchMode is already false, that restart also builds the non-search
                // query.
                searchEditText.setText("");
                InputMethodManager inputManager =
                        (InputMethodManager)
                                getSystemService(this.getBaseContext().INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // Restart group loader to update list
            getSupportLoaderManager().restartLoader(DELETED_LOADER, null, this);

        }
    }

    /**
     * Maps the stored reminder_sort_order preference to an ORDER BY clause. For SORT_BY_TYPE (3)
     * it gives reminder_type, then reminder_time ascending; any value outside 0 to 3 falls back to
     * time ascending, then name.
     */
    private String getSortOrder() {
        String sortOrder;
        // SORT_BY_TIME_ASC is the default when the preference has never been written.
        int sortBy = myApp.getInt("reminder_sort_order", SORT_BY_TIME_ASC);

        switch (sortBy) {

            case SORT_BY_NAME:
                sortOrder = "contact_name,reminder_time ASC";
                break;

            case SORT_BY_TIME_ASC:
                sortOrder = "reminder_time ASC, contact_name";
                break;

            case SORT_BY_TIME_DESC:
                sortOrder = "reminder_time DESC, contact_name";
                break;

            case SORT_BY_TYPE:
                sortOrder = "reminder_type,reminder_time ASC";
                break;

            default:
                sortOrder = "reminder_time ASC, contact_name";
                break;
        }

        return sortOrder;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes search and consumes the key, so a second press is needed to leave the
        // screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (inSearchMode) {
                    showSearch(false);
                    return true;
                } else {
                    // Leaving through back also runs the slide-down transition, and the key then
                    // still goes to super below.
                    finishFancy();
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null when contactID is null, when the contact has no photo stream, or when parsing,
     * opening or decoding throws. bigPic selects the high-resolution photo instead of the
     * thumbnail.
     */
    private Bitmap getContactPhoto(String contactID, boolean bigPic) {
        InputStream stream;
        Bitmap bitmap = null;

        try {
            if (contactID != null) {
                // new Long(contactID) throws NumberFormatException for a non-numeric id; the catch
                // below then returns null.
                stream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(
                                contactID)), bigPic);
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream);
                    // The stream is closed only after decodeStream has read all of it into the
                    // bitmap.
                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Uses the no-photo placeholder when bitmap is null, then crops the centered square of the
     * shorter side and rounds it into a circle. A 400x300 photo starts at x = 200 - 150 = 50 and
     * yields a 300x300 square.
     */
    private Drawable getRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.placeholder_no_contact_photo);
        }

        Bitmap squaredBitmap;

        // Crop a square bitmap from the photo
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            squaredBitmap =
                    Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight());
        } else {
            // Portrait case: a 300x400 photo starts at y = 200 - 150 = 50 and yields a 300x300
            // square.
            squaredBitmap =
                    Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth());
        }

        // Create a drawable from the bitmap
        RoundedBitmapDrawable roundedDrawable =
                RoundedBitmapDrawableFactory.create(this.getResources(), squaredBitmap);

        // Crop the photo into a circle
        roundedDrawable.setCornerRadius(squaredBitmap.getWidth() / 2);
        // Antialiasing smooths the circle's edge produced by the corner radius of half the width.
        roundedDrawable.setAntiAlias(true);

        return roundedDrawable;
    }

    /**
     * Decides whether there is a match on accent-stripped lowercase text, then places the span
     * using the locale-lowercased original text and searchString. For Café and caf, both forms
     * contain caf at 0, so characters 0 to 2 become bold. For search cafe, the stripped text
     * matches but café does not contain cafe, so startIndex is -1 and the plain text comes back.
     */
    public CharSequence highlight(String search, String originalText) {
        CharSequence highlightedText = originalText;

        // Ignore case and accents
        // The same thing should have been done for the search text, but eh!
        String normalizedText =
                Normalizer.normalize(originalText, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                        .toLowerCase();

        // A negative start means no match; the original string is returned with no span.
        int start = normalizedText.indexOf(search);

        if (start < 0) {
            // Not found
        } else {
            // If found, highlight the searched string

            // Get the start and end indices
            int startIndex = originalText.toLowerCase(locale).indexOf(searchString);
            // The end index is exclusive: startIndex 2 with a 3-letter search covers characters 2,
            // 3 and 4.
            int endIndex = startIndex + searchString.length();

            if (startIndex != -1) {
                Spannable highlighted = new SpannableString(originalText);

                // Bold style, size -1 to keep the view's own text size, and the primary color list
                // built in onCreate.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null);

                // Highlight search term
                highlighted.setSpan(
                        highlightSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A new SpannableString is built on each call, so spans from earlier binds are not
                // carried over.
                highlightedText = highlighted;
            }
        }

        return highlightedText;
    }

    /**
     * Handles only an OK result with ADD_TO_CONTACTS. The last path segment of the returned URI is
     * taken as the new contact id and, together with addContactRowId from the picture tap, links
     * that row to the contact.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            switch (reqCode) {

                case ADD_TO_CONTACTS:
                    // For a result URI ending in /42, id is 42.
                    String id = data.getData().getLastPathSegment();

                    if (id != null && addContactRowId != null) {

                        Uri lookupUri = Utils.getLookUpUri(Long.valueOf(id));
                        // The lookup URI string is used both to fetch the contact name and as the
                        // value stored in photo_uri below.
                        String contactName = Utils.getContactName(this, lookupUri.toString());
                        // The row whose photo was tapped gets the new contact, its name and, in
                        // photo_uri, the lookup URI that the photo click later opens; as in the
                        // other lists.
                        String whereArgs = "_id=?";
                        String[] selectionArgs = new String[]{addContactRowId};
                        // update db
                        ContentValues args = new ContentValues();
                        args.put("contact_id", id);
                        args.put("photo_uri", lookupUri.toString());
                        args.put("contact_name", contactName);
                        // Changes only the row whose _id is addContactRowId, writing its contact
                        // id, lookup URI and name together.
                        getContentResolver().update(DBProvider.CONTENT_URI, args, whereArgs, selectionArgs);
                    }
                    // Skip cache to update photo. Setting skipCache to true causes the loader to
                    // skip the cache once and updates th photo shown in listView
                    skipCache = true;
                    // initLoader with an id that already exists returns the running loader without
                    // building a new query; skipCache makes the next binds load contact photos
                    // past Picasso's memory cache.
                    getSupportLoaderManager().initLoader(DELETED_LOADER, null, this);
                    break;

            }

        }
        // super is called for every result, handled or not, after the local handling above.
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Each reminder_type value from 1 to 5 is its own view type, so ListView only recycles a view
     * into a row of the same type, and the layout and holder fields always match what bindView
     * reads.
     */
    public class TasksAdapter extends CursorAdapter {

        public TasksAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Delegates to CursorAdapter, which moves the cursor to position and calls newView or
            // bindView.
            return super.getView(position, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // Moves the shared cursor to position before reading the type; newView passes the
            // cursor's own position, so the cursor stays on the row being built.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            int reminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
            // The raw column value is the view type, so type 3 rows use recycle slot 3.
            return reminderType;
        }

        @Override
        public int getViewTypeCount() {
            // Six so that every type from 1 to 5 is below the count, as ListView requires view
            // types from 0 to count - 1; slot 0 is left over.
            return 6;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id, which ListView passes to onItemCheckedStateChanged
            // as its id argument.
            return position;
        }

        /**
         * Inflates the layout for the row's type, finds its child views once into a ViewHolder and
         * attaches click listeners once per inflated view. The listeners look up their row only
         * when clicked, through getPositionForView, because a recycled view is later bound to
         * other rows.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The cursor is already on the row being built, so its position gives that row's type.
            int reminderType = getItemViewType(cursor.getPosition());
            View root = null;
            ViewHolder holder = new ViewHolder();

            switch (reminderType) {

                // This method should return a new, empty view to be populated by bindView(View, Context, Cursor)
                case 1:
                    // Type 1 layout: contact name, number, picture, note, snooze, date, repeat,
                    // card and type indicator.
                    root = inflater.inflate(R.layout.call_reminder_list_item, parent, false);
                    holder.contactName = (TextView) root.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) root.findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) root.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) root.findViewById(R.id.noteContainer);
                    holder.note = (TextView) root.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) root.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) root.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) root.findViewById(R.id.date);
                    holder.repeatText = (TextView) root.findViewById(R.id.repeat);
                    holder.cardView = (CardView) root.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) root.findViewById(R.id.reminderTypeIndicator);

                    // Open contact or add new contact if contact not exist
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored during action mode, so taps while selecting rows do not
                            // leave the screen.
                            if (!inActionMode) {
                                final Cursor cursor = adapter.getCursor();
                                // Get position of the cursor whose contact picture was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get photo URI if the contact has one
                                String photoURI = cursor.getString(cursor.getColumnIndex("photo_uri"));

                                // Open contact if it exist. Add new contact otherwise.
                                if (photoURI != null && !photoURI.isEmpty()) {
                                    // Use Uri object instead of id to handle all types of URIs.
                                    Uri photoUri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));

                                    // photo_uri here holds a contact URI (onActivityResult stores
                                    // a lookup URI there), which QuickContact opens as a small
                                    // card anchored to the tapped picture.
                                    ContactsContract.QuickContact.showQuickContact(DeletedRemindersList.this, v, photoUri,
                                            ContactsContract.QuickContact.MODE_SMALL, null);

                                } else {
                                    // ACTION_INSERT with the raw-contact type opens the system
                                    // editor for a new contact with the row's number and name
                                    // filled in.
                                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                                    addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cursor.getString(
                                            cursor.getColumnIndex("contact_number")));
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, cursor.getString(
                                            cursor.getColumnIndex("contact_name")));
                                    // This makes the contacts editor return here after saving, so
                                    // onActivityResult can link the new contact to this row.
                                    addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                    // Recorded before the editor starts, so onActivityResult knows
                                    // which row to link when the result returns.
                                    addContactRowId = cursor.getString(cursor.getColumnIndex("_id"));
                                    startActivityForResult(addContactIntent, ADD_TO_CONTACTS);
                                }
                            }
                        }
                    });

                    // Open editable dialog box for user to add edit note
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Unlike types 2 to 5, this note editor opens with no isPro check and
                            // is not blocked during action mode.
                            final Cursor cursor = adapter.getCursor();
                            // Get position of the item whose note was pressed
                            int position = mListView.getPositionForView((View) v.getParent());
                            // Move the cursor to this position
                            cursor.moveToPosition(position);
                            // Get contact's note
                            final String note = cursor.getString(cursor.getColumnIndex("note"));
                            // The row id is captured now, so Save updates this row even if the
                            // cursor moves or changes while the dialog is open.
                            final String rowID = cursor.getString(cursor.getColumnIndex("_id"));

                            // Show editable dialog box
                            LayoutInflater noteLayoutInflater = LayoutInflater.from(DeletedRemindersList.this);
                            // Inflated with a null parent because the dialog supplies the
                            // container through setView.
                            final View noteView = noteLayoutInflater.inflate(R.layout.edit_text_view, null);

                            final EditText input = (EditText) noteView.findViewById(R.id.noteEditText);
                            input.setText(cursor.getString(cursor.getColumnIndex("note")));
                            // Places the caret after the existing note so typing continues at the
                            // end.
                            input.setSelection(input.getText().length());

                            AlertDialog.Builder builder = new AlertDialog.Builder(DeletedRemindersList.this, R.style.AppCompatAlertDialogStyle);
                            builder.setCancelable(true);
                            builder.setView(noteView);
                            builder.setTitle(getString(R.string.edit_note));

                            // The floating button is hidden while the dialog shows; the dismiss
                            // listener and each button show it again, so every way of closing
                            // brings it back.
                            builder.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });

                            // Positive Button
                            builder.setPositiveButton(getString(R.string.save),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            ContentValues args = new ContentValues();
                                            args.put("note", input.getText().toString());
                                            // Writes only the note column of the row captured at
                                            // open, with the text typed in the dialog.
                                            getContentResolver().update(DBProvider.CONTENT_URI, args, "_id=?", new String[]{rowID});

                                            MainActivity.showFabBtn(true);
                                        }
                                    });

                            // Neutral Button
                            builder.setNeutralButton(getString(R.string.share),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Show List of Share Actions
                                            final Handler handler = new Handler();
                                            // note is the value read when the dialog opened, so
                                            // Share sends the stored text, not edits typed in the
                                            // dialog.
                                            final BottomSheet.Builder shareApps = getShareActions(note);
                                            // The sheet is built and shown from a Handler message
                                            // 100 ms later, not inside this button handler.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // no_limit replaces the initial row limit, so every
                                                    // share target is listed.
                                                    shareApps.title(getString(R.string.share_note_text)).limit(R.integer.no_limit).build().show();
                                                }
                                            }, 100);

                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                            // Negative Button
                            builder.setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });

                            // show returns the dialog, which the focus listener below needs in
                            // order to reach its window.
                            final Dialog editor = builder.show();

                            // Runs after the dialog is up; the dismiss listener and buttons show
                            // the button again.
                            MainActivity.showFabBtn(false);

                            // When the input gains focus, the dialog window is told to keep the
                            // soft keyboard visible; requestFocus below triggers this right away.
                            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        editor.getWindow().setSoftInputMode(
                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });

                            // Open keyboard
                            input.requestFocus();
                        }
                    });
                    break;

                // Same views and picture behavior as type 1, with the SMS layout; its note editor
                // opens only for pro users.
                case 2:
                    root = inflater.inflate(R.layout.sms_reminder_list_item, parent, false);
                    holder.contactName = (TextView) root.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) root.findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) root.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) root.findViewById(R.id.noteContainer);
                    holder.note = (TextView) root.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) root.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) root.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) root.findViewById(R.id.date);
                    holder.repeatText = (TextView) root.findViewById(R.id.repeat);
                    holder.cardView = (CardView) root.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) root.findViewById(R.id.reminderTypeIndicator);

                    // Open contact or add new contact if contact not exist
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!inActionMode) {
                                Cursor cursor = adapter.getCursor();
                                // Get position of the cursor whose contact picture was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get photo URI if the contact has one
                                String photoURI = cursor.getString(cursor.getColumnIndex("photo_uri"));

                                // Open contact if it exist. Add new contact otherwise.
                                if (photoURI != null && !photoURI.isEmpty()) {
                                    // Use photo URI instead of id to handle all types of URIs.
                                    Uri contactId = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(DeletedRemindersList.this, v, contactId, ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                                    addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cursor.getString(
                                            cursor.getColumnIndex("contact_number")));
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, cursor.getString(
                                            cursor.getColumnIndex("contact_name")));
                                    addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                    addContactRowId = cursor.getString(cursor.getColumnIndex("_id"));
                                    startActivityForResult(addContactIntent, ADD_TO_CONTACTS);
                                }
                            }
                        }
                    });

                    // Open editable dialog box for user to add edit note
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Free users get no response when tapping the note, since there is no
                            // else branch.
                            if (myApp.isPro()) {

                                final Cursor cursor = adapter.getCursor();
                                // Get position of the item whose note was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);

                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowID = cursor.getString(cursor.getColumnIndex("_id"));

                                // Show editable dialog box
                                LayoutInflater noteLayoutInflater = LayoutInflater.from(DeletedRemindersList.this);
                                final View noteView = noteLayoutInflater.inflate(R.layout.edit_text_view, null);

                                final EditText input = (EditText) noteView.findViewById(R.id.noteEditText);
                                input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                input.setSelection(input.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(DeletedRemindersList.this, R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(noteView);
                                builder.setTitle(getString(R.string.edit_note));

                                builder.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Positive Button
                                builder.setPositiveButton(getString(R.string.save),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ContentValues args = new ContentValues();
                                                args.put("note", input.getText().toString());
                                                getContentResolver().update(DBProvider.CONTENT_URI, args, "_id=?", new String[]{rowID});

                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Neutral Button
                                builder.setNeutralButton(getString(R.string.share),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Show List of Share Actions
                                                final Handler handler = new Handler();
                                                final BottomSheet.Builder shareApps = getShareActions(note);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        shareApps.title(getString(R.string.share_note_text)).limit(R.integer.no_limit).build().show();
                                                    }
                                                }, 100);

                                                MainActivity.showFabBtn(true);
                                            }
                                        });
                                // Negative Button
                                builder.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                final Dialog editor = builder.show();

                                MainActivity.showFabBtn(false);

                                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            editor.getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });

                                // Open keyboard
                                input.requestFocus();
                            }
                        }
                    });
                    break;
                // Type 3 has no contact views or listeners: note, date, snooze, repeat, an
                // optional photo, card and indicator only.
                case 3:
                    root = inflater.inflate(R.layout.misc_reminder_list_item, parent, false);
                    holder.noteContainer = (LinearLayout) root.findViewById(R.id.noteContainer);
                    holder.note = (TextView) root.findViewById(R.id.note);
                    holder.reminderTime = (TextView) root.findViewById(R.id.date);
                    holder.snoozeContainer = (LinearLayout) root.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) root.findViewById(R.id.snooze);
                    holder.repeatText = (TextView) root.findViewById(R.id.repeat);
                    holder.photo = (ImageView) root.findViewById(R.id.photo);
                    holder.cardView = (CardView) root.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) root.findViewById(R.id.reminderTypeIndicator);
                    break;

                // Same holder fields and listeners as type 2, with the email layout.
                case 4:
                    root = inflater.inflate(R.layout.email_reminder_list_item, parent, false);
                    holder.contactName = (TextView) root.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) root.findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) root.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) root.findViewById(R.id.noteContainer);
                    holder.note = (TextView) root.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) root.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) root.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) root.findViewById(R.id.date);
                    holder.repeatText = (TextView) root.findViewById(R.id.repeat);
                    holder.cardView = (CardView) root.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) root.findViewById(R.id.reminderTypeIndicator);

                    // Open contact or add new contact if contact not exist
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!inActionMode) {
                                Cursor cursor = adapter.getCursor();
                                // Get position of the cursor whose contact picture was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get photo URI if the contact has one
                                String photoURI = cursor.getString(cursor.getColumnIndex("photo_uri"));

                                // Open contact if it exist. Add new contact otherwise.
                                if (photoURI != null && !photoURI.isEmpty()) {
                                    // Use photo URI instead of id to handle all types of URIs.
                                    Uri contactId = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(DeletedRemindersList.this, v, contactId, ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                                    addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cursor.getString(
                                            cursor.getColumnIndex("contact_number")));
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, cursor.getString(
                                            cursor.getColumnIndex("contact_name")));
                                    addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                    addContactRowId = cursor.getString(cursor.getColumnIndex("_id"));
                                    startActivityForResult(addContactIntent, ADD_TO_CONTACTS);
                                }
                            }
                        }
                    });

                    // Open editable dialog box for user to add edit note
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            if (myApp.isPro()) {

                                final Cursor cursor = adapter.getCursor();
                                // Get position of the item whose note was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get contact's note
                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowID = cursor.getString(cursor.getColumnIndex("_id"));

                                // Show editable dialog box
                                LayoutInflater noteLayoutInflater = LayoutInflater.from(DeletedRemindersList.this);
                                final View noteView = noteLayoutInflater.inflate(R.layout.edit_text_view, null);

                                final EditText input = (EditText) noteView.findViewById(R.id.noteEditText);
                                input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                input.setSelection(input.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(DeletedRemindersList.this, R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(noteView);
                                builder.setTitle(getString(R.string.edit_note));

                                builder.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Positive Button
                                builder.setPositiveButton(getString(R.string.save),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ContentValues args = new ContentValues();
                                                args.put("note", input.getText().toString());
                                                getContentResolver().update(DBProvider.CONTENT_URI, args, "_id=?", new String[]{rowID});

                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Neutral Button
                                builder.setNeutralButton(getString(R.string.share),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Show List of Share Actions
                                                final Handler handler = new Handler();
                                                final BottomSheet.Builder shareApps = getShareActions(note);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        shareApps.title(getString(R.string.share_note_text)).limit(R.integer.no_limit).build().show();
                                                    }
                                                }, 100);

                                                MainActivity.showFabBtn(true);
                                            }
                                        });
                                // Negative Button
                                builder.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                final Dialog editor = builder.show();

                                MainActivity.showFabBtn(false);

                                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            editor.getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });

                                // Open keyboard
                                input.requestFocus();
                            }
                        }
                    });
                    break;
                // Type 5 has a created time and a showOnCallScreen check box instead of phone
                // number, reminder date, snooze and repeat views.
                case 5:
                    root = inflater.inflate(R.layout.call_note_list_item, parent, false);
                    holder.contactName = (TextView) root.findViewById(R.id.name);
                    holder.contactPic = (ImageView) root.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) root.findViewById(R.id.noteContainer);
                    holder.note = (TextView) root.findViewById(R.id.note);
                    holder.createdTime = (TextView) root.findViewById(R.id.createdTime);
                    holder.cardView = (CardView) root.findViewById(R.id.card_view);
                    holder.showOnCallScreen = (CheckBox) root.findViewById(R.id.showOnCallScreen);
                    holder.reminderTypeIndicator = (ImageView) root.findViewById(R.id.reminderTypeIndicator);

                    // Open contact or add new contact if contact not exist
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!inActionMode) {
                                Cursor cursor = adapter.getCursor();
                                // Get position of the cursor whose contact picture was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get photo URI if the contact has one
                                String photoURI = cursor.getString(cursor.getColumnIndex("photo_uri"));

                                // Open contact if it exist. Add new contact otherwise.
                                if (photoURI != null && !photoURI.isEmpty()) {
                                    // Use photo URI instead of id to handle all types of URIs.
                                    Uri contactId = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(DeletedRemindersList.this, v, contactId, ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                                    addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cursor.getString(
                                            cursor.getColumnIndex("contact_number")));
                                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, cursor.getString(
                                            cursor.getColumnIndex("contact_name")));
                                    addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                                    addContactRowId = cursor.getString(cursor.getColumnIndex("_id"));
                                    startActivityForResult(addContactIntent, ADD_TO_CONTACTS);
                                }
                            }
                        }
                    });

                    // Open editable dialog box for user to add edit note
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            if (myApp.isPro()) {

                                final Cursor cursor = adapter.getCursor();
                                // Get position of the item whose note was pressed
                                int position = mListView.getPositionForView((View) v.getParent());
                                // Move the cursor to this position
                                cursor.moveToPosition(position);
                                // Get contact's note
                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowID = cursor.getString(cursor.getColumnIndex("_id"));

                                // Show editable dialog box
                                LayoutInflater noteLayoutInflater = LayoutInflater.from(DeletedRemindersList.this);
                                final View noteView = noteLayoutInflater.inflate(R.layout.edit_text_view, null);

                                final EditText input = (EditText) noteView.findViewById(R.id.noteEditText);
                                input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                input.setSelection(input.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(DeletedRemindersList.this, R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(noteView);
                                builder.setTitle(getString(R.string.edit_note));

                                builder.setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Positive Button
                                builder.setPositiveButton(getString(R.string.save),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ContentValues args = new ContentValues();
                                                args.put("note", input.getText().toString());
                                                getContentResolver().update(DBProvider.CONTENT_URI, args, "_id=?", new String[]{rowID});

                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                // Neutral Button
                                builder.setNeutralButton(getString(R.string.share),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Show List of Share Actions
                                                final Handler handler = new Handler();
                                                final BottomSheet.Builder shareApps = getShareActions(note);
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        shareApps.title(getString(R.string.share_note_text)).limit(R.integer.no_limit).build().show();
                                                    }
                                                }, 100);

                                                MainActivity.showFabBtn(true);
                                            }
                                        });
                                // Negative Button
                                builder.setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MainActivity.showFabBtn(true);
                                            }
                                        });

                                final Dialog editor = builder.show();

                                MainActivity.showFabBtn(false);

                                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            editor.getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });

                                // Open keyboard
                                input.requestFocus();
                            }
                        }
                    });
                    break;
            }

            // The holder travels with the view as its tag, so bindView gets the child views
            // without calling findViewById again.
            root.setTag(holder);

            return root;
        }

        /**
         * Fills the holder for the cursor's current row. Fields that a type's layout does not have
         * stay null in its holder, so each case here must touch only the views its newView case
         * found.
         */
        @Override
        public void bindView(View root, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) root.getTag();
            // Column indexes are read by name on every bind, so the projection in onCreateLoader
            // must include every name used here.
            int reminderTypeIndex = cursor.getColumnIndex("reminder_type");
            int contactNameIndex = cursor.getColumnIndex("contact_name");
            int photoUriIndex = cursor.getColumnIndex("photo_uri");
            int noteIndex = cursor.getColumnIndex("note");
            int reminderDateIndex = cursor.getColumnIndex("reminder_time");
            int repeatTextIndex = cursor.getColumnIndex("repeat_text");
            int snoozeTimeIndex = cursor.getColumnIndex("snooze_time");
            int autoGeneratedIndex = cursor.getColumnIndex("auto_generated_reminder");
            int contactNumberIndex = cursor.getColumnIndex("contact_number");
            int createdTimeIndex = cursor.getColumnIndex("created_at");
            int photoFileIndex = cursor.getColumnIndex("file_path");


            String photoURI = cursor.getString(photoUriIndex);
            String note = cursor.getString(noteIndex);
            String contactName = cursor.getString(contactNameIndex);
            String repeatText = cursor.getString(repeatTextIndex);
            String contact_number = cursor.getString(contactNumberIndex);
            String filePath = cursor.getString(photoFileIndex);

            // Types 1 to 4 all have snooze and repeat views; type 5 has neither, so this block has
            // to stay guarded.
            if (cursor.getInt(reminderTypeIndex) != 5) {
                holder.snoozeContainer.setVisibility(View.GONE);

                // Hides the repeat line only when the stored text equals the current no_repeat
                // string; any other text is shown as stored.
                if (repeatText.equals(getString(R.string.no_repeat))) {
                    holder.repeatText.setVisibility(View.GONE);
                } else {
                    holder.repeatText.setVisibility(View.VISIBLE);
                    holder.repeatText.setText(repeatText);
                    holder.reminderTime.setVisibility(View.VISIBLE);
                }
            }

            switch (cursor.getInt(reminderTypeIndex)) {

                case 1:
                    boolean auto_gen;

                    if (cursor.getInt(autoGeneratedIndex) == 1) {
                        auto_gen = true;
                    } else {
                        auto_gen = false;
                    }

                    // Highlight list item when long pressed to enter in contextual mode
                    if (inActionMode) {

                        // This row's position, compared with the positions recorded in
                        // activatedPositions.
                        final int position = cursor.getPosition();

                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }

                    } else {
                        // Outside action mode every card gets the normal background, and the
                        // indicator image is chosen from auto_gen.
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));

                        if (auto_gen) {
                            holder.reminderTypeIndicator.setImageResource(R.drawable.round_auto_generated);
                        } else {
                            holder.reminderTypeIndicator.setImageResource(R.drawable.ic_phone_material);
                        }
                    }

                    // Add contact photo if user added one.
                    if (photoURI != null && !photoURI.isEmpty()) {
                        // While skipCache is set, the photo is loaded without Picasso's memory
                        // cache so a contact photo changed in the contacts app shows.
                        if (skipCache) {
                            // Avoid caching the image when user adds photo to reminder
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);

                            // Stop skipping the cache once the last item is bound
                            if (cursor.isLast()) {
                                skipCache = false;
                            }

                        } else {
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        // The add-contact placeholder tells the user that tapping the picture
                        // creates a contact.
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // In search mode the phone number is shown and highlighted too, since the
                    // query also matches numbers.
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, contact_number));
                        holder.phoneNumber.setVisibility(View.VISIBLE);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);
                        // Show note if user added one
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // reminder_time is read as epoch milliseconds and formatted with date, time
                    // and abbreviated month.
                    holder.reminderTime.setText(DateUtils.formatDateTime(DeletedRemindersList.this, cursor.getLong(reminderDateIndex),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                    break;

                // Same flow as type 1, except that the indicator image is not changed during
                // binding.
                case 2:

                    if (inActionMode) {

                        final int position = cursor.getPosition();

                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }

                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Add contact photo if user added one.
                    if (photoURI != null && !photoURI.isEmpty()) {
                        if (skipCache) {
                            // Avoid caching the image when user adds photo to reminder
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);

                            // Stop skipping the cache once the last item is bound
                            if (cursor.isLast()) {
                                skipCache = false;
                            }

                        } else {
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }


                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, contact_number));
                        holder.phoneNumber.setVisibility(View.VISIBLE);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    holder.reminderTime.setText(DateUtils.formatDateTime(DeletedRemindersList.this, cursor.getLong(reminderDateIndex),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                    break;

                // Type 3 shows the note even when it is empty, and its only image is the photo
                // from file_path.
                case 3:

                    if (inActionMode) {
                        final int position = cursor.getPosition();
                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }

                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    if (inSearchMode) {
                        holder.note.setText(highlight(searchString, note));
                    } else {
                        holder.note.setText(note);
                    }


                    if (filePath != null && !filePath.isEmpty()) {
                        // file_path names a local file, loaded through a file URI and shown only
                        // when the column has text.
                        Picasso.with(DeletedRemindersList.this).load(Uri.fromFile(new File(filePath))).into(holder.photo);
                        holder.photo.setVisibility(View.VISIBLE);
                    } else {
                        holder.photo.setVisibility(View.GONE);
                    }

                    holder.reminderTime.setText(DateUtils.formatDateTime(DeletedRemindersList.this, cursor.getLong(reminderDateIndex),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                    break;

                // Same flow as type 2, with the email layout.
                case 4:
                    if (inActionMode) {

                        final int position = cursor.getPosition();

                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }

                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Add contact photo if user added one.
                    if (photoURI != null && !photoURI.isEmpty()) {
                        if (skipCache) {
                            // Avoid caching the image when user adds photo to reminder
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);

                            // Stop skipping the cache once the last item is bound
                            if (cursor.isLast()) {
                                skipCache = false;
                            }

                        } else {
                            Picasso.with(DeletedRemindersList.this)
                                    .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, contact_number));
                        holder.phoneNumber.setVisibility(View.VISIBLE);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    holder.reminderTime.setText(DateUtils.formatDateTime(DeletedRemindersList.this, cursor.getLong(reminderDateIndex),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    break;

                // Type 5 shows created_at instead of reminder_time and keeps the indicator
                // visible, while the check box is always hidden in this list.
                case 5:
                    holder.reminderTypeIndicator.setVisibility(View.VISIBLE);
                    holder.showOnCallScreen.setVisibility(View.GONE);
                    if (inActionMode) {

                        final int position = cursor.getPosition();

                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Add contact photo if user added one.
                    if (photoURI != null && !photoURI.isEmpty()) {
                        Picasso.with(DeletedRemindersList.this)
                                .load(Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri"))))
                                .placeholder(R.drawable.placeholder_no_contact_photo)
                                .into(holder.contactPic);
                    } else {
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.contactName.setText(contactName);
                        if (note != null && !note.isEmpty()) {
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // The created label and the formatted created_at time are joined with a colon.
                    holder.createdTime.setText(context.getString(R.string.created) + ": " + DateUtils.formatDateTime(DeletedRemindersList.this, cursor.getLong(createdTimeIndex), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    break;
            }
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Returns the old cursor without closing it, as CursorAdapter.swapCursor does.
            return super.swapCursor(newCursor);
        }

        /**
         * Holds views found once in newView; each type fills only the fields its layout has and
         * the rest stay null.
         */
        public class ViewHolder {
            CardView cardView;
            ImageView reminderTypeIndicator;
            TextView contactName;
            TextView phoneNumber;
            LinearLayout noteContainer;
            TextView note;
            ImageView contactPic;
            LinearLayout snoozeContainer;
            TextView snoozeTime;
            TextView reminderTime;
            TextView repeatText;
            ImageView photo;
            TextView createdTime;
            CheckBox showOnCallScreen;
        }
    }

    /**
     * Only action extra 2 turns search off; a missing extra reads as 0 and nothing happens.
     */
    public class CancelSearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get action
            int actionFlag = intent.getIntExtra("action", 0);

            // Cancel search
            switch (actionFlag) {

                // Calls showSearch(false), which clears the text and restarts the loader just as
                // the close button does.
                case 2:
                    //turn search off
                    showSearch(false);
                    break;
            }
        }
    }
}
