/*
 * Shows the user's call notes (rows with reminder_type 5 and active 1 from DBProvider) as a list
 * of cards that can be searched, sorted, edited, soft-deleted and acted on. A CursorLoader builds
 * its query from the current search mode, the search text and the saved sort choice. Each change
 * to these restarts the loader, and onLoadFinished hands the new cursor to TasksAdapter. The
 * adapter reads the fragment's shared flags (inSearchMode, inActionMode, activatedPositions,
 * skipCache) at bind time, so every change to them is followed by a loader restart or
 * notifyDataSetChanged. Tapping a row opens a bottom sheet of call, text, email, edit and delete
 * actions. Tapping a contact photo that has no photo URI links the row to a new contact through
 * the contacts app and onActivityResult.
 */
package com.ixlavan.callreminder;

import android.annotation.SuppressLint;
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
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
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixlavan.callreminder.premium_tour.PremiumTour;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own loader callback, so initLoader and restartLoader pass this object and
 * CALL_NOTE_LOADER is the single loader id used everywhere below.
 */
public class CallNotesList extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created with no cursor in onCreate; it only gets rows when onLoadFinished swaps in a loaded
     * cursor and drops them again in onLoaderReset.
     */
    private TasksAdapter adapter;
    private ListView mListView;
    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout emptyView;
    /**
     * Every initLoader and restartLoader call uses this id, so a restart replaces the one running
     * query instead of starting a second one.
     */
    private final int CALL_NOTE_LOADER = 103;
    /**
     * The two sort constants are the values stored under "call_note_sort_order" and match the item
     * indexes of the sort dialog; getSortOrder switches on them.
     */
    private final int SORT_BY_NAME = 0;
    private final int SORT_BY_SHOWN_ON_CALL_SCREEN = 1;
    /**
     * Holds the index picked in the sort dialog; it is reloaded from the saved preference each
     * time the dialog opens, so it is not the source of truth between openings.
     */
    private int sortSelection;
    MyApplication myApp;
    /**
     * Built in onResume from the theme color and used as the text color of search highlight spans;
     * it stays null until the first onResume.
     */
    private ColorStateList highlightColor;
    /**
     * Lower-cased with the captured locale on every keystroke; it feeds both the LIKE filter in
     * onCreateLoader and the spans drawn by highlight.
     */
    private String searchString = "";
    /**
     * Set true in onPrepareActionMode and false in onDestroyActionMode; bindView and the photo and
     * note click listeners switch behavior on it.
     */
    boolean inActionMode = false;
    /**
     * True while the search bar is shown; onCreateLoader chooses the filtered query and bindView
     * the highlighted text when it is set.
     */
    boolean inSearchMode = false;
    /**
     * Kept so onResume can finish a selection mode left open when the fragment was paused; cleared
     * when the mode is destroyed.
     */
    private ActionMode actionMode;
    /**
     * Holds whichever dialog was created last, so onStop can dismiss it and a list click can
     * dismiss the chooser that opened it.
     */
    private AlertDialog alertDialog;
    /**
     * Kept so onStop can dismiss an open action sheet.
     */
    private BottomSheet bottomSheet;
    /**
     * List positions checked in selection mode, in the order they were checked. The delete action
     * walks it to find rows, and bindView uses it to color selected cards.
     */
    private ArrayList<Integer> activatedPositions = new ArrayList<>();
    /**
     * The remaining view fields are looked up in onViewCreated and used by the search code.
     */
    private Toolbar searchBar;
    private EditText searchEditText;
    private ImageView cancelSearch;
    private ImageView searchKeyboard;
    /** The search field's input type: the text keyboard or the number pad. */
    private int keyboardType = InputType.TYPE_CLASS_TEXT;
    /**
     * Registered in onResume and unregistered in onStop, so search can only be closed by broadcast
     * while the fragment is resumed.
     */
    private CancelSearchReceiver cancelSearchReceiver;
    private InputMethodManager inputManager;
    /**
     * The broadcast action that CancelSearchReceiver listens for.
     */
    private IntentFilter filter = new IntentFilter(
            "com.ixlavan.callreminder.pro.cancel.search");
    /**
     * Set after a row is linked to a new contact so photos are loaded without Picasso's memory
     * cache; bindView sets it back to false when it binds the cursor's last row.
     */
    private boolean skipCache = false;
    /**
     * Request code for the contacts insert-or-edit screen, matched again in onActivityResult.
     */
    private final int ADD_TO_CONTACTS = 123;
    /**
     * A one-slot holder for the row id of the note being linked to a contact. It bridges the gap
     * between startActivityForResult and onActivityResult, which does not receive that id.
     */
    Bundle[] dataTransfer = new Bundle[]{null};
    /**
     * Captured once in onCreate and used to lower-case the search text and the text searched in
     * highlight, so both sides use the same case rules.
     */
    private Locale locale;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after
     * process death or a configuration change.
     */
    public CallNotesList() { }

    /**
     * Attaches an empty argument bundle; no arguments are read anywhere in the fragment.
     */
    public static CallNotesList newInstance() {
        CallNotesList fragment = new CallNotesList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers for options menu callbacks, creates the adapter and caches the input method
     * service before any view exists; the adapter must exist before onViewCreated attaches it to
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        myApp = (MyApplication) getActivity().getApplication();
        adapter = new TasksAdapter(getActivity(), null);
        locale = Locale.getDefault();
        inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to the container, as the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_call_notes_list, container,
                false);
    }

    /**
     * Looks up every view that later code touches. Nothing may use these fields before this runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchBar = (Toolbar) view.findViewById(R.id.search_tool_bar);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        cancelSearch = (ImageView) view.findViewById(R.id.cancelSearch);
        searchKeyboard = (ImageView) view.findViewById(R.id.keyboard);
        mListView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        // The adapter has no cursor yet, so the list starts empty until the first load finishes.
        mListView.setAdapter(adapter);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts the loader, restores the search state, then wires the search field, list touches,
     * item clicks and multi-select mode.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // If no loader exists yet, this builds the query with default state before the saved
        // search mode is restored. The restart in onResume then rebuilds the query with the
        // restored mode and text.
        getLoaderManager().initLoader(CALL_NOTE_LOADER, null, this);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("inSearchMode"))
                inSearchMode = savedInstanceState.getBoolean("inSearchMode");
            if (savedInstanceState.containsKey("searchString"))
                searchString = savedInstanceState.getString("searchString");
            // restoreKeyboard is only called when a keyboard type was saved; otherwise the field
            // keeps its default text input.
            if (savedInstanceState.containsKey("keyboardType")) {
                keyboardType = savedInstanceState.getInt("keyboardType");
                restoreKeyboard();
            }
            // showSearch puts the saved text back into the field. The text watcher is attached
            // further down this method, so that setText does not fire an extra loader restart
            // here.
            if (inSearchMode) {
                showSearch(true);
                // With restored text, the keyboard button shows the close icon (matching
                // onTextChanged) and the cursor goes to the end of the text.
                if (searchString.length() > 0) {
                    searchKeyboard
                            .setImageResource(R.drawable.ic_close);
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }
        }

        // The receiver is created here but only registered in onResume.
        cancelSearchReceiver = new CancelSearchReceiver();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i,
                                          int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,
                                      int i2) {
                // Each keystroke stores the lower-cased text and restarts the loader, so the LIKE
                // filter is rebuilt per character. For example, typing "An" stores "an" and
                // queries with "%an%".
                searchString = charSequence.toString().toLowerCase(locale);
                getLoaderManager().restartLoader(CALL_NOTE_LOADER, null,
                        CallNotesList.this);
                // An empty field gets back its keyboard-switch icon; any text turns the button
                // into a close icon, which toggleKeyboard then treats as a request to clear the
                // text.
                if (searchString.isEmpty())
                    restoreKeyboard();
                else searchKeyboard
                        .setImageResource(R.drawable.ic_close);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The button's meaning depends on the search text; see toggleKeyboard.
        searchKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleKeyboard();
            }
        });

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearch(false);
            }
        });

        // Hides the soft keyboard as soon as a finger touches the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    inputManager.hideSoftInputFromWindow(
                            searchEditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the touch unconsumed, so scrolling, item clicks and
                // long-press selection still work.
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // Moves the adapter's shared cursor to the tapped row and reads its fields before
                // the sheet opens; the listeners below use these copies, not the cursor, which may
                // be moved or swapped later.
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                final int type = cursor.getInt(cursor
                        .getColumnIndex("reminder_type"));
                final String contactId = cursor.getString(cursor
                        .getColumnIndex("contact_id"));
                cursor.getString(cursor
                        .getColumnIndex("photo_uri"));
                final String rowId = cursor.getString(cursor
                        .getColumnIndex("_id"));
                final String contactNumber = cursor.getString(cursor
                        .getColumnIndex("contact_number"));
                final int count = cursor.getInt(cursor
                        .getColumnIndex("count"));
                final String name = cursor.getString(cursor
                        .getColumnIndex("contact_name"));

                final boolean portraitMode = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT;

                // Only call-note rows (type 5) get an action sheet; any other type does nothing on
                // tap.
                switch (type) {
                    case 5:
                        // Three grid columns in portrait and five in landscape.
                        int bcolumns = portraitMode ? 3 : 5;
                        // The sheet's icon is the contact's low-resolution photo cut into a
                        // circle; with no photo, getRoundedBitmap falls back to the placeholder
                        // image.
                        bottomSheet = new BottomSheet.Builder(getActivity())
                                .icon(getRoundedBitmap(getContactPhoto(contactId, false)))
                                .sheet(R.menu.bs_call_note_med_gray)
                                .title(name + "   " + contactNumber)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The sheet reports the chosen menu item id through
                                        // "which".
                                        switch (which) {
                                            case R.id.delete: {
                                                    // A soft delete: active is set to 2 and the deletion
                                                    // time recorded, so the row drops out of this
                                                    // loader's active=1 query but stays in the table.
                                                    ContentValues values = new ContentValues();
                                                    values.put("active", 2);
                                                    values.put("date_deleted", System.currentTimeMillis());
                                                    getActivity().getContentResolver().update(DBProvider.CONTENT_URI,
                                                            values, "_id=?",
                                                            new String[]{rowId});
                                                    // Cancels the scheduled alarm for this note,
                                                    // identified by its count and reminder type.
                                                    myApp.cancelReminderAlarm(count, type);
                                                    // The snackbar is posted 450 ms later, once the
                                                    // sheet has closed; it receives the deleted row id
                                                    // and the count "1".
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MainActivity.showSnackBar(new String[]{rowId}, "1", 1);
                                                        }
                                                    }, 450);
                                                break;
                                            }

                                            case R.id.text:
                                                // The saved "sms_client" preference picks the
                                                // messaging route: 0 (the default) plain SMS, 1 a
                                                // chooser of SMS, WhatsApp and Viber, 2 WhatsApp, 3
                                                // Viber.
                                                switch (Integer.valueOf(myApp.getString("sms_client",
                                                        "0"))) {
                                                    case 0:
                                                        Utils.sendSms(getActivity(), contactNumber);
                                                        break;
                                                    case 1:
                                                        final String[] choices = {getString(R.string.sms_message),
                                                                getString(R.string.whatsapp_message), getString(R.string.viber_message)};
                                                        AlertDialog.Builder builder = new AlertDialog
                                                                .Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.dialog_sms_choice));
                                                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // The chosen item is identified by comparing its
                                                                // label with the three resource strings used to
                                                                // build the choices.
                                                                String selection = choices[i];
                                                                if (selection.equals(getString(R.string.sms_message))) {
                                                                    Utils.sendSms(getActivity(), contactNumber);
                                                                } else if (selection.equals(getString(R.string.whatsapp_message))) {
                                                                    // alertDialog still holds this chooser at this
                                                                    // point, so the chooser is closed before alertDialog
                                                                    // is reused below.
                                                                    alertDialog.dismiss();
                                                                    // The contact's WhatsApp numbers are looked up by
                                                                    // name and compared with the row's number after both
                                                                    // pass through Utils.formatPhoneNumber. Either
                                                                    // containing the other counts as a match, e.g.
                                                                    // formatted values 5551234 and 15551234 match, and
                                                                    // the first match wins.
                                                                    ArrayList<String> whatsAppNums = Utils.
                                                                            getWhatsAppNums(getActivity(), name);
                                                                    if (whatsAppNums.size() != 0) {
                                                                        String whatsAppNum = null;
                                                                        for (int x = 0; x < whatsAppNums.size(); x++) {
                                                                            if (Utils.formatPhoneNumber(whatsAppNums.get(x))
                                                                                    .contains(Utils
                                                                                            .formatPhoneNumber(contactNumber))
                                                                                    || Utils.formatPhoneNumber(contactNumber)
                                                                                    .contains(Utils
                                                                                            .formatPhoneNumber(whatsAppNums
                                                                                                    .get(x)))) {
                                                                                whatsAppNum = whatsAppNums.get(x);
                                                                                break;
                                                                            }
                                                                        }

                                                                        // If no WhatsApp number matches the row's number,
                                                                        // the user picks from all of the contact's WhatsApp
                                                                        // numbers in a dialog.
                                                                        if (whatsAppNum != null &&
                                                                                !whatsAppNum.isEmpty()) {
                                                                            Utils.sendWhatsApp(getActivity(), whatsAppNum);
                                                                        } else {
                                                                            alertDialog = Utils.
                                                                                    getWhatsAppNumbersDialog(getActivity(), whatsAppNums);
                                                                            alertDialog.show();
                                                                        }
                                                                    } else {
                                                                        // A contact with no WhatsApp numbers at all gets the
                                                                        // message sent to the row's own number.
                                                                        Utils.sendWhatsApp(getActivity(), contactNumber);
                                                                    }
                                                                } else if (selection.equals(getString(R.string.viber_message))) {
                                                                    Utils.sendViber(getActivity(), contactNumber);
                                                                }
                                                            }
                                                        });
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                        break;
                                                    // The same matching as the chooser's WhatsApp
                                                    // branch, but without asking first; the early break
                                                    // on an empty list skips the matching loop.
                                                    case 2:
                                                        ArrayList<String> whatsAppNums = Utils.
                                                                getWhatsAppNums(getActivity(), name);
                                                        if (whatsAppNums.size() == 0) {
                                                            Utils.sendWhatsApp(getActivity(), contactNumber);
                                                            break;
                                                        }
                                                        String whatsAppNum = null;
                                                        for (int x = 0; x < whatsAppNums.size(); x++) {
                                                            if (Utils.formatPhoneNumber(whatsAppNums.get(x))
                                                                    .contains(Utils
                                                                            .formatPhoneNumber(contactNumber))
                                                                    || Utils.formatPhoneNumber(contactNumber)
                                                                    .contains(Utils
                                                                            .formatPhoneNumber(whatsAppNums
                                                                                    .get(x)))) {
                                                                whatsAppNum = whatsAppNums.get(x);
                                                                break;
                                                            }
                                                        }

                                                        if (whatsAppNum != null &&
                                                                !whatsAppNum.isEmpty()) {
                                                            Utils.sendWhatsApp(getActivity(), whatsAppNum);
                                                        } else {
                                                            alertDialog = Utils.
                                                                    getWhatsAppNumbersDialog(getActivity(), whatsAppNums);
                                                            alertDialog.show();
                                                        }
                                                        break;
                                                    case 3:
                                                        Utils.sendViber(getActivity(), contactNumber);
                                                        break;
                                                }
                                                    break;

                                            case R.id.call:
                                                    Utils.call(getActivity(), contactNumber);
                                                break;

                                            case R.id.edit: {
                                                // Editing is a pro feature. Free users get a dialog
                                                // whose positive button opens the premium tour and
                                                // whose neutral button only closes the dialog.
                                                if (myApp.isPro()) {
                                                    Intent editReminder = new Intent(getActivity(),
                                                            EditCallNote.class);
                                                    editReminder.putExtra("row_id", rowId);
                                                    startActivity(editReminder);
                                                } else {
                                                    AlertDialog.Builder builder = new AlertDialog
                                                            .Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info),
                                                            new DialogInterface.OnClickListener() {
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

                                            case R.id.email: {
                                                // Each entry from getEmails is "address" plus a
                                                // newline plus a type label, so splitting on the
                                                // newline and taking part 0 yields the bare address.
                                                final CharSequence[] emails = getEmails(contactId);

                                                if (emails != null && emails.length > 0) {
                                                    // With several addresses the user picks one; with
                                                    // exactly one, the mail intent starts directly.
                                                    if (emails.length > 1) {
                                                        AlertDialog.Builder builder = new AlertDialog
                                                                .Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.select_email));
                                                        builder.setItems(emails, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int item) {
                                                                String[] email = emails[item].toString().split("\\n");
                                                                Intent i = Utils.getEmailIntent(getActivity(), email[0]);
                                                                startActivity(i);
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    } else {
                                                        String[] email = emails[0].toString().split("\\n");
                                                        Intent i = Utils.getEmailIntent(getActivity(), email[0]);
                                                        startActivity(i);
                                                    }
                                                } else {
                                                    // getEmails returns null on no rows or on a query
                                                    // error; both cases show this toast.
                                                    Toast.makeText(getActivity(),
                                                            R.string.no_email_address_found, Toast.LENGTH_LONG)
                                                            .show();
                                                }

                                                break;
                                            }

                                        }
                                        // Every action from the sheet ends search mode, returning
                                        // the list to the unfiltered view.
                                        if (inSearchMode) showSearch(false);
                                    }
                                }).grid().show();
                        break;
                }
            }
        });

        // Long-press starts a contextual selection mode in which taps check rows, driven by the
        // listener below.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean checked) {
                Integer mObject = i;
                if (checked) {
                    activatedPositions.add(mObject);
                } else {
                    activatedPositions.remove(mObject);
                }
                actionMode.setTitle(mListView.getCheckedItemCount() + " selected");
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater menuInflater = actionMode.getMenuInflater();
                menuInflater.inflate(R.menu.cab_menu, menu);
                CallNotesList.this.actionMode = actionMode;
                MyApplication.isPagerLocked = true;
                MainActivity.showTabs(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                inActionMode = true;
                getLoaderManager().restartLoader(CALL_NOTE_LOADER, null, CallNotesList.this);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.delete:
                        // Collects the ids of every checked row while soft-deleting each one
                        // (active 2 plus deletion time) and cancelling its alarm. Each row is
                        // found by moving the adapter's cursor to the stored list position.
                        final String[] deletedRowIds = new String[activatedPositions.size()];
                        ContentValues values = new ContentValues();
                        values.put("active", 2);
                        values.put("date_deleted", System.currentTimeMillis());

                        for (int x = 0; x < activatedPositions.size(); x++) {
                            adapter.getCursor().moveToPosition(activatedPositions.get(x));
                            deletedRowIds[x] = adapter.getCursor().getString(adapter.getCursor()
                                    .getColumnIndex("_id"));
                            getActivity().getContentResolver().
                                    update(DBProvider.CONTENT_URI, values, "_id=?",
                                            new String[]{deletedRowIds[x]});
                            final int count = adapter.getCursor().
                                    getInt(adapter.getCursor().getColumnIndex("count"));
                            final int reminderType = adapter.getCursor().
                                    getInt(adapter.getCursor().getColumnIndex("reminder_type"));
                            myApp.cancelReminderAlarm(count, reminderType);
                        }

                        // After a 350 ms delay, one snackbar reports all deleted ids and their
                        // count; finishing the mode then runs onDestroyActionMode.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.showSnackBar(deletedRowIds, String.valueOf(deletedRowIds.length), 1);
                            }
                        }, 350);
                        actionMode.finish();
                        return true;

                    case R.id.select_all:
                        // Clearing first lets the check callbacks rebuild the selection from
                        // scratch as each row is checked.
                        activatedPositions.clear();
                        int itemCount = mListView.getCount();
                        for (int x = 0; x < itemCount; x++) {
                            mListView.setItemChecked(x, true);
                        }
                        return true;

                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                activatedPositions.clear();
                adapter.notifyDataSetChanged();
                inActionMode = false;
                CallNotesList.this.actionMode = null;
                showSearch(false);
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Queries the contacts provider for every email row of the contact and returns one "address,
     * newline, upper-cased type label" entry per row. It returns null when the contact has no
     * emails or the query throws.
     */
    public CharSequence[] getEmails(String contactId) {
        CharSequence[] emailAddresses = null;
        Cursor emailCur;
        try {
            emailCur = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);

            if (emailCur.moveToFirst()) {
                // The array is sized from the row count and filled by stepping the cursor once per
                // index, so entry x is the x-th email row.
                emailAddresses = new String[emailCur.getCount()];
                for (int x = 0; x < emailCur.getCount(); x++) {
                    int type = emailCur.getInt(
                            emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    emailAddresses[x] = emailCur.getString(
                            emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) + "\n" +
                            getEmailType(type).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            // Closing happens only on the normal path; an exception jumps past this line to the
            // catch block.
            emailCur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emailAddresses;
    }

    /**
     * Maps a contact email type constant to a localized label; any type without a case, such as a
     * custom type, gets the "other" label.
     */
    private String getEmailType(int type) {
        String typeLabel;
        switch (type) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeLabel = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeLabel = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                typeLabel = getString(R.string.other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeLabel = getString(R.string.mobile);
                break;
            default:
                typeLabel = getString(R.string.other);
        }
        return typeLabel;
    }

    /**
     * Finds a WhatsApp number for a contact name in two steps: first the raw contact with
     * WhatsApp's account type and that exact display name, then that raw contact's WhatsApp
     * profile data row. Returns null if either step finds nothing.
     */
    public String getWhatsAppNumber(String contactName) {
        String number = null;

        String whatsAppRawContactId = null;

        Cursor rawFetch = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " +
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?",
                new String[]{"com.whatsapp", contactName}, null);
        // Only the first raw contact with that name is used.
        if (rawFetch.moveToFirst())
            whatsAppRawContactId = rawFetch.getString(
                    rawFetch.getColumnIndex(ContactsContract.RawContacts._ID));

        if (rawFetch != null) rawFetch.close();

        if (whatsAppRawContactId != null && !whatsAppRawContactId.isEmpty()) {
            Cursor dataFetch = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA3},
                    ContactsContract.Data.MIMETYPE + " = ? AND " +
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                    new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", whatsAppRawContactId},
                    null);

            if (dataFetch.moveToFirst()) {
                // The profile row's DATA3 value is read, and a leading "Message " prefix is
                // removed to leave the number.
                number = dataFetch.getString(0);
                if (number.startsWith("Message ")) {
                    number = number.replace("Message ", "");
                }
            }

            if (dataFetch != null) dataFetch.close();
        }

        return number;
    }


    /**
     * Builds the query for the list from the current search mode and text; the sort order is fixed
     * at creation, so sort changes need a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {"ringtone",
                "_id", "contact_id", "contact_name",
                "contact_number", "reminder_time",
                "rrule", "created_at", "photo_uri",
                "note", "repeat_text", "active",
                "reminder_type", "count", "show_on_call_screen",
                "snooze_time"};

        String selection;
        String[] arg;

        if (!inSearchMode) {
            // Outside search, the list holds every active call note.
            selection = "active=? AND reminder_type=?";
            arg = new String[]{"1", String.valueOf(5)};
        } else {
            // Search wraps the text in % wildcards for a substring match. The three OR'd clauses
            // each repeat the active and type tests because SQL binds AND tighter than OR, so each
            // branch must be filtered on its own.
            String searchArg = "%" + searchString + "%";
            selection = "active=? AND reminder_type=? AND "
                    + "contact_name LIKE ? OR " +

                    "active=? AND reminder_type=? AND "
                    + "note LIKE ? OR " +

                    "active=? AND reminder_type=? AND "
                    + "replace(replace(replace(replace(contact_number,'(', ''), ')', ''), ' ', ''),'-', '')"
                    + " LIKE ?";
            // Nine arguments in the same order as the nine placeholders: active, type and pattern
            // for name, then note, then number.
            arg = new String[]{
                    "1", String.valueOf(5), searchArg,
                    "1", String.valueOf(5), searchArg,
                    "1", String.valueOf(5), searchArg
            };
        }

        return new CursorLoader(getActivity(), DBProvider.CONTENT_URI, projection
                , selection, arg, getSortOrder());
    }

    /**
     * swapCursor, unlike changeCursor, does not close the old cursor, which the loader manager
     * owns. The empty view is shown only when the query returned no rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (data.getCount() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        // Search bar and highlight color are refreshed here so a theme color changed elsewhere
        // shows on return.
        searchBar.setBackgroundColor(myApp.getThemeColor());
        // A selection mode still open from before the pause is ended, which also clears the
        // selection state.
        if (actionMode != null) {
            actionMode.finish();
        }
        // Reloading here rebuilds the query with any restored search state and shows rows changed
        // while the fragment was away.
        getLoaderManager().restartLoader(CALL_NOTE_LOADER, null, this);
        getActivity().registerReceiver(cancelSearchReceiver,
                filter);
        // A color state list with one empty state set matches every state, so highlighted text
        // uses the theme color in all states.
        highlightColor = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{myApp.getThemeColor()}
        );
        super.onResume();
    }

    /**
     * Unregistering a receiver that is not registered throws, so the call is guarded. Open sheets
     * and dialogs are dismissed so none stays attached to a stopped window.
     */
    @Override
    public void onStop() {
        try {
            getActivity().unregisterReceiver(cancelSearchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bottomSheet != null && bottomSheet.isShowing())
            bottomSheet.dismiss();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        super.onStop();
    }

    /**
     * These three keys are read back in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("inSearchMode", inSearchMode);
        outState.putString("searchString", searchString);
        outState.putInt("keyboardType", keyboardType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the search and sort items to the toolbar.
        inflater.inflate(R.menu.call_note_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        switch (item.getItemId()) {
            // Opening search hides tabs and the action bar and focuses the field.
            case R.id.action_search:
                showSearch(true);
                break;

            case R.id.action_sort:
                // The dialog opens with the saved sort choice preselected; picking an item saves
                // it, closes the dialog and restarts the loader so getSortOrder takes effect.
                sortSelection = myApp.getInt("call_note_sort_order", 0);
                builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.sort_call_notes));
                builder.setSingleChoiceItems(getResources()
                        .getStringArray(R.array.call_note_sort_options), sortSelection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sortSelection = i;
                                alertDialog.dismiss();
                                myApp.putInt("call_note_sort_order", sortSelection);
                                getLoaderManager().restartLoader(CALL_NOTE_LOADER, null,
                                        CallNotesList.this);
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds rows to card views by reminder type: the row's reminder_type is its view type, newView
     * inflates and wires a layout once per type, and bindView fills it from the current row. Click
     * listeners set in newView find their row at click time, because the same view is recycled for
     * different rows.
     */
    public class TasksAdapter extends CursorAdapter {

        public TasksAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Moves the shared cursor to the asked position to read its type, so callers must not rely
         * on the cursor position afterwards. The returned type must lie in 0..5 to fit the six
         * view types declared below.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            int type = cursor.getInt(cursor
                    .getColumnIndex("reminder_type"));
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Ids given to the list, including those passed to the selection callback, are row
         * positions, not database _id values.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one holder per view and fills only the fields that the type's layout has, so
         * unset fields stay null for other types.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int type = getItemViewType(cursor.getPosition());
            View v = null;
            ViewHolder holder = new ViewHolder();

            // In this fragment the loader selects only type 5 rows, so only that branch is reached
            // here; the other branches serve rows of types 1 to 3.
            switch (type) {
                case 1:
                    v = inflater.inflate(R.layout.call_reminder_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // During selection mode, photo taps on this layout do nothing.
                            if (!inActionMode) {
                                Cursor cursor = adapter.getCursor();
                                // The row is found from the position of the photo's parent view,
                                // so the cursor row matches whatever row this recycled view
                                // currently shows.
                                int position = mListView.getPositionForView((View) v.getParent());
                                cursor.moveToPosition(position);
                                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                // The quick-contact card opens only when the row has a photo URI;
                                // the spin animation plays either way.
                                if (photoUri != null && !photoUri.isEmpty()) {
                                    final Uri uri = Uri.parse(cursor.
                                            getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), v,
                                            uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }
                                // A single 360-degree turn about the view's center lasting one
                                // second.
                                RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                                        0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setDuration(1000);
                                rotate.setRepeatCount(0);
                                v.setAnimation(rotate);
                                v.startAnimation(rotate);
                            }
                        }
                    });

                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Cursor cursor = adapter.getCursor();
                            int position = mListView.getPositionForView((View) v.getParent());
                            cursor.moveToPosition(position);
                            // The note is captured when the dialog opens, so Share sends the
                            // stored text, not unsaved edits in the field.
                            final String note = cursor.getString(cursor.getColumnIndex("note"));
                            final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                            @SuppressLint("InflateParams") final View input = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.edit_text_view, null);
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
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            // Save writes the field's text to the note column of this row id.
                            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ContentValues values = new ContentValues();
                                    values.put("note", inputText.getText().toString());
                                    getActivity().getContentResolver().
                                            update(DBProvider.CONTENT_URI, values, "_id=?",
                                                    new String[]{rowId});
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The share sheet is shown 100 ms later, after the editing
                                    // dialog has closed.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getShareActions(note)
                                                    .title(R.string.share_note_text)
                                                    .limit(R.integer.no_limit).build().show();
                                        }
                                    }, 100);
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            // The floating button is hidden while the editor is open, and every
                            // button and the dismiss listener show it again.
                            final Dialog editor = builder.show();
                            MainActivity.showFabBtn(false);
                            // Once the field takes focus, the dialog window is told to keep the
                            // soft keyboard open; requestFocus below triggers that.
                            inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        editor.getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });
                            inputText.requestFocus();
                        }
                    });
                    break;

                // Same wiring as type 1 with the SMS card layout.
                case 2:
                    v = inflater.inflate(R.layout.sms_reminder_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v.findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!inActionMode) {
                                Cursor cursor = adapter.getCursor();
                                int position = mListView.getPositionForView((View) v.getParent());
                                cursor.moveToPosition(position);
                                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                if (photoUri != null && !photoUri.isEmpty()) {
                                    final Uri uri = Uri.parse(cursor.
                                            getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), v,
                                            uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }
                                RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                                        0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                                rotate.setDuration(1000);
                                rotate.setRepeatCount(0);
                                v.setAnimation(rotate);
                                v.startAnimation(rotate);
                            }
                        }
                    });

                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Cursor cursor = adapter.getCursor();
                            int position = mListView.getPositionForView((View) v.getParent());
                            cursor.moveToPosition(position);
                            final String note = cursor.getString(cursor.getColumnIndex("note"));
                            final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                            @SuppressLint("InflateParams") final View input = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.edit_text_view, null);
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
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ContentValues values = new ContentValues();
                                    values.put("note", inputText.getText().toString());
                                    getActivity().getContentResolver().
                                            update(DBProvider.CONTENT_URI, values, "_id=?",
                                                    new String[]{rowId});
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getShareActions(note).title(getString(R.string.share_note_text))
                                                    .limit(R.integer.no_limit).build().show();
                                        }
                                    }, 100);
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    MainActivity.showFabBtn(true);
                                }
                            });
                            final Dialog editor = builder.show();
                            MainActivity.showFabBtn(false);
                            inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        editor.getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });
                            inputText.requestFocus();
                        }
                    });
                    break;

                // Type 3 cards have no contact, so there is no photo, name or phone listener to
                // set up.
                case 3:
                    v = inflater.inflate(R.layout.misc_reminder_list_item, parent, false);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    break;

                // Call-note cards add a created time, a show-on-call-screen box and different
                // photo and note behavior.
                case 5:
                    v = inflater.inflate(R.layout.call_note_list_item, parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.contactPic = (ImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.createdTime = (TextView) v.findViewById(R.id.createdTime);
                    holder.showOnCallScreen = (CheckBox) v.findViewById(R.id.showOnCallScreen);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);

                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is taken before the mode check because both branches
                            // need it.
                            final int position = mListView.getPositionForView((View) v.getParent());
                            if (!inActionMode) {
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                String photoUri = cursor.getString(cursor
                                        .getColumnIndex("photo_uri"));
                                final String rowId = cursor.getString(cursor
                                        .getColumnIndex("_id"));
                                final String contactNumber = cursor.getString(cursor
                                        .getColumnIndex("contact_number"));
                                if (photoUri != null && !photoUri.isEmpty()) {
                                    final Uri uri = Uri.parse(cursor.
                                            getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), v,
                                            uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    // No photo URI means the row is not linked to a saved contact,
                                    // so the user is offered to add the number to contacts.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                                            .AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // keep the current orientation while the contacts app is open
                                            if (getResources().getConfiguration().orientation ==
                                                    Configuration.ORIENTATION_PORTRAIT) {
                                                getActivity().setRequestedOrientation(ActivityInfo
                                                        .SCREEN_ORIENTATION_PORTRAIT);
                                            } else {
                                                getActivity().setRequestedOrientation(ActivityInfo
                                                        .SCREEN_ORIENTATION_LANDSCAPE);
                                            }
                                            // The row id is parked in dataTransfer for
                                            // onActivityResult. The extra asks the contacts editor
                                            // to finish after saving so control returns here.
                                            Bundle myData = new Bundle();
                                            myData.putString("row_id", rowId);
                                            dataTransfer[0] = myData;
                                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                                    contactNumber);
                                            intent.putExtra("finishActivityOnSaveCompleted", true);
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
                                }
                            } else {
                                // In selection mode a photo tap toggles the row's check state,
                                // which calls the selection listener.
                                if (activatedPositions.contains(position)) {
                                    mListView.setItemChecked(position, false);
                                } else {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });

                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = mListView.getPositionForView((View) v.getParent());
                            if (!inActionMode) {
                                // Note editing on call-note cards is pro only; a free user's tap
                                // does nothing.
                                if (myApp.isPro()) {
                                    Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);
                                    final String note = cursor.getString(cursor
                                            .getColumnIndex("note"));
                                    final String rowId = cursor.getString(cursor
                                            .getColumnIndex("_id"));

                                    @SuppressLint("InflateParams") final View input = LayoutInflater.from(getActivity())
                                            .inflate(R.layout.edit_text_view, null);
                                    final EditText inputText = (EditText) input.findViewById(R.id.noteEditText);
                                    inputText.setText(cursor.getString(cursor.getColumnIndex("note")));
                                    inputText.setSelection(inputText.getText().length());

                                    AlertDialog.Builder builder = new AlertDialog
                                            .Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(input);
                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ContentValues values = new ContentValues();
                                            values.put("note", inputText.getText().toString());
                                            getActivity().getContentResolver().
                                                    update(DBProvider.CONTENT_URI, values, "_id=?",
                                                            new String[]{rowId});
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getShareActions(note).title(getString(R.string.share_note_text))
                                                            .limit(R.integer.no_limit).build().show();
                                                }
                                            }, 100);
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    final Dialog editor = builder.show();
                                    MainActivity.showFabBtn(false);
                                    inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                editor.getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                        .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            }
                                        }
                                    });
                                    inputText.requestFocus();
                                }
                            } else {
                                // In selection mode a note tap toggles the row's check state, as a
                                // photo tap does.
                                if (activatedPositions.contains(position)) {
                                    mListView.setItemChecked(position, false);
                                } else {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });

                    holder.showOnCallScreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Cursor cursor = adapter.getCursor();
                            final int position = mListView.getPositionForView((View) v.getParent());
                            cursor.moveToPosition(position);
                            ContentValues values = new ContentValues();
                            // Writes the box's new checked state for this row; bindView later
                            // reads the column back as an int and checks the box only for 1.
                            values.put("show_on_call_screen", ((CheckBox) v).isChecked());
                            String selection = "_id=?";
                            // The row's _id is read as an int and turned back into a string for
                            // the selection argument.
                            String[] arg = new String[] {String.valueOf(cursor.getInt(
                                    cursor.getColumnIndex("_id")))};
                            getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values,
                                    selection, arg);
                        }
                    });

                    break;
            }

            // The holder is stored as the tag so bindView can reach the views without another
            // lookup.
            v.setTag(holder);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Delegates to CursorAdapter, which moves the cursor and calls newView for new views
            // and bindView for each view.
            View v = super.getView(position, convertView, parent);
            return v;
        }

        /**
         * Fills a view from the cursor's current row. The branch must match the type newView used
         * for this view, since each branch touches only the holder fields that type filled.
         */
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            // Column indexes are looked up by name on each bind, so projection order in
            // onCreateLoader does not matter.
            final ViewHolder holder = (ViewHolder) view.getTag();
            final int typeCol = cursor.getColumnIndex("reminder_type");
            final int nameCol = cursor.getColumnIndex("contact_name");
            final int photoUriCol = cursor.getColumnIndex("photo_uri");
            final int noteCol = cursor.getColumnIndex("note");
            final int reminderDateCol = cursor.getColumnIndex("reminder_time");
            final int repeatTextCol = cursor.getColumnIndex("repeat_text");
            final int showOnCallScreenCol = cursor.getColumnIndex("show_on_call_screen");
            final int snoozeTimeCol = cursor.getColumnIndex("snooze_time");
            final int contactNumberCol = cursor.getColumnIndex("contact_number");
            final int createdTimeCol = cursor.getColumnIndex("created_at");

            final String photoUri = cursor.getString(photoUriCol);
            final long snoozeTime = cursor.getLong(snoozeTimeCol);
            final String note = cursor.getString(noteCol);
            final String contactName = cursor.getString(nameCol);
            cursor.getString(repeatTextCol);
            final String contactNumber = cursor.getString(contactNumberCol);

            int type = cursor.getInt(typeCol);
            switch (type) {
                case 1:
                    // handle highlighted list item
                    if (inActionMode) {
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(
                                    getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(
                                    getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(
                                getResources().getColor(R.color.card_background));
                    }

                    // fill pic if available or show placeholder
                    if (photoUri != null && !photoUri.isEmpty()) {
                        // After a contact is linked, photos are reloaded without Picasso's memory
                        // cache so the new picture appears. The flag is cleared once the cursor's
                        // last row is bound.
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri)).memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            if (cursor.isLast()) {
                                skipCache = false;
                            }
                        } else {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        holder.contactPic.setImageResource(R.drawable.placeholder_no_contact_photo);
                    }

                    // fill text fields
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, contactNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);
                        // An empty or null note hides the whole note container instead of showing
                        // an empty box.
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

                    // A non-zero snooze time means the reminder is snoozed: the snooze time is
                    // shown and the regular time gets the "next" prefix. With zero only the
                    // regular time shows.
                    if (snoozeTime != 0) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(),
                                snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    break;

                case 2:
                    // handle highlighted list item
                    if (inActionMode) {
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {
                        // fill pic
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri)).memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            if (cursor.isLast())
                                skipCache = false;
                        } else {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        holder.contactPic.setImageResource(R.drawable.placeholder_no_contact_photo);
                    }

                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, contactNumber));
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

                    if (snoozeTime != 0) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(),
                                snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    break;

                case 3:
                    // handle highlighted list item
                    if (inActionMode) {
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Type 3 rows have only a note to search, so only the note is highlighted.
                    if (inSearchMode)
                        holder.note.setText(highlight(searchString, note));
                    else
                        holder.note.setText(note);

                    if (snoozeTime != 0) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);
                        holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(),
                                snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                        holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        holder.reminderTime.setText(DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(reminderDateCol), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    break;

                // Call-note cards: selection color, photo, highlighted name and note, created time
                // and the call-screen box.
                case 5:
                    // handle highlighted list item
                    if (inActionMode) {
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)) {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {
                        // fill pic
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri)).memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            if (cursor.isLast())
                                skipCache = false;
                        } else {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    } else {
                        // Unlinked call notes show the add-contact placeholder, which fits the
                        // add-to-contacts prompt a photo tap opens.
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

                    // Created time is shown with date, time and short month name.
                    holder.createdTime.setText(context.getString(R.string.created) + ": " +
                            DateUtils.formatDateTime(getActivity(),
                                cursor.getLong(createdTimeCol),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_ABBREV_MONTH));

                    // The checkbox is set on every bind, so a recycled view never keeps the
                    // previous row's state.
                    if (cursor.getInt(showOnCallScreenCol) == 1) {
                        holder.showOnCallScreen.setChecked(true);
                    } else {
                        holder.showOnCallScreen.setChecked(false);
                    }
                    break;
            }
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Returns the old cursor unclosed, as onLoadFinished relies on.
            return super.swapCursor(newCursor);
        }

        /**
         * View references for one card; which fields are set depends on the layout chosen in
         * newView.
         */
        public class ViewHolder {
            TextView contactName;
            ImageView contactPic;
            TextView note;
            LinearLayout snoozeContainer;
            TextView snoozeTime;
            LinearLayout noteContainer;
            TextView phoneNumber;
            TextView reminderTime;
            TextView repeatText;
            TextView createdTime;
            CheckBox showOnCallScreen;
            ImageView reminderTypeIndicator;
            CardView cardView;
        }
    }

    /**
     * Closes search when a broadcast with the cancel-search action arrives with the int extra
     * "action" equal to 2; a missing extra reads as 0 and is ignored.
     */
    public class CancelSearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("action", 0)) {
                case 2:
                    showSearch(false);
                    break;
            }
        }
    }

    /**
     * Applies the saved keyboard type to the field. The icon shows the other option: the number
     * pad icon while on text input, the keyboard icon while on numbers.
     */
    private void restoreKeyboard() {
        if (keyboardType == InputType.TYPE_CLASS_TEXT) {
            searchKeyboard
                    .setImageResource(R.drawable.ic_number_pad);
            searchEditText
                    .setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchKeyboard
                    .setImageResource(R.drawable.ic_keyboard);
            searchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * With an empty field the button flips between text and number input, saves the choice for
     * state saving and shows the keyboard. With text present the button is the close icon and
     * clears the field, which makes onTextChanged restore the icon.
     */
    private void toggleKeyboard() {
        if (searchString.isEmpty()) {
            if (searchEditText.getInputType() == InputType.TYPE_CLASS_TEXT) {
                keyboardType = InputType.TYPE_CLASS_NUMBER;
                searchKeyboard
                        .setImageResource(R.drawable.ic_keyboard);
            } else {
                keyboardType = InputType.TYPE_CLASS_TEXT;
                searchKeyboard
                        .setImageResource(R.drawable.ic_number_pad);
            }
            searchEditText.setInputType(keyboardType);
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText,
                    InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchEditText.setText("");
        }
    }

    /**
     * Builds a grid sheet with one item per installed activity that accepts plain-text
     * ACTION_SEND. Each item's id is its index in the resolved list, so the listener's "which"
     * selects the matching activity directly.
     */
    private BottomSheet.Builder getShareActions(String note) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, note);
        final BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).grid();
        final PackageManager pm = getActivity().getPackageManager();
        final List list = pm.queryIntentActivities(shareIntent, 0);
        int i = 0;
        while (i < list.size()) {
            builder.sheet(i, ((ResolveInfo) list.get(i)).loadIcon(pm), ((ResolveInfo) list.get(i)).loadLabel(pm));
            i++;
        }
        builder.listener(new DialogInterface.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // The share intent is cloned and aimed at the chosen activity's package and class,
                // so it goes straight there instead of through a system chooser.
                final ActivityInfo activity = ((ResolveInfo) list.get(which)).activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                final Intent newIntent = (Intent) shareIntent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                getActivity().startActivity(newIntent);
            }
        });
        // Sets the initial grid row limit; the note editor callers override it with no_limit
        // before building.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;

    }

    /**
     * Switches search mode on or off and keeps the tabs, action bar, search bar, keyboard, shared
     * app flags and loader in step with it.
     */
    private void showSearch(boolean show) {
        if (show) {
            MainActivity.showTabs(false);
            searchBar.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            if (searchEditText != null) {
                searchEditText.requestFocus();
                // Puts the current search text back into the field; once the watcher is attached
                // this also restarts the loader.
                searchEditText.setText(searchString);
                inputManager.showSoftInput(searchEditText,
                        InputMethodManager.SHOW_IMPLICIT);
            }
            // The app-wide flags tell other screens that search is active and that the pager must
            // not be swiped.
            MyApplication.isSearchActive = true;
            MyApplication.isPagerLocked = true;
            inSearchMode = true;
        } else {
            // State is reset before the field is cleared, so the watcher's own restart already
            // builds the unfiltered query.
            searchString = "";
            MyApplication.isSearchActive = false;
            MainActivity.showTabs(true);
            searchBar.setVisibility(View.GONE);
            MyApplication.isPagerLocked = false;
            inSearchMode = false;
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            if (searchEditText != null) {
                searchEditText.setText("");
                inputManager.hideSoftInputFromWindow(
                        searchEditText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // A final restart makes sure the unfiltered list loads even if the field was already
            // empty and no text change fired.
            getLoaderManager().restartLoader(CALL_NOTE_LOADER, null,
                    CallNotesList.this);
        }
    }

    /**
     * Maps the saved sort choice to an ORDER BY clause. Choice 0 and any unknown value sort by
     * name, then reminder time ascending. Choice 1 gives "show_on_call_screen DESC, contact_name",
     * so checked notes come first.
     */
    private String getSortOrder() {
        String sortOrder;
        switch (myApp.getInt("call_note_sort_order", 0)) {
            case SORT_BY_NAME:
                sortOrder = "contact_name" + "," +
                        "reminder_time" + " ASC";
                break;
            case SORT_BY_SHOWN_ON_CALL_SCREEN:
                sortOrder = "show_on_call_screen" + " DESC, " +
                        "contact_name";
                break;
            default:
                sortOrder = "contact_name" + "," +
                        "reminder_time" + " ASC";
                break;
        }
        return sortOrder;
    }

    /**
     * Opens the contact's photo stream from the contacts provider by numeric contact id and
     * decodes it. Returns null when the id is null, the contact has no photo, or parsing the id or
     * decoding throws.
     */
    private Bitmap getContactPhoto(String contactId, boolean highRes){
        Bitmap photo = null;

        if(contactId != null) {
            try {
                InputStream inputStream = ContactsContract.Contacts.
                        openContactPhotoInputStream(getActivity().getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                new Long(contactId)), highRes);

                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return photo;
    }

    /**
     * Center-crops the bitmap to a square and rounds it into a circle. A null bitmap becomes the
     * no-photo placeholder first.
     */
    private Drawable getRoundedBitmap(Bitmap bitmap) {
        Bitmap squareBitmap = null;

        if (bitmap == null) bitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.placeholder_no_contact_photo);

        // Wide images are cut horizontally. For example, 200x120 gives a start x of 100-60 = 40
        // and a 120x120 square. Tall images are cut the same way vertically: 120x200 starts at y
        // 40.
        if(bitmap.getWidth() >= bitmap.getHeight()) {
            squareBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 -
                            bitmap.getHeight() / 2, 0,
                    bitmap.getHeight(), bitmap.getHeight());
        } else {
            squareBitmap = Bitmap.createBitmap(bitmap, 0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(), bitmap.getWidth());
        }

        final RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getResources(), squareBitmap);
        // A corner radius of half the square's side makes the drawable a full circle.
        mDrawable.setCornerRadius(squareBitmap.getWidth() / 2);
        mDrawable.setAntiAlias(true);
        return mDrawable;
    }

    /**
     * Returns the text with the first occurrence of the search text in bold theme color, or the
     * plain text if there is no match.
     */
    public CharSequence highlight(String search, String originalText) {
        CharSequence text = originalText;
        // ignore case and accents
        // the same thing should have been done for the search text

        String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        // The match test uses the accent-stripped text. For "José" and search "jo", the normalized
        // "jose" matches at 0.
        int start = normalizedText.indexOf(search);
        if (start >= 0) { // not-found is -1
            // highlight ranges of Spannable spans here
            int startPos = originalText.toLowerCase(locale).indexOf(searchString);
            int endPos = startPos + searchString.length();
            if (startPos != -1) {
                Spannable spannable = new SpannableString(originalText);
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null);
                spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = spannable;
            }
        }

        return text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add-to-contacts result updates the row; the orientation lock is
        // released below in every case.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
                case ADD_TO_CONTACTS:
                    Bundle myData = dataTransfer[0];
                    if (myData != null) {
                        // The returned contact URI's last path segment is the new contact id. It
                        // is turned into a lookup URI to fetch the display name and is stored as
                        // the row's photo_uri.
                        String contactId = data.getData().getLastPathSegment();
                        String rowId = myData.getString("row_id");
                        if (contactId != null && rowId != null) {
                            Uri contactUri = Utils.getLookUpUri(Long.valueOf(contactId));
                            String contactName = Utils.getContactName(getActivity(),
                                    contactUri.toString());
                            String selection = "_id=?";
                            String[] args = new String[]{rowId};

                            ContentValues values = new ContentValues();
                            values.put("contact_id", contactId);
                            values.put("photo_uri", contactUri.toString());
                            values.put("contact_name", contactName);

                            getActivity().getContentResolver().update(DBProvider.CONTENT_URI,
                                    values, selection, args);
                        }
                        // Forces a cache-bypassing photo reload on the next bind and reloads the
                        // list so the linked name and photo appear.
                        skipCache = true;
                        getLoaderManager().restartLoader(CALL_NOTE_LOADER, null, this);
                    }
                    break;
            }
        }
        // Releases the orientation lock set before the contacts app was opened.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
