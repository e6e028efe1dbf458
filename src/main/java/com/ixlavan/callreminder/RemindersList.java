/*
 * Shows the active reminders from DBProvider as a card list in a support Fragment, loaded through
 * a CursorLoader whose query depends on the search state, a drawer-selection preference and a
 * sort-order preference. TasksAdapter inflates one card layout per reminder_type and binds names,
 * notes, times and contact photos from the shared cursor. Tapping a card opens a bottom sheet of
 * actions built for that type, while a long press starts a multi-select action mode whose
 * positions are kept in activatedPositions for bulk deletion. The search bar, the broadcast
 * receiver, the sort dialog and onActivityResult all restart the same loader, and static flags on
 * MyApplication and MainActivity lock the pager and hide the tabs while search or selection is
 * active.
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
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader callbacks itself, so onCreateLoader, onLoadFinished and onLoaderReset
 * below are the only path by which rows reach the adapter; every other part of the fragment
 * changes state and then restarts the loader with id REMINDERS_LOADER instead of touching the
 * cursor directly.
 */
public class RemindersList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Action string that CancelSearchReceiver listens for; it is registered in onActivityCreated
     * and unregistered in onDestroyView, so broadcasts sent with this action only reach the
     * fragment while its view exists.
     */
    private IntentFilter                    filter                  = new IntentFilter("com.ixlavan.callreminder.pro.cancel.search");
    /**
     * Request code passed to startActivityForResult by the add-to-contacts prompts in newView and
     * matched again in onActivityResult; both sides must use this same value or the returned
     * contact is never written back to the row.
     */
    private final int                       ADD_TO_CONTACTS         = 123;
    /**
     * Single loader id shared by initLoader and every restartLoader call, so each restart replaces
     * the one query rather than creating a second loader.
     */
    private final int                       REMINDERS_LOADER        = 101;
    /**
     * These four values are the indices of the entries in the sort dialog list and are compared
     * against the stored "reminder_sort_order" preference in getSortOrder; the dialog's item order
     * and these numbers have to stay aligned.
     */
    private final int                       SORT_BY_NAME            = 0;
    private final int                       SORT_BY_TIME_ASC        = 1;
    private final int                       SORT_BY_TIME_DESC       = 2;
    private final int                       SORT_BY_TYPE            = 3;

    /**
     * Lower-cased copy of the search box text, written by the TextWatcher and read by
     * onCreateLoader and highlight; it starts empty and is reset to empty whenever search is
     * closed.
     */
    private String                          searchString            = "";
    private BottomSheet                     bottomSheet;
    private ImageView                       cancelSearch;
    private ImageView                       searchKeyboard;
    private EditText                        searchEditText;
    private Toolbar                         searchBar;
    /**
     * Created in onCreate with no cursor and attached to the list in onViewCreated; the loader
     * later swaps real cursors in, so it must exist before initLoader runs.
     */
    private TasksAdapter                    adapter;
    private ListView                        mListView;
    /**
     * One shared slot for whichever dialog is on screen; each builder overwrites it, onStop
     * dismisses whatever it holds, and several click handlers call dismiss on it, which acts on
     * the most recently assigned dialog.
     */
    private AlertDialog                     alertDialog;
    private Locale                          locale;
    /**
     * Built in onResume from the theme colour and used by highlight for the bold match span; it
     * stays null until the first onResume.
     */
    private ColorStateList                  highlightColor;
    private LinearLayout                    emptyView;
    private CancelSearchReceiver            cancelSearchReceiver;
    private InputMethodManager              inputManager;
    private ActionMode                      actionMode;
    /**
     * Both flags are read while binding rows and building the query: inActionMode switches card
     * colours and makes photo and note taps toggle selection, and inSearchMode switches the query
     * to the LIKE search and enables highlighting.
     */
    boolean                                 inActionMode            = false;
    boolean                                 inSearchMode            = false;
    /**
     * Holds list positions (not row ids) of the checked cards while in action mode; positions are
     * only valid for the cursor that was current when they were checked.
     */
    private ArrayList<Integer>              activatedPositions      = new ArrayList<>();
    MyApplication                           myApp;
    /**
     * Remembers whether the search box uses the text or the number keyboard; it is saved in
     * onSaveInstanceState and reapplied by restoreKeyboard after recreation.
     */
    private int                             keyboardType            = InputType.TYPE_CLASS_TEXT;
    /**
     * Set after a contact is added so the next bind reloads contact photos without the image
     * memory cache; binding sets it back to false when it reaches the last row of the cursor.
     */
    private boolean                         skipCache               = false;
    /**
     * Read from the "use_relative_time" preference in onResume; true shows times as relative
     * strings, false as absolute date and time.
     */
    private boolean                         useRelativeTime         = true;
    /**
     * Index of the chosen sort option; loaded from the preference before the dialog opens and
     * written back when the user picks an entry.
     */
    private int                             sortSelection;

    // This is used to pass the row id string from RemindersList to onActivityResult
    Bundle[] dataTransfer                                           = new Bundle[] { null };

    /**
     * The platform recreates fragments through a public no-argument constructor, so this must stay
     * even though newInstance is the normal entry point.
     */
    public RemindersList() { }

    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments back.
     */
    public static RemindersList newInstance() {
        RemindersList fragment = new RemindersList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before the view exists, so it only prepares non-view state: it enables the options
     * menu, caches the application object, locale and input manager, and creates the adapter with
     * a null cursor that onLoadFinished fills later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        myApp = (MyApplication) getActivity().getApplication();
        adapter = new TasksAdapter(getActivity(), null);
        locale = Locale.getDefault();
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout that holds the search toolbar, the list with the platform list id, and
     * the empty-state view looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reminders_list, container, false);
    }

    /**
     * Looks up the views once and attaches the adapter created in onCreate; all later code uses
     * these fields, so anything that runs before this point must not touch them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchBar               = (Toolbar)         view.findViewById(R.id.search_tool_bar);
        searchEditText          = (EditText)        view.findViewById(R.id.searchEditText);
        cancelSearch            = (ImageView)       view.findViewById(R.id.cancelSearch);
        searchKeyboard          = (ImageView)       view.findViewById(R.id.keyboard);
        emptyView               = (LinearLayout)    view.findViewById(R.id.emptyView);
        mListView               = (ListView)        view.findViewById(android.R.id.list);
        mListView.setAdapter(adapter);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Wires everything that needs both the views and the activity: starts the loader, restores
     * search state, registers the broadcast receiver and installs every list and search-bar
     * listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // On a fresh start this builds the query before the saved search state below is read;
        // onResume restarts the loader anyway, so the restored search takes effect there.
        getLoaderManager().initLoader(REMINDERS_LOADER, null, this);

        // Restores what onSaveInstanceState wrote; each key is checked first so a bundle missing
        // one keeps the field's default.
        if(savedInstanceState != null){

            if(savedInstanceState.containsKey("inSearchMode")){
                inSearchMode = savedInstanceState.getBoolean("inSearchMode");
            }

            if(savedInstanceState.containsKey("searchString")){
                searchString = savedInstanceState.getString("searchString");
            }

            if(savedInstanceState.containsKey("keyboardType")){
                keyboardType = savedInstanceState.getInt("keyboardType");
                // Reapplies the saved keyboard type so the icon and input type agree after
                // rotation; it runs before showSearch so the restored field opens with the right
                // keyboard.
                restoreKeyboard();
            }

            // The TextWatcher is added only further down, so writing the restored text into the
            // field here does not trigger a loader restart of its own.
            if(inSearchMode){
                showSearch(true);
                if(searchString.length() > 0){
                    // A non-empty restored query shows the close icon, matching what the
                    // TextWatcher would show for typed text, and the cursor is placed after the
                    // last character.
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }

            // getInt returns 0 when the key is absent, so a bundle saved without this key resets
            // the static selection to 0.
            MyApplication.REMINDER_SELECTION = savedInstanceState.getInt("reminderSelection");
        }

        // A new receiver instance is registered on each onActivityCreated and paired with the
        // unregister call in onDestroyView.
        cancelSearchReceiver = new CancelSearchReceiver();
        getActivity().registerReceiver(cancelSearchReceiver, filter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            // Each keystroke rebuilds the query, so the list filters live; the keyboard button
            // also doubles as a clear button, shown by swapping its icon here.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Lower-casing with the cached default locale keeps the query and highlight
                // working on the same case as highlight's own lower-casing of the row text.
                searchString = charSequence.toString().toLowerCase(locale);
                getLoaderManager().restartLoader(REMINDERS_LOADER, null, RemindersList.this);
                // An empty box restores the keyboard-switch icon; any text switches it to the
                // close icon, and toggleKeyboard reads searchString to decide which of the two
                // behaviours a tap means.
                if(searchString.isEmpty()){
                    restoreKeyboard();
                }else{
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                }
            }
            @Override public void afterTextChanged(Editable editable) { }
        });

        // Delegates to toggleKeyboard, which either switches keyboards (empty query) or clears the
        // text (non-empty query).
        searchKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleKeyboard();
            }
        });

        // Closes search entirely, which also clears the query and restarts the loader in
        // showSearch.
        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearch(false);
            }
        });

        // Returning false leaves the touch for the list to handle, so scrolling, clicks and long
        // presses still work while the keyboard is hidden on the first touch.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hide the keyboard if it's showing when we touch the content
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens a bottom sheet of actions for the tapped row; every value the sheet needs is
            // read from the cursor now and captured as final locals, because the listener runs
            // later when the shared cursor may point elsewhere.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The adapter's cursor is shared with binding, so it is moved explicitly to the
                // clicked position before any column is read.
                final Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(i);

                final int reminderType          = cursor.getInt(cursor.getColumnIndex("reminder_type"));
                final String phoneNumContactId  = cursor.getString(cursor.getColumnIndex("contact_id"));
                // The photo_uri column is read here as a contact lookup URI; onActivityResult
                // stores the contact lookup URI into that same column, and the type 4, 6 and 7
                // sheets pass it to QuickContact.
                final String contactLookupUri   = cursor.getString(cursor.getColumnIndex("photo_uri"));
                final String note               = cursor.getString(cursor.getColumnIndex("note"));
                final String rowId              = cursor.getString(cursor.getColumnIndex("_id"));
                final String phoneNumber        = cursor.getString(cursor.getColumnIndex("contact_number"));
                final int count                 = cursor.getInt(cursor.getColumnIndex("count"));
                final String name               = cursor.getString(cursor.getColumnIndex("contact_name"));
                final String filePath           = cursor.getString(cursor.getColumnIndex("file_path"));
                final long eventId              = cursor.getLong(cursor.getColumnIndex("calendar_event_id"));

                boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                int gridColumns;

                // reminder_time is captured for the type 6 and 7 delete actions, which add one
                // year to it when rescheduling.
                final long time = cursor.getLong(cursor.getColumnIndex("reminder_time"));
                final long snoozeTime = cursor.getLong(cursor.getColumnIndex("snooze_time"));
                final long sortTime = cursor.getLong(cursor.getColumnIndex("sort_time"));

                // These three formatted strings only feed the debug log lines below; the sheets
                // themselves use the raw millisecond values.
                String sort = DateUtils.formatDateTime(getActivity(), sortTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                String snooze = DateUtils.formatDateTime(getActivity(), snoozeTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                String reminder = DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                Log.d("reminder_log", "Sort: "+sort);
                Log.d("reminder_log", "Snooze: "+snooze);
                Log.d("reminder_log", "Reminder: "+reminder);

                // Each reminder_type gets its own sheet: 1, 2 and 4 show the contact photo and
                // number, 3 shows a fixed icon and optional photo actions, and 6 and 7 offer
                // contact actions and a yearly reschedule; type 5 never reaches here because every
                // query excludes it.
                switch (reminderType){
                    case 1:
                        if (portrait) {
                            gridColumns = 3;
                        }else{
                            gridColumns = 5;
                        }
                        // Type 1 rows open EditCallReminder for editing; the icon is the contact's
                        // thumbnail made round, or the placeholder when the contact has no photo
                        // or no id.
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(getRoundedBitmap(getContactPhoto(phoneNumContactId, false))).
                                sheet(R.menu.bs_call_reminder_gray).
                                title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            // Editing is limited to pro users; free users get a
                                            // dialog whose positive button opens PremiumTour and
                                            // whose neutral button only closes it.
                                            case R.id.edit:
                                                if (myApp.isPro()){
                                                    Intent i = new Intent(getActivity(), EditCallReminder.class);
                                                    i.putExtra("row_id", rowId);
                                                    startActivity(i);
                                                }else{
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent i2 = new Intent(getActivity(), PremiumTour.class);
                                                            startActivity(i2);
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
                                            // The "sms_client" preference picks the messaging
                                            // route: 0 sends SMS directly, 1 asks the user among
                                            // three apps, 2 goes straight to the second app with
                                            // number matching, and 3 goes straight to the third
                                            // app.
                                            case R.id.text:

                                                switch (Integer.valueOf(myApp.getString("sms_client", "0"))){
                                                    case 0:
                                                        Utils.sendSms(getActivity(), phoneNumber);
                                                        break;
                                                    case 1:
                                                        // The dialog returns only an index, so the label at
                                                        // that index is compared against the same string
                                                        // resources to decide which route was picked.
                                                        final CharSequence[] choices = {getString(R.string.sms_message),
                                                                getString(R.string.whatsapp_message),
                                                                getString(R.string.viber_message)};

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.dialog_sms_choice));

                                                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                String choice = (String) choices[i];
                                                                if (choice.equals(getString(R.string.sms_message))) {
                                                                    Utils.sendSms(getActivity(), phoneNumber);
                                                                } else if (choice.equals(getString(R.string.whatsapp_message))) {
                                                                    alertDialog.dismiss();

                                                                    // Numbers registered in the messaging app for this
                                                                    // contact name are fetched first; if any exist, one
                                                                    // that matches the reminder's number is preferred
                                                                    // over sending to the raw reminder number.
                                                                    final ArrayList<String> waNumbers = Utils.getWhatsAppNums(getActivity(), name);
                                                                    if (waNumbers.size() != 0) {
                                                                        String waNum = null;
                                                                        // Matching accepts either formatted number
                                                                        // containing the other, so a stored number formatted
                                                                        // as "5551234" matches a listed one formatted as
                                                                        // "15551234"; the first match wins and ends the
                                                                        // loop.
                                                                        for (int x = 0; x < waNumbers.size(); x++){
                                                                            if (Utils.formatPhoneNumber(waNumbers.get(x)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                                    Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(waNumbers.get(x)))){
                                                                                waNum = waNumbers.get(x);
                                                                                break;
                                                                            }
                                                                        }
                                                                        if(waNum != null && !waNum.isEmpty()){
                                                                            Utils.sendWhatsApp(getActivity(), waNum);
                                                                        }else{
                                                                            // When the contact has several app numbers and none
                                                                            // contains or is contained in the reminder's number,
                                                                            // the user picks one from a dialog instead of the
                                                                            // app guessing.
                                                                            alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), waNumbers);
                                                                            alertDialog.show();
                                                                        }
                                                                    } else {
                                                                        // No app numbers were found for the name, so the
                                                                        // reminder's own number is used as the target.
                                                                        Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                                    }

                                                                } else if (choice.equals(getString(R.string.viber_message))) {
                                                                    Utils.sendViber(getActivity(), phoneNumber);
                                                                }
                                                            }
                                                        });

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                        break;
                                                    // Same matching as the chooser route above, but
                                                    // taken without asking which app to use.
                                                    case 2:
                                                        ArrayList<String> waNumbers = Utils.getWhatsAppNums(getActivity(), name);
                                                        if (waNumbers.size() == 0){
                                                            Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                        }else{
                                                            String waNum = null;
                                                            for (int x = 0; x < waNumbers.size(); x++){
                                                                if (Utils.formatPhoneNumber(waNumbers.get(x)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                        Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(waNumbers.get(x)))){
                                                                    waNum = waNumbers.get(x);
                                                                    break;
                                                                }
                                                            }
                                                            if (waNum != null && !waNum.isEmpty()){
                                                                Utils.sendWhatsApp(getActivity(), waNum);
                                                            }else{
                                                                alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), waNumbers);
                                                                alertDialog.show();
                                                            }
                                                        }
                                                        break;
                                                    case 3:
                                                        Utils.sendViber(getActivity(), phoneNumber);
                                                        break;
                                                }
                                                break;
                                            // Places the call to the number stored on the reminder
                                            // row, not to a number looked up from the contact.
                                            case R.id.call:
                                                Utils.call(getActivity(), phoneNumber);
                                                break;
                                            case R.id.email:
                                                // getEmails returns null both when the contact has
                                                // no addresses and when the query fails, so the null
                                                // check covers both.
                                                CharSequence[] emails = getEmails(phoneNumContactId);
                                                if (emails != null && emails.length > 0){
                                                    // Two or more addresses get a picker; exactly one is
                                                    // used directly without a dialog.
                                                    if (emails.length > 1){
                                                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        b.setTitle(getString(R.string.select_email));
                                                        b.setItems(emails, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Each entry is "address\nTYPE" as built by
                                                                // getEmails, so the part before the newline is the
                                                                // address.
                                                                String[] emailTitle = emails[which].toString().split("\\n");
                                                                Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                                startActivity(email);
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                        alertDialog = b.create();
                                                        alertDialog.show();
                                                    }else{
                                                        String[] emailTitle = emails[0].toString().split("\\n");
                                                        Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                        startActivity(email);
                                                    }
                                                }else{
                                                    // Type 1 and 2 rows have no fallback address, so a
                                                    // missing email only shows a message.
                                                    Toast.makeText(getActivity(), R.string.no_email_address_found, Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            // Deletion is a soft delete: the row stays but active
                                            // becomes 2 with a timestamp, and since every list
                                            // query requires active=1 the row disappears on the
                                            // next load.
                                            case R.id.delete:
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI,
                                                        values,
                                                        "_id=?",
                                                        new String[]{rowId});
                                                // The alarm, the notification and the calendar event
                                                // are all keyed by the row's count column, or by its
                                                // stored event id, so they are cleared with the
                                                // values captured before the sheet opened.
                                                myApp.cancelReminderAlarm(count, reminderType);
                                                Utils.clearNotification(getActivity(), count);
                                                Utils.deleteCalendarEvent(getActivity(), eventId);
                                                // The undo snack bar is posted to run 450 ms later,
                                                // with the deleted row id in an array as its first
                                                // argument.
                                                Handler h = new Handler();
                                                h.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 1);
                                                    }
                                                }, 450);
                                                break;
                                        }
                                        // Any action taken from the sheet closes search, which
                                        // clears the query and reloads the full list.
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                    // Type 2 rows open EditSmsReminder; the sheet and its actions otherwise match
                    // type 1, except that delete does not touch a calendar event.
                    case 2:
                        if (portrait) {
                            gridColumns = 3;
                        }else{
                            gridColumns = 5;
                        }
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(getRoundedBitmap(getContactPhoto(phoneNumContactId, false))).
                                sheet(R.menu.bs_sms_reminder_med_gray).
                                title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case R.id.edit:
                                                if (myApp.isPro()){
                                                    Intent i = new Intent(getActivity(), EditSmsReminder.class);
                                                    i.putExtra("row_id", rowId);
                                                    startActivity(i);
                                                }else{
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent i2 = new Intent(getActivity(), PremiumTour.class);
                                                            startActivity(i2);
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
                                            case R.id.text:

                                                switch (Integer.valueOf(myApp.getString("sms_client", "0"))){
                                                    case 0:
                                                        Utils.sendSms(getActivity(), phoneNumber);
                                                        break;
                                                    case 1:
                                                        final CharSequence[] choices = {getString(R.string.sms_message),
                                                                getString(R.string.whatsapp_message),
                                                                getString(R.string.viber_message)};

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.dialog_sms_choice));

                                                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                String choice = (String) choices[i];
                                                                if (choice.equals(getString(R.string.sms_message))) {
                                                                    Utils.sendSms(getActivity(), phoneNumber);
                                                                } else if (choice.equals(getString(R.string.whatsapp_message))) {
                                                                    alertDialog.dismiss();

                                                                    final ArrayList<String> waNumbers = Utils.getWhatsAppNums(getActivity(), name);
                                                                    if (waNumbers.size() != 0) {
                                                                        String waNum = null;
                                                                        for (int x = 0; x < waNumbers.size(); x++){
                                                                            if (Utils.formatPhoneNumber(waNumbers.get(x)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                                    Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(waNumbers.get(x)))){
                                                                                waNum = waNumbers.get(x);
                                                                                break;
                                                                            }
                                                                        }
                                                                        if(waNum != null && !waNum.isEmpty()){
                                                                            Utils.sendWhatsApp(getActivity(), waNum);
                                                                        }else{
                                                                            alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), waNumbers);
                                                                            alertDialog.show();
                                                                        }
                                                                    } else {
                                                                        Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                                    }

                                                                } else if (choice.equals(getString(R.string.viber_message))) {
                                                                    Utils.sendViber(getActivity(), phoneNumber);
                                                                }
                                                            }
                                                        });

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                        break;
                                                    case 2:
                                                        ArrayList<String> waNumbers = Utils.getWhatsAppNums(getActivity(), name);
                                                        if (waNumbers.size() == 0){
                                                            Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                        }else{
                                                            String waNum = null;
                                                            for (int x = 0; x < waNumbers.size(); x++){
                                                                if (Utils.formatPhoneNumber(waNumbers.get(x)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                        Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(waNumbers.get(x)))){
                                                                    waNum = waNumbers.get(x);
                                                                    break;
                                                                }
                                                            }
                                                            if (waNum != null && !waNum.isEmpty()){
                                                                Utils.sendWhatsApp(getActivity(), waNum);
                                                            }else{
                                                                alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), waNumbers);
                                                                alertDialog.show();
                                                            }
                                                        }
                                                        break;
                                                    case 3:
                                                        Utils.sendViber(getActivity(), phoneNumber);
                                                        break;
                                                }
                                                break;
                                            case R.id.call:
                                                Utils.call(getActivity(), phoneNumber);
                                                break;
                                            case R.id.email:
                                                CharSequence[] emails = getEmails(phoneNumContactId);
                                                if (emails != null && emails.length > 0){
                                                    if (emails.length > 1){
                                                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        b.setTitle(getString(R.string.select_email));
                                                        b.setItems(emails, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String[] emailTitle = emails[which].toString().split("\\n");
                                                                Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                                startActivity(email);
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                        alertDialog = b.create();
                                                        alertDialog.show();
                                                    }else{
                                                        String[] emailTitle = emails[0].toString().split("\\n");
                                                        Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                        startActivity(email);
                                                    }
                                                }else{
                                                    Toast.makeText(getActivity(), R.string.no_email_address_found, Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                            // Soft-deletes the row and clears its alarm and
                                            // notification; unlike types 1 and 3, no calendar
                                            // event is removed here.
                                            case R.id.delete:
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI,
                                                        values,
                                                        "_id=?",
                                                        new String[]{rowId});
                                                myApp.cancelReminderAlarm(count, reminderType);
                                                Utils.clearNotification(getActivity(), count);
                                                Handler h = new Handler();
                                                h.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 1);
                                                    }
                                                }, 450);
                                                break;
                                        }
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                    case 3:

                        // Rows with a stored file path get a sheet layout that includes photo
                        // actions such as view and share of the file; rows without one get the
                        // plain layout.
                        int miscSheetId;
                        // check for photo and set the layout if it's there
                        if(filePath != null && !filePath.isEmpty()){
                            miscSheetId = R.menu.bs_misc_reminder_with_photo_med_gray;
                            if (portrait) {
                                gridColumns = 4;
                            }else{
                                gridColumns = 4;
                            }
                        }else{
                            miscSheetId = R.menu.bs_misc_reminder_med_gray;
                            if (portrait) {
                                gridColumns = 3;
                            }else{
                                gridColumns = 3;
                            }
                        }

                        // Misc reminders have no contact, so the icon is a fixed drawable and the
                        // title is the contact_name column alone.
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(R.drawable.round_misc_reminder).
                                sheet(miscSheetId).
                                title(name)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case R.id.edit:
                                                if (myApp.isPro()){
                                                    Intent i = new Intent(getActivity(), EditMiscReminder.class);
                                                    i.putExtra("row_id", rowId);
                                                    startActivity(i);
                                                }else{
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent i2 = new Intent(getActivity(), PremiumTour.class);
                                                            startActivity(i2);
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
                                            // Same soft delete as type 1, including removal of the
                                            // stored calendar event.
                                            case R.id.delete:
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI,
                                                        values,
                                                        "_id=?",
                                                        new String[]{rowId});
                                                myApp.cancelReminderAlarm(count, reminderType);
                                                Utils.clearNotification(getActivity(), count);
                                                Utils.deleteCalendarEvent(getActivity(), eventId);
                                                Handler h = new Handler();
                                                h.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 1);
                                                    }
                                                }, 450);
                                                break;
                                            // The share sheet is built and shown 100 ms later from
                                            // a posted runnable rather than straight from this
                                            // click handler.
                                            case R.id.share_text:
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Passing the file path makes getShareActions switch
                                                        // the intent to an image type and attach the file; a
                                                        // null path would share the note text alone.
                                                        getShareActions(note, filePath)
                                                                .title(getString(R.string.share))
                                                                .limit(R.integer.no_limit)
                                                                .build()
                                                                .show();
                                                    }
                                                }, 100);
                                                break;
                                            // Opens the stored file with any viewer for images,
                                            // passing the file URI both as the data and as the
                                            // stream extra.
                                            case R.id.view:
                                                File file = new File(filePath);
                                                Intent photo = new Intent();
                                                photo.setAction(android.content.Intent.ACTION_VIEW);
                                                photo.setDataAndType(Uri.fromFile(file),"image/*");
                                                photo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                                startActivity(photo);
                                                break;
                                        }
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                    // Type 4 rows open EditEmailReminder and reuse the SMS sheet layout, but text
                    // and call actions go through QuickContact instead of sending directly.
                    case 4:
                        if (portrait) {
                            gridColumns = 3;
                        }else{
                            gridColumns = 5;
                        }
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(getRoundedBitmap(getContactPhoto(phoneNumContactId, false))).
                                sheet(R.menu.bs_sms_reminder_med_gray).
                                title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case R.id.delete:
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI,
                                                        values,
                                                        "_id=?",
                                                        new String[]{rowId});
                                                myApp.cancelReminderAlarm(count, reminderType);
                                                Utils.clearNotification(getActivity(), count);
                                                Handler h = new Handler();
                                                h.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 1);
                                                    }
                                                }, 450);
                                                break;
                                            // Texting and calling both open the QuickContact card
                                            // for the stored lookup URI; a row with no URI only
                                            // shows a short message.
                                            case R.id.text:
                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }else{
                                                    myApp.shortToast(getString(R.string.no_phone_numbers));
                                                }
                                                break;
                                            case R.id.call:
                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }else{
                                                    myApp.shortToast(getString(R.string.no_phone_numbers));
                                                }
                                                break;
                                            // When the contact has no email addresses, type 4
                                            // falls back to composing to the reminder's
                                            // contact_number value instead of showing a message.
                                            case R.id.email:
                                                CharSequence[] emails = getEmails(phoneNumContactId);
                                                if (emails != null && emails.length > 0){
                                                    if (emails.length > 1){
                                                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                        b.setTitle(getString(R.string.select_email));
                                                        b.setItems(emails, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String[] emailTitle = emails[which].toString().split("\\n");
                                                                Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                                startActivity(email);
                                                                alertDialog.dismiss();
                                                            }
                                                        });
                                                        alertDialog = b.create();
                                                        alertDialog.show();
                                                    }else{
                                                        String[] emailTitle = emails[0].toString().split("\\n");
                                                        Intent email = Utils.getEmailIntent(getActivity(), emailTitle[0]);
                                                        startActivity(email);
                                                    }
                                                }else{
                                                    Intent email = Utils.getEmailIntent(getActivity(), phoneNumber);
                                                    startActivity(email);
                                                }
                                                break;
                                            case R.id.edit:
                                                if (myApp.isPro()){
                                                    Intent i = new Intent(getActivity(), EditEmailReminder.class);
                                                    i.putExtra("row_id", rowId);
                                                    startActivity(i);
                                                }else{
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            Intent i2 = new Intent(getActivity(), PremiumTour.class);
                                                            startActivity(i2);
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
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                    // Birthday-style rows (type 6) offer QuickContact for text and call; with no
                    // lookup URI these actions do nothing, with no message.
                    case 6:
                        if (portrait) {
                            gridColumns = 3;
                        }else{
                            gridColumns = 3;
                        }
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(getRoundedBitmap(getContactPhoto(phoneNumContactId, false))).
                                sheet(R.menu.bs_event_with_delete).
                                title(name)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case R.id.text:

                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }
                                                break;
                                            case R.id.call:

                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }
                                                break;
                                            // Delete here does not remove the row; it moves the
                                            // event one year ahead and sets active to -1, so it
                                            // leaves the list until the second alarm set below
                                            // fires.
                                            case R.id.delete:
                                                Calendar cal = Calendar.getInstance();
                                                // The calendar starts at the current reminder time,
                                                // so adding one year keeps the same day and time of
                                                // day in the next year.
                                                cal.setTimeInMillis(time);
                                                cal.add(Calendar.YEAR, 1);
                                                myApp.setReminderAlarm(cal.getTimeInMillis(), count, 6);
                                                // Reschedule the event for next year
                                                ContentValues values = new ContentValues();
                                                values.put("active", "-1");
                                                values.put("reminder_time", cal.getTimeInMillis());
                                                values.put("sort_time", cal.getTimeInMillis());
                                                // The advance offset defaults to -7 days, so an
                                                // event moved to time T gets its second time one
                                                // week before T; that second time is stored as
                                                // snooze_time and used for the other alarm.
                                                cal.add(Calendar.DATE, myApp.getInt("event_advance_notification", -7));
                                                values.put("snooze_time", cal.getTimeInMillis());
                                                // This second alarm is scheduled at the advanced
                                                // time, before the event itself, for the same count
                                                // and type.
                                                myApp.setMoveEventtoRemindersListAlarm(cal.getTimeInMillis(), count, 6);
                                                // The update targets the row by its count column,
                                                // not by _id, so every row sharing that count value
                                                // is rescheduled.
                                                String where = "count=" + String.valueOf(count);
                                                getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, where, null);
                                                Utils.clearNotification(getActivity(), count);
                                                break;
                                        }
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                    // Anniversary-style rows (type 7) behave exactly like type 6, including the
                    // one-year reschedule on delete, but schedule their alarms with type 7.
                    case 7:
                        if (portrait) {
                            gridColumns = 3;
                        }else{
                            gridColumns = 3;
                        }
                        bottomSheet = new BottomSheet.Builder(getActivity()).
                                icon(getRoundedBitmap(getContactPhoto(phoneNumContactId, false))).
                                sheet(R.menu.bs_event_with_delete).
                                title(name)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case R.id.text:

                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }
                                                break;
                                            case R.id.call:
                                                if (contactLookupUri != null && !contactLookupUri.isEmpty()) {
                                                    Uri uri = Uri.parse(contactLookupUri);
                                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                                }
                                                break;
                                            case R.id.delete:
                                                Calendar cal = Calendar.getInstance();
                                                cal.setTimeInMillis(time);
                                                cal.add(Calendar.YEAR, 1);
                                                myApp.setReminderAlarm(cal.getTimeInMillis(), count, 7);
                                                // Reschedule the event for next year
                                                ContentValues values = new ContentValues();
                                                values.put("active", "-1");
                                                values.put("reminder_time", cal.getTimeInMillis());
                                                values.put("sort_time", cal.getTimeInMillis());
                                                cal.add(Calendar.DATE, myApp.getInt("event_advance_notification", -7));
                                                values.put("snooze_time", cal.getTimeInMillis());
                                                myApp.setMoveEventtoRemindersListAlarm(cal.getTimeInMillis(), count, 7);
                                                String where = "count=" + String.valueOf(count);
                                                getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, where, null);
                                                Utils.clearNotification(getActivity(), count);
                                                break;
                                        }
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                })
                                .grid().show();
                        break;
                }
            }
        });

        // Multiple-modal choice mode starts the action mode on a long press and routes each check
        // change through the listener below.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Keeps activatedPositions in step with the list's checked state and refreshes the
            // cards so checked ones are recoloured by bindView.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Boxing to Integer makes remove take the value rather than an index: with
                // positions [5, 3], unchecking position 3 removes the 3 and leaves [5], whereas
                // remove(3) as an int would try index 3 and fail.
                Integer mObject = position;
                if (checked){
                    activatedPositions.add(mObject);
                }else{
                    activatedPositions.remove(mObject);
                }
                // The title shows the list's own checked count, which can differ from
                // activatedPositions if the two ever drift apart.
                mode.setTitle(mListView.getCheckedItemCount() + " selected");
                adapter.notifyDataSetChanged();
            }

            // Inflates the selection menu, keeps the mode so onResume can finish it, and locks the
            // pager and hides the tabs so the selection stays on this page.
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab_menu, menu);
                actionMode = mode;
                MyApplication.isPagerLocked = true;
                MainActivity.showTabs(false);
                return true;
            }

            // Sets inActionMode and restarts the loader so every card is rebound with selection
            // colouring; returning false tells the platform the menu was not changed.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                inActionMode = true;
                getLoaderManager().restartLoader(REMINDERS_LOADER, null, RemindersList.this);
                return false;
            }

            // Handles the selection menu; returning true marks the item as consumed and false lets
            // other handlers see it.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Row ids are collected first so the snack bar can receive all of them
                        // after the loop; the array is sized by activatedPositions, not by the
                        // list's checked count.
                        final String[] deletedRowIds = new String[activatedPositions.size()];
                        for (int x = 0; x < activatedPositions.size(); x++){

                            // Each stored position is looked up in the current cursor, so the
                            // positions must still refer to the same rows they had when checked.
                            adapter.getCursor().moveToPosition(activatedPositions.get(x));

                            deletedRowIds[x] = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("_id"));
                            final int count     = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("count"));
                            final int type      = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("reminder_type"));
                            final long eventId  = adapter.getCursor().getLong(adapter.getCursor().getColumnIndex("calendar_event_id"));

                            // Every selected row has its notification cleared and its calendar
                            // event removed, whatever its type.
                            Utils.clearNotification(getActivity(), count);
                            Utils.deleteCalendarEvent(getActivity(), eventId);
                            ContentValues values = new ContentValues();
                            // Types 6 and 7 are only hidden with active=-1 and keep their alarms,
                            // while all other types are soft-deleted with active=2 and a timestamp
                            // after their alarm is cancelled.
                            if (type == 7 || type == 6){
                                values.put("active", -1);
                            }else{
                                // cancel the reminder alarm
                                myApp.cancelReminderAlarm(count, type);
                                values.put("active", 2);
                                values.put("date_deleted", System.currentTimeMillis());
                            }

                            getActivity().getContentResolver().update(
                                    DBProvider.CONTENT_URI,
                                    values,
                                    "_id=?",
                                    new String[] {deletedRowIds[x]});
                        }
                        // The snack bar runs 350 ms later and receives every deleted id plus the
                        // count as a string.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.showSnackBar(deletedRowIds,
                                        String.valueOf(deletedRowIds.length),
                                        1);
                            }
                        }, 350);
                        // Finishing the mode runs onDestroyActionMode, which clears the positions
                        // and closes search.
                        mode.finish();
                        return true;
                    // Clearing first means positions re-added while every row is checked are not
                    // listed twice, if the checked-state callback adds them back.
                    case R.id.select_all:
                        activatedPositions.clear();
                        int count = mListView.getCount();
                        for (int x = 0; x < count; x++) {
                            mListView.setItemChecked(x, true);
                        }
                        return true;
                    default:
                        return false;
                }
            }

            // Resets everything the action mode changed; showSearch(false) also unlocks the pager,
            // shows the tabs again and restarts the loader, so the list returns to its normal
            // colours.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                /*
                 * clear any activated positions and nullify the actionMode
                 * upon destruction.
                 */
                activatedPositions.clear();
                adapter.notifyDataSetChanged();
                inActionMode = false;
                actionMode = null;
                showSearch(false);
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns the URI string with every "_fact_1" substring removed; a null argument would throw.
     */
    private String removeThumbnailExtension(String uri){
        return uri.replace("_fact_1", "");
    }

    /**
     * Queries the contacts provider for every email row of the given contact id and returns one
     * "address\nTYPE" entry per row, with the type label upper-cased.
     */
    public CharSequence[] getEmails(String contactId){

        CharSequence[] emails = null;

        try {
            Cursor emailCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId}, null);
            // moveToFirst is false for an empty result, leaving emails null; callers treat null
            // and a zero-length array the same way.
            if (emailCur.moveToFirst()){
                emails = new String[emailCur.getCount()];
                for (int x = 0; x < emailCur.getCount(); x++){
                    // The address and its label are joined by a newline, and the email handlers
                    // split on that newline to recover the address, so the separator must not
                    // change.
                    emails[x] = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) + "\n" + getEmailType(emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))).toUpperCase();
                    emailCur.moveToNext();
                }
            }
            emailCur.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        return emails;
    }

    /**
     * Maps the contacts email type constant to a localised label; custom and unknown types fall to
     * the default and read as "other".
     */
    private String getEmailType(int emailType){
        String type;
        switch (emailType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                type = getString(R.string.home);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                type = getString(R.string.work);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                type = getString(R.string.other);
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                type = getString(R.string.mobile);
                break;
            default:
                type = getString(R.string.other);
                break;
        }
        return type;
    }

    /**
     * Looks for a raw contact under the account type given in the query with exactly this display
     * name, then scans its profile data rows for a number that contains, or is contained in, the
     * incoming number.
     */
    public String getWhatsAppNumber(String contactName, String incomingNumber){

        String rawContactId     = null;
        String phoneNumber      = null;
        ArrayList<String> waNumbers = new ArrayList<>();

        Cursor cursor1 = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "= ? AND " +
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ?",
                new String[] { "com.whatsapp", contactName },
                null);

        // Only the first raw contact with that name is used when several share it.
        if (cursor1.moveToFirst()) {
            rawContactId = cursor1.getString(cursor1.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        if (cursor1 != null) {
            cursor1.close();
        }

        // No raw contact with that name means null is returned, since phoneNumber has not been
        // assigned yet.
        if (rawContactId == null || rawContactId.isEmpty()) {
            return phoneNumber;
        }else{
            Cursor cursor = getActivity().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.DATA3 },
                    ContactsContract.Data.MIMETYPE + " = ? AND " +
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? ",
                    new String[] { "vnd.android.cursor.item/vnd.com.whatsapp.profile", rawContactId },
                    null);

            // Each profile row's DATA3 value is read; the loop walks the cursor by count and moves
            // to the next row at the end of each pass.
            if (cursor != null && cursor.moveToFirst()) {

                // There could be more than one WhatsApp phone number
                for (int x = 0; x < cursor.getCount(); x++){
                    phoneNumber = cursor.getString(0);
                    // Only values starting with "Message " are treated as numbers: the prefix is
                    // stripped before comparing, so "Message 5551234" is compared as "5551234".
                    if (phoneNumber.startsWith("Message ")) {
                        phoneNumber = phoneNumber.replace("Message ", "");
                        waNumbers.add(phoneNumber);
                        // On the first number that matches either way round, the cursor is closed
                        // and that number is returned immediately.
                        if (Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(incomingNumber)) ||
                                Utils.formatPhoneNumber(incomingNumber).contains(Utils.formatPhoneNumber(phoneNumber))){
                            Log.d("reminder_log", "Contains");
                            cursor.close();
                            return phoneNumber;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            if(cursor != null){
                cursor.close();
                Log.d("reminder_log", "cursor closing");
            }
        }

        // With no match, the result is the last DATA3 value read, stripped only if it carried the
        // prefix, or null if the data query returned no rows.
        return phoneNumber;
    }

    /**
     * Builds the reminders query: outside search it filters by the drawer selection and date
     * windows, inside search it matches name, note or digits; in both cases only active=1 rows
     * other than type 5 are returned, ordered by getSortOrder.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        String selection;
        String[] arg;

        // The projection must include every column that bindView, the item click handler and bulk
        // delete read by name, since getColumnIndex returns -1 for a missing column.
        String[] projection = { "ringtone",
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
                "file_path",
                "calendar_event_id",
                "pre_alarm_time" };

        if(!inSearchMode){
            // End of today is set to 23:59:59 on the current date; the milliseconds of the current
            // instant are kept.
            Calendar todayEndDay = Calendar.getInstance();
            todayEndDay.set(Calendar.HOUR_OF_DAY, 23);
            todayEndDay.set(Calendar.MINUTE, 59);
            todayEndDay.set(Calendar.SECOND, 59);
            Calendar tomorrowEndDay = Calendar.getInstance();
            tomorrowEndDay.set(Calendar.HOUR_OF_DAY, 23);
            tomorrowEndDay.set(Calendar.MINUTE, 59);
            tomorrowEndDay.set(Calendar.SECOND, 59);
            // Tomorrow's end is the same 23:59:59 moved one day forward.
            tomorrowEndDay.add(Calendar.DATE, 1);
            Calendar nextSevenEndDay = Calendar.getInstance();
            nextSevenEndDay.set(Calendar.HOUR_OF_DAY, 23);
            nextSevenEndDay.set(Calendar.MINUTE, 59);
            nextSevenEndDay.set(Calendar.SECOND, 59);
            // Adding six days to today's end gives a seven-day window that counts today as day
            // one.
            nextSevenEndDay.add(Calendar.DATE, 6);
            // The stored "drawer_selection" preference picks the window; 500 is the default when
            // nothing was stored.
            switch (myApp.getInt("drawer_selection", 500)){
                case 500:
                    Log.d("reminder_log", "All Reminders ");
                    // All active reminders except type 5, with no time bound.
                    selection = "active=? AND reminder_type!=?";
                    arg = new String[] {"1",
                            String.valueOf(5)};
                    break;
                case 501:
                    Log.d("reminder_log", "Today");
                    // Only an upper bound is used, so overdue reminders from earlier days also
                    // appear under today.
                    selection = "active=? AND reminder_type!=? AND reminder_time<=?";
                    arg = new String[] {"1",
                            String.valueOf(5),
                            String.valueOf(todayEndDay.getTimeInMillis())};
                    break;
                case 502:
                    Log.d("reminder_log", "Tomorrow");
                    // BETWEEN includes both ends, so a reminder at exactly today's 23:59:59
                    // instant matches both today and tomorrow.
                    selection = "active=? AND reminder_type!=? AND reminder_time BETWEEN ? AND ?";
                    arg = new String[] {"1",
                            String.valueOf(5),
                            String.valueOf(todayEndDay.getTimeInMillis()),
                            String.valueOf(tomorrowEndDay.getTimeInMillis())};
                    break;
                case 503:
                    Log.d("reminder_log", "Next Seven");
                    // Like today, only an upper bound is applied, so anything earlier than the end
                    // of day seven is included.
                    selection = "active=? AND reminder_type!=? AND reminder_time<=?";
                    arg = new String[] {"1",
                            String.valueOf(5),
                            String.valueOf(nextSevenEndDay.getTimeInMillis())};
                    break;
                // Unknown selections fall back to the unbounded "all" query.
                default:
                    Log.d("reminder_log", "choice: default");
                    selection = "active=? AND reminder_type!=?";
                    arg = new String[] {"1",
                            String.valueOf(5)};
                    break;
            }
        }else{
            // Wrapping the lower-cased query in % on both sides matches it anywhere in the column.
            String likeSearch = "%" + searchString + "%";
            // AND binds tighter than OR, so this reads as three complete groups, each repeating
            // active=1 and the type 5 exclusion, and each needing its own three arguments in the
            // array below.
            selection = "active=? AND reminder_type!=? " +
                    "AND contact_name LIKE ? " +
                    "OR active=? AND reminder_type!=? " +
                    "AND note LIKE ? " +
                    "OR active=? AND reminder_type!=? " +
                    "AND replace(replace(replace(replace(contact_number,'(', ''), ')', ''), ' ', ''),'-', '') LIKE ?";
            // Arguments are positional: each group takes "1", the excluded type and the pattern,
            // in that order, three times.
            arg = new String[] {"1",
                    String.valueOf(5),
                    likeSearch,
                    "1",
                    String.valueOf(5),
                    likeSearch,
                    "1",
                    String.valueOf(5),
                    likeSearch};
        }


        return new CursorLoader(
                getActivity(),
                DBProvider.CONTENT_URI,
                projection,
                selection,
                arg,
                getSortOrder());
    }

    /**
     * Hands the new cursor to the adapter and shows the empty view only when the query returned no
     * rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor leaves the old cursor open, which matches the loader's ownership of the
        // cursors it delivers.
        adapter.swapCursor(cursor);
        if (cursor.getCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the adapter's reference so it never reads a cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.swapCursor(null);
    }

    /**
     * CursorAdapter with one view type per reminder_type; newView builds the holder and its click
     * listeners for that type, and bindView fills the holder from the current cursor row.
     */
    public class TasksAdapter extends CursorAdapter{

        /**
         * Defers to CursorAdapter, which moves the cursor to the position and calls newView or
         * bindView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        /**
         * The two-argument CursorAdapter constructor; the fragment passes null and later relies on
         * swapCursor.
         */
        public TasksAdapter(Context context, Cursor cursor){
            super(context, cursor);
        }

        /**
         * Uses the row's reminder_type as the view type, so recycled views are only reused for
         * rows of the same type; it also repositions the shared cursor as a side effect.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            return cursor.getInt(cursor.getColumnIndex("reminder_type"));
        }

        /**
         * The platform requires every view type to be below this count, so reminder_type values
         * must stay within 0 to 7; values 1 to 7 are used here.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        /**
         * Declares ids stable, which the list uses when tracking checked items by id.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Ids are list positions rather than database ids, so the id reported to the checked-state
         * callback equals the position.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates the card for the row's type and fills a fresh holder with only the views that
         * layout has; the fields a type does not look up stay null, so bindView must only touch
         * fields that type sets.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            int rowType = getItemViewType(cursor.getPosition());

            View v = null;

            ViewHolder holder = new ViewHolder();
            switch (rowType) {

                // Call reminder card: holds contact, number, note, snooze, time, repeat and type
                // indicator views, plus tap handlers on the photo and the note.
                case 1:
                    v = inflater.inflate(R.layout.call_reminder_list_item, parent, false);
                    holder.contactName      = ((TextView) v.findViewById(R.id.name));
                    holder.phoneNumber      = ((TextView) v.findViewById(R.id.phone_number));
                    holder.contactPic       = ((ImageView) v.findViewById(R.id.pic));
                    holder.noteContainer    = ((LinearLayout)v.findViewById(R.id.noteContainer));
                    holder.note             = ((TextView) v.findViewById(R.id.note));
                    holder.snoozeContainer  = ((LinearLayout)v.findViewById(R.id.snoozeContainer));
                    holder.snoozeTime       = ((TextView) v.findViewById(R.id.snooze));
                    holder.reminderTime     = ((TextView) v.findViewById(R.id.date));
                    holder.repeatText       = ((TextView) v.findViewById(R.id.repeat));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.reminderTypeIndicator = ((ImageView)v.findViewById(R.id.reminderTypeIndicator));

                    // The listener is attached once per inflated view, so it cannot capture a row;
                    // it works out the row at click time from the view's position in the list.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The photo's parent view is passed to getPositionForView, so this
                            // only finds the row while the photo stays a direct child of the row
                            // layout handed to the list.
                            final int position = mListView.getPositionForView((View)view.getParent());
                            if(!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                                final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));

                                // A stored lookup URI opens the contact card; without one the user
                                // is offered to create a contact from the reminder's number.
                                if (photoUri != null && !photoUri.isEmpty()) {
                                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The current orientation is fixed before launching
                                            // the contacts editor and released to unspecified in
                                            // onActivityResult, so the screen cannot rotate while
                                            // the result is pending.
                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            } else {
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                            }

                                            // The row id is parked in dataTransfer because the
                                            // editor's result carries only the new contact;
                                            // onActivityResult reads it back to know which row to
                                            // update.
                                            Bundle myData = new Bundle();
                                            myData.putString("row_id", rowId);
                                            dataTransfer[0] = myData;

                                            // Insert-or-edit with the number prefilled lets the
                                            // user create a new contact or add the number to an
                                            // existing one; the extra asks the editor to finish
                                            // after saving so the result returns here.
                                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);
                                            intent.putExtra("finishActivityOnSaveCompleted", true);

                                            startActivityForResult(intent, ADD_TO_CONTACTS);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else {
                                // While selecting, the photo's own click handler would otherwise
                                // swallow the tap, so it toggles the row's checked state itself
                                // based on activatedPositions.
                                if (activatedPositions.contains(position)) {
                                    mListView.setItemChecked(position, false);
                                } else {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });

                    // Tapping the note opens an editor dialog for that row's note; in action mode
                    // the tap toggles selection instead, like the photo.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = mListView.getPositionForView((View)v.getParent());

                            if (!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String note = cursor.getString(cursor.getColumnIndex("note"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                // The note is read from the cursor at tap time and kept in final
                                // locals, so later cursor moves do not change what is edited or
                                // shared.
                                final View r = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);

                                final EditText input = (EditText) r.findViewById(R.id.noteEditText);
                                input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                input.setSelection(input.getText().length());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(r);
                                builder.setTitle(getString(R.string.edit_note));
                                // The floating button is hidden while the editor is open and shown
                                // again by the dismiss listener and by each button, so it comes
                                // back however the dialog closes.
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        MainActivity.showFabBtn(true);
                                    }
                                });
                                // Saving writes only the note column for this _id; the list
                                // refreshes through the loader's content observation rather than
                                // an explicit restart.
                                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ContentValues values = new ContentValues();
                                        values.put("note", input.getText().toString());
                                        getActivity().getContentResolver().update(
                                                DBProvider.CONTENT_URI,
                                                values,
                                                "_id=?",
                                                new String[]{rowId});
                                        MainActivity.showFabBtn(true);
                                    }
                                });
                                // Share uses the note text as it was when the dialog opened, not
                                // the edited text, and opens the share sheet 100 ms later.
                                builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getShareActions(note, null)
                                                        .title(getString(R.string.share_note_text))
                                                        .limit(R.integer.no_limit)
                                                        .build()
                                                        .show();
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

                                // The dialog must exist before the focus listener so the listener
                                // can change its window's soft input mode.
                                final Dialog editor = builder.show();
                                MainActivity.showFabBtn(false);

                                // When the field gains focus the keyboard is forced visible for
                                // this dialog's window; requestFocus right after triggers it at
                                // once.
                                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });
                                input.requestFocus();
                            }else{
                                if (activatedPositions.contains(position)){
                                    mListView.setItemChecked(position, false);
                                }else{
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });
                    break;
                // SMS reminder card: same views and photo behaviour as the call card, but the note
                // editor only opens for pro users.
                case 2:
                    v = inflater.inflate(R.layout.sms_reminder_list_item, parent, false);
                    holder.contactName      = ((TextView) v.findViewById(R.id.name));
                    holder.phoneNumber      = ((TextView) v.findViewById(R.id.phone_number));
                    holder.contactPic       = ((ImageView) v.findViewById(R.id.pic));
                    holder.noteContainer    = ((LinearLayout)v.findViewById(R.id.noteContainer));
                    holder.note             = ((TextView) v.findViewById(R.id.note));
                    holder.snoozeContainer  = ((LinearLayout)v.findViewById(R.id.snoozeContainer));
                    holder.snoozeTime       = ((TextView) v.findViewById(R.id.snooze));
                    holder.reminderTime     = ((TextView) v.findViewById(R.id.date));
                    holder.repeatText       = ((TextView) v.findViewById(R.id.repeat));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.reminderTypeIndicator = ((ImageView)v.findViewById(R.id.reminderTypeIndicator));

                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final int position = mListView.getPositionForView((View)view.getParent());
                            if(!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                                final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));

                                if (photoUri != null && !photoUri.isEmpty()) {
                                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            } else {
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                            }

                                            Bundle myData = new Bundle();
                                            myData.putString("row_id", rowId);
                                            dataTransfer[0] = myData;

                                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);
                                            intent.putExtra("finishActivityOnSaveCompleted", true);

                                            startActivityForResult(intent, ADD_TO_CONTACTS);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else {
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
                            final int position = mListView.getPositionForView((View)v.getParent());
                            if (!inActionMode){
                                // Free users get no dialog at all; the tap simply does nothing
                                // outside action mode.
                                if (myApp.isPro()) {

                                    final Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);

                                    final String note = cursor.getString(cursor.getColumnIndex("note"));
                                    final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                    final View r = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);

                                    final EditText input = (EditText) r.findViewById(R.id.noteEditText);
                                    input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                    input.setSelection(input.getText().length());

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(r);
                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ContentValues values = new ContentValues();
                                            values.put("note", input.getText().toString());
                                            getActivity().getContentResolver().update(
                                                    DBProvider.CONTENT_URI,
                                                    values,
                                                    "_id=?",
                                                    new String[]{rowId});
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getShareActions(note, null)
                                                            .title(getString(R.string.share_note_text))
                                                            .limit(R.integer.no_limit)
                                                            .build()
                                                            .show();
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

                                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            }
                                        }
                                    });
                                    input.requestFocus();
                                }
                            }else{
                                if (activatedPositions.contains(position)){
                                    mListView.setItemChecked(position, false);
                                }else{
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });
                    break;
                // Misc reminder card: no contact views or tap handlers, but it has an optional
                // photo and a pre-alarm label; its contactName, phoneNumber and contactPic stay
                // null.
                case 3:
                    v = inflater.inflate(R.layout.misc_reminder_list_item, parent, false);
                    holder.noteContainer    = ((LinearLayout)v.findViewById(R.id.noteContainer));
                    holder.note             = ((TextView) v.findViewById(R.id.note));
                    holder.reminderTime     = ((TextView) v.findViewById(R.id.date));
                    holder.snoozeContainer  = ((LinearLayout)v.findViewById(R.id.snoozeContainer));
                    holder.snoozeTime       = ((TextView) v.findViewById(R.id.snooze));
                    holder.repeatText       = ((TextView) v.findViewById(R.id.repeat));
                    holder.reminderTypeIndicator = ((ImageView)v.findViewById(R.id.reminderTypeIndicator));
                    holder.photo            = ((ImageView)v.findViewById(R.id.photo));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.preAlarmTime     = ((TextView)v.findViewById(R.id.preAlarmTime));
                    break;
                // Email reminder card: same layout fields as the call card, with the note editor
                // limited to pro users.
                case 4:
                    v = inflater.inflate(R.layout.email_reminder_list_item, parent, false);
                    holder.contactName      = ((TextView) v.findViewById(R.id.name));
                    holder.phoneNumber      = ((TextView) v.findViewById(R.id.phone_number));
                    holder.contactPic       = ((ImageView) v.findViewById(R.id.pic));
                    holder.noteContainer    = ((LinearLayout)v.findViewById(R.id.noteContainer));
                    holder.note             = ((TextView) v.findViewById(R.id.note));
                    holder.snoozeContainer  = ((LinearLayout)v.findViewById(R.id.snoozeContainer));
                    holder.snoozeTime       = ((TextView) v.findViewById(R.id.snooze));
                    holder.reminderTime     = ((TextView) v.findViewById(R.id.date));
                    holder.repeatText       = ((TextView) v.findViewById(R.id.repeat));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.reminderTypeIndicator = ((ImageView)v.findViewById(R.id.reminderTypeIndicator));

                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final int position = mListView.getPositionForView((View)view.getParent());
                            if(!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                final String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                                final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));

                                if (photoUri != null && !photoUri.isEmpty()) {
                                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                            } else {
                                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                            }

                                            Bundle myData = new Bundle();
                                            myData.putString("row_id", rowId);
                                            dataTransfer[0] = myData;

                                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                            intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
                                            // The value from contact_number is passed as the email
                                            // field of the new contact rather than as a phone
                                            // number.
                                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactNumber);
                                            intent.putExtra("finishActivityOnSaveCompleted", true);

                                            startActivityForResult(intent, ADD_TO_CONTACTS);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else {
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
                            final int position = mListView.getPositionForView((View)v.getParent());
                            if (!inActionMode){
                                if (myApp.isPro()){
                                    final Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);

                                    final String note = cursor.getString(cursor.getColumnIndex("note"));
                                    final String rowId = cursor.getString(cursor.getColumnIndex("_id"));

                                    final View r = LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_view, null);

                                    final EditText input = (EditText) r.findViewById(R.id.noteEditText);
                                    input.setText(cursor.getString(cursor.getColumnIndex("note")));
                                    input.setSelection(input.getText().length());

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(r);
                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ContentValues values = new ContentValues();
                                            values.put("note", input.getText().toString());
                                            getActivity().getContentResolver().update(
                                                    DBProvider.CONTENT_URI,
                                                    values,
                                                    "_id=?",
                                                    new String[]{rowId});
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setNeutralButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getShareActions(note, null)
                                                            .title(getString(R.string.share_note_text))
                                                            .limit(R.integer.no_limit)
                                                            .build()
                                                            .show();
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

                                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                editor.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            }
                                        }
                                    });
                                    input.requestFocus();
                                }
                            }else{
                                if (activatedPositions.contains(position)){
                                    mListView.setItemChecked(position, false);
                                }else{
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });
                    break;
                // Birthday card: name, date, photo and a days-until label that is stored in the
                // note field; tapping the photo opens the contact card only when a lookup URI
                // exists.
                case 6:
                    v = inflater.inflate(R.layout.event_item_birthday, parent, false);
                    holder.contactBirthday  = ((TextView) v.findViewById(R.id.birthday));
                    holder.contactName      = ((TextView) v.findViewById(R.id.contactName));
                    holder.contactPic       = ((ImageView) v.findViewById(R.id.contactPhoto));
                    holder.note             = ((TextView) v.findViewById(R.id.daysUntil));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final int position = mListView.getPositionForView((View)view.getParent());
                            if(!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                cursor.getString(cursor.getColumnIndex("_id"));

                                if (photoUri != null && !photoUri.isEmpty()) {
                                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }
                            } else {
                                if (activatedPositions.contains(position)) {
                                    mListView.setItemChecked(position, false);
                                } else {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });
                    break;
                // Anniversary card: same structure as the birthday card but with its own date
                // view.
                case 7:
                    v = inflater.inflate(R.layout.event_item_anniversary, parent, false);
                    holder.anniversary      = ((TextView) v.findViewById(R.id.anniversary));
                    holder.contactName      = ((TextView) v.findViewById(R.id.contactName));
                    holder.contactPic       = ((ImageView) v.findViewById(R.id.contactPhoto));
                    holder.note             = ((TextView) v.findViewById(R.id.daysUntil));
                    holder.cardView         = ((CardView)v.findViewById(R.id.card_view));
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final int position = mListView.getPositionForView((View)view.getParent());
                            if(!inActionMode){
                                final Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);

                                final String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                                cursor.getString(cursor.getColumnIndex("_id"));

                                if (photoUri != null && !photoUri.isEmpty()) {
                                    Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri, ContactsContract.QuickContact.MODE_SMALL, null);
                                }
                            } else {
                                if (activatedPositions.contains(position)) {
                                    mListView.setItemChecked(position, false);
                                } else {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    });
                    break;
            }
            // The holder travels with the view so bindView can reuse the looked-up children
            // without searching the layout again.
            v.setTag(holder);
            return v;
        }

        /**
         * Plain container for the child views of one card; each type fills a different subset of
         * these fields.
         */
        public class ViewHolder {
            TextView            contactName, snoozeTime, phoneNumber, reminderTime, repeatText, note, anniversary, contactBirthday, preAlarmTime;
            ImageView           contactPic, reminderTypeIndicator, photo;
            LinearLayout        noteContainer, snoozeContainer;
            CardView            cardView;
        }

        /**
         * Fills a card from the current row: shared time and repeat visibility first, then
         * per-type colours, photo, highlighted text, snooze state and times.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = ((ViewHolder)view.getTag());

            // Column indices are looked up by name on each bind, so they follow whatever
            // projection onCreateLoader used.
            final int reminderTypeCol = cursor.getColumnIndex("reminder_type");
            final int contactNameCol = cursor.getColumnIndex("contact_name");
            final int photoUriCol = cursor.getColumnIndex("photo_uri");
            final int noteCol = cursor.getColumnIndex("note");
            final int reminderTimeCol = cursor.getColumnIndex("reminder_time");
            final int repeatTextCol = cursor.getColumnIndex("repeat_text");
            cursor.getColumnIndex("show_on_call_screen");
            final int snoozeTimeCol = cursor.getColumnIndex("snooze_time");
            final int phoneNumberCol = cursor.getColumnIndex("contact_number");
            final int autoGeneratedCol = cursor.getColumnIndex("auto_generated_reminder");
            final int isSnoozedCol = cursor.getColumnIndex("is_snoozed");
            final int fileCol = cursor.getColumnIndex("file_path");
            final int preAlarmTimeCol = cursor.getColumnIndex("pre_alarm_time");

            String photoUri = cursor.getString(photoUriCol);

            long snoozeTime = cursor.getLong(snoozeTimeCol);

            String note = cursor.getString(noteCol);
            String contactName = cursor.getString(contactNameCol);
            String repeatText = cursor.getString(repeatTextCol);
            String phoneNumber = cursor.getString(phoneNumberCol);
            boolean isSnoozed = cursor.getInt(isSnoozedCol) == 1;
            boolean autoGenerated;
            String filePath = cursor.getString(fileCol);

            int type = cursor.getInt(reminderTypeCol);

            // The repeat label is hidden for non-repeating rows; a snoozed non-repeating row also
            // hides its main time, leaving the snooze line as the only time shown.
            if (repeatText.equalsIgnoreCase(getString(R.string.no_repeat))){
                holder.repeatText.setVisibility(View.GONE);
                if (isSnoozed){
                    holder.reminderTime.setVisibility(View.GONE);
                }else{
                    holder.reminderTime.setVisibility(View.VISIBLE);
                }
            }else{
                // Types 6 and 7 are skipped because their holders have no repeat or time views.
                if (type != 6 && type != 7){
                    holder.repeatText.setVisibility(View.VISIBLE);
                    holder.repeatText.setText(repeatText);
                    holder.reminderTime.setVisibility(View.VISIBLE);
                }
            }

            switch (type) {

                // Call card binding; only this type reads auto_generated_reminder to pick its type
                // indicator icon.
                case 1:

                    autoGenerated = cursor.getInt(autoGeneratedCol) == 1;

                    // In action mode the card colour marks membership in activatedPositions;
                    // outside it every card is reset, since recycled views may still carry the
                    // selected colour.
                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        // The type indicator is only set outside action mode, so a recycled view
                        // keeps whatever icon it last had while selecting.
                        if (autoGenerated) {
                            holder.reminderTypeIndicator.setImageResource(R.drawable.round_auto_generated);
                        } else {
                            holder.reminderTypeIndicator.setImageResource(R.drawable.ic_phone_material);
                        }
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {

                        // With skipCache set, Picasso is told not to read or store the memory
                        // cache, so a photo added through onActivityResult replaces the stale
                        // cached image.
                        if(skipCache){
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            // The flag is cleared once the last row of the cursor is bound, so
                            // only one full pass skips the cache; the reset only happens if that
                            // last row is one of these photo-bearing types with a photo.
                            if (cursor.isLast()) {
                                skipCache = false;
                            }
                        }else{
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    }else{
                        // Rows without a lookup URI show the add-contact placeholder, matching the
                        // tap handler that offers to create a contact.
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // Highlight the strings if user in searching
                    if(inSearchMode){
                        // In search mode the name, number and note may be what matched, so all
                        // three go through highlight and the number is shown; outside search the
                        // number is hidden.
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, phoneNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    }else {

                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // A snoozed row shows its snooze time and prefixes the main time with the
                    // "next" label; an unsnoozed row hides the snooze line.
                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if(useRelativeTime){
                            // Relative strings use minute resolution and switch to an absolute
                            // date once the time is more than a week away.
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(getActivity(), snoozeTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            holder.reminderTime.setText(getString(R.string.next) + " " +
                                    DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            holder.reminderTime.setText(getString(R.string.next) + "  " +
                                    DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if(useRelativeTime){
                            holder.reminderTime.setText(
                                    DateUtils.getRelativeDateTimeString(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.reminderTime.setText(
                                    DateUtils.formatDateTime(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    break;
                case 2:

                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    }else{
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {

                        if(skipCache){
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            if (cursor.isLast()) {
                                skipCache = false;
                            }
                        }else{
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    }else{
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // Highlight the strings if user in searching
                    if(inSearchMode){
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, phoneNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    }else {

                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if(useRelativeTime){
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(getActivity(), snoozeTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            holder.reminderTime.setText(getString(R.string.next) + " " +
                                    DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            holder.reminderTime.setText(getString(R.string.next) + "  " +
                                    DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if(useRelativeTime){
                            holder.reminderTime.setText(
                                    DateUtils.getRelativeDateTimeString(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.reminderTime.setText(
                                    DateUtils.formatDateTime(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    break;
                // Misc card binding: no contact photo or name, so only the note is highlighted,
                // and an optional attached photo and pre-alarm label are added.
                case 3:

                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    }else{
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Highlight the strings if user in searching
                    if(inSearchMode){
                        // The note is always set, even when null or empty, since this card has no
                        // separate note container to hide.
                        holder.note.setText(highlight(searchString, note));
                    }else {
                        holder.note.setText(note);
                    }

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if (useRelativeTime) {
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(getActivity(), snoozeTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            holder.reminderTime.setText(getString(R.string.next) + " " +
                                    DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            holder.reminderTime.setText(getString(R.string.next) + "  " +
                                    DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if (useRelativeTime) {
                            holder.reminderTime.setText(
                                    DateUtils.getRelativeDateTimeString(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.reminderTime.setText(
                                    DateUtils.formatDateTime(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }

                    // The attached file is loaded into the photo view only when a path is stored;
                    // otherwise the view is hidden so a recycled card does not show another row's
                    // photo.
                    if(filePath != null && !filePath.isEmpty()){
                        Picasso.with(getActivity()).load(Uri.fromFile(new File(filePath))).into(holder.photo);
                        holder.photo.setVisibility(View.VISIBLE);
                    }else{
                        holder.photo.setVisibility(View.GONE);
                    }

                    // A positive pre_alarm_time shows the converted amount after the "pre alarm"
                    // label; zero or negative hides the label.
                    final int preAlarmTime = cursor.getInt(preAlarmTimeCol);
                    if(preAlarmTime > 0){
                        holder.preAlarmTime.setText(context.getString(R.string.pre_alarm) + " " + Utils.preAlarmTimeConversion(preAlarmTime));
                        holder.preAlarmTime.setVisibility(View.VISIBLE);
                    }else{
                        holder.preAlarmTime.setVisibility(View.GONE);
                    }

                    break;
                // Email card binding follows the SMS card.
                case 4:

                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    }else{
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {

                        if(skipCache){
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                            if (cursor.isLast()) {
                                skipCache = false;
                            }
                        }else{
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo)
                                    .into(holder.contactPic);
                        }
                    }else{
                        holder.contactPic.setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // Highlight the strings if user in searching
                    if(inSearchMode){
                        holder.contactName.setText(highlight(searchString, contactName));
                        holder.phoneNumber.setText(highlight(searchString, phoneNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    }else {

                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        }else{
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    if (isSnoozed) {
                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if(useRelativeTime){
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(getActivity(), snoozeTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                            holder.reminderTime.setText(getString(R.string.next) + " " +
                            DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.snoozeTime.setText(DateUtils.formatDateTime(getActivity(), snoozeTime,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            holder.reminderTime.setText(getString(R.string.next) + "  " +
                                DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if(useRelativeTime){
                            holder.reminderTime.setText(
                                    DateUtils.getRelativeDateTimeString(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.MINUTE_IN_MILLIS,
                                            DateUtils.WEEK_IN_MILLIS, 0));
                        }else{
                            holder.reminderTime.setText(
                                    DateUtils.formatDateTime(getActivity(),
                                            cursor.getLong(reminderTimeCol),
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    break;
                // Birthday card binding: no repeat or snooze handling, and the days-until label is
                // updated only when a note exists, so an empty note leaves the recycled text in
                // place.
                case 6:

                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    }else{
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Highlight the strings if user in searching
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(highlight(searchString, note));
                        }

                    } else {
                        holder.contactName.setText(contactName);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(note);
                        }
                    }

                    // The photo is always requested from the stored URI with no empty check,
                    // unlike the contact-reminder cards.
                    Picasso.with(getActivity())
                            .load(Uri.parse(cursor.getString(photoUriCol)))
                            .placeholder(R.drawable.placeholder_no_contact_photo)
                            .into(holder.contactPic);

                    // The event date uses the same relative or absolute formatting choice as the
                    // other cards.
                    if (useRelativeTime){
                        holder.contactBirthday.setText(DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    }else{
                        holder.contactBirthday.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    break;
                // Anniversary card binding mirrors the birthday card, writing the date to the
                // anniversary view.
                case 7:

                    if (inActionMode){
                        int position = cursor.getPosition();
                        if (activatedPositions.contains(position)){
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.cab_activated_color));
                        }else{
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    }else{
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Highlight the strings if user in searching
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString, contactName));

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(highlight(searchString, note));
                        }

                    } else {
                        holder.contactName.setText(contactName);

                        if (note != null && !note.isEmpty()){
                            holder.note.setText(note);
                        }
                    }

                    Picasso.with(getActivity())
                            .load(Uri.parse(cursor.getString(photoUriCol)))
                            .placeholder(R.drawable.placeholder_no_contact_photo)
                            .into(holder.contactPic);

                    if (useRelativeTime){
                        holder.anniversary.setText(DateUtils.getRelativeDateTimeString(getActivity(), cursor.getLong(reminderTimeCol), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
                    }else{
                        holder.anniversary.setText(DateUtils.formatDateTime(getActivity(), cursor.getLong(reminderTimeCol),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    break;
            }

        }

        /**
         * Passes straight through to CursorAdapter, returning the previous cursor without closing
         * it.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            return super.swapCursor(cursor);
        }
    }

    /**
     * Reapplies things that can change while the fragment is paused: the theme colour on the
     * search bar, the relative-time preference and the highlight colour, and it reloads the list.
     */
    @Override
    public void onResume() {
        searchBar.setBackgroundColor(myApp.getThemeColor());
        // An action mode left open is finished, which also clears the selection and closes search
        // through onDestroyActionMode.
        if (actionMode != null){
            actionMode.finish();
        }
        useRelativeTime = myApp.getBoolean("use_relative_time", true);
        getLoaderManager().restartLoader(REMINDERS_LOADER, null, this);

        // A ColorStateList with one empty state set matches every state, so the match text uses
        // the theme colour in all states.
        highlightColor = new ColorStateList(new int[][]{new int[0]},
                new int[]{myApp.getThemeColor()});
        super.onResume();
    }

    /**
     * Dismisses the bottom sheet and the last shared dialog so neither stays attached to a stopped
     * activity.
     */
    @Override
    public void onStop() {
        if (bottomSheet != null){
            if (bottomSheet.isShowing()){
                bottomSheet.dismiss();
            }
        }
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Unregisters the receiver paired with onActivityCreated; a failure, such as the receiver not
     * being registered, is only printed.
     */
    @Override
    public void onDestroyView() {
        try{
            getActivity().unregisterReceiver(cancelSearchReceiver);
        }catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Saves the search flag, query, keyboard type and static reminder selection that
     * onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("inSearchMode", inSearchMode);
        outState.putString("searchString", searchString);
        outState.putInt("keyboardType", keyboardType);
        outState.putInt("reminderSelection", MyApplication.REMINDER_SELECTION);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the search and sort actions handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reminders_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Search opens the search bar; sort shows a single-choice dialog that stores the pick and
     * reloads with the new order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_search:
                showSearch(true);
                break;
            case R.id.action_sort:
                // The current choice is read from the same preference and default as getSortOrder,
                // so the dialog opens with the active order checked.
                sortSelection = myApp.getInt("reminder_sort_order", 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.sort_reminders));
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.reminders_sort_choices),
                        sortSelection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking an entry dismisses the dialog and saves the index, and
                                // the restart makes onCreateLoader call getSortOrder with the new
                                // value.
                                sortSelection = which;
                                alertDialog.dismiss();
                                myApp.putInt("reminder_sort_order",
                                        sortSelection);
                                getLoaderManager().restartLoader(REMINDERS_LOADER, null, RemindersList.this);
                            }
                        });
                alertDialog = builder.create();
                alertDialog.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the input type from keyboardType and shows the icon of the other keyboard: text mode
     * shows the number-pad icon, number mode shows the keyboard icon.
     */
    private void restoreKeyboard(){
        if(keyboardType == InputType.TYPE_CLASS_TEXT){
            searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }else{
            searchKeyboard.setImageResource(R.drawable.ic_keyboard);
            searchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * The same button has two roles decided by the query: with no text it switches between text
     * and number keyboards and reopens the keyboard; with text it clears the field.
     */
    private void toggleKeyboard(){
        if(searchString.isEmpty()){
            if(searchEditText.getInputType() == InputType.TYPE_CLASS_TEXT){
                keyboardType = InputType.TYPE_CLASS_NUMBER;
                searchKeyboard.setImageResource(R.drawable.ic_keyboard);
            }else{
                keyboardType = InputType.TYPE_CLASS_TEXT;
                searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            }
            searchEditText.setInputType(keyboardType);
            searchEditText.requestFocus();
            inputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }else{
            // Clearing the field fires the TextWatcher, which empties searchString, restores the
            // keyboard icon and reloads the list.
            searchEditText.setText("");
        }
    }

    /**
     * Builds a bottom sheet listing every activity that can receive the share intent and launches
     * the picked one explicitly, instead of using the system chooser.
     */
    private BottomSheet.Builder getShareActions(String shareText, String shareFile){

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // A file switches the type from plain text to images and attaches the file as the stream,
        // while the text extra is kept.
        if (shareFile != null){
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shareFile)));
            shareIntent.setType("image/*");
        }

        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).grid();
        final PackageManager pm = getActivity().getPackageManager();
        // The resolved activities are listed in the order the package manager returns them, and
        // the list is captured for the click listener.
        final List<ResolveInfo> list = pm.queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < list.size(); i++){
            // Each sheet item's id is its index in the list, which is why the listener below can
            // use which directly as an index.
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));
        }
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {

                ActivityInfo activity = list.get(which).activityInfo;
                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName,
                        activity.name);
                // The base intent is cloned per launch so the component and flags set here do not
                // change the shared intent.
                Intent newIntent = (Intent)shareIntent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                newIntent.setComponent(name);
                getActivity().startActivity(newIntent);
            }
        });
        // The sheet starts limited to the configured number of grid rows; callers override this
        // with their own limit.
        builder.limit(R.integer.bs_initial_grid_row);
        return builder;
    }

    /**
     * Switches the fragment in and out of search: showing hides tabs and the action bar, fills and
     * focuses the field and sets the static flags; hiding reverses those, clears the query and
     * reloads.
     */
    private void showSearch(boolean show){
        if (show) {
            MainActivity.showTabs(false);
            searchBar.setVisibility(View.VISIBLE);

            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

            if (searchEditText != null) {
                searchEditText.requestFocus();
                // Putting the saved query back into the field fires the TextWatcher, which reloads
                // the list with it.
                searchEditText.setText(searchString);
                inputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
            MyApplication.isSearchActive = true;
            MyApplication.isPagerLocked = true;
            inSearchMode = true;
        }else{
            searchString = "";
            MyApplication.isSearchActive = false;
            MainActivity.showTabs(true);
            searchBar.setVisibility(View.GONE);
            MyApplication.isPagerLocked = false;
            inSearchMode = false;
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();

            if (searchEditText != null) {
                searchEditText.setText("");
                inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            getLoaderManager().restartLoader(REMINDERS_LOADER, null, RemindersList.this);
        }
    }

    /**
     * Converts the stored sort index into an ORDER BY clause; each option uses a second key so
     * rows with equal first keys still come out in a fixed order.
     */
    private String getSortOrder(){
        String sortOrder;
        // The default of 1 and the default branch both give ascending sort_time, so a missing or
        // unknown value sorts by time ascending.
        switch (myApp.getInt("reminder_sort_order", 1)){
            case SORT_BY_NAME:
                sortOrder = "contact_name,sort_time ASC";
                break;
            case SORT_BY_TIME_ASC:
                sortOrder = "sort_time ASC, contact_name";
                break;
            case SORT_BY_TIME_DESC:
                sortOrder = "sort_time DESC, contact_name";
                break;
            case SORT_BY_TYPE:
                sortOrder = "reminder_type,sort_time ASC";
                break;
            default:
                sortOrder = "sort_time ASC, contact_name";
                break;
        }
        return sortOrder;
    }

    /**
     *
     * @param contactId The ID of the contact
     * @param isLarge false to return a thumbnail, true to prefer the high resolution photo
     * @return The contact photo as a bitmap
     */
    private Bitmap getContactPhoto(String contactId, boolean isLarge) {
        // Returns null when the id is null, when the contact has no photo, or when anything fails,
        // including an id that is not a number.
        Bitmap bitmap = null;
        Bitmap photo = null;
        if(contactId != null) {
            try {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), isLarge);
                if(inputStream != null) {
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
     * Produces a circular drawable from a contact bitmap, falling back to the no-photo placeholder
     * when the bitmap is null.
     */
    private Drawable getRoundedBitmap(Bitmap bitmap){

        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_no_contact_photo);
        }

        // crop to a centred square of the smallest dimension
        Bitmap imageBitmap;
        // For a 200x100 bitmap the square starts at x = 100 - 50 = 50 and is 100x100; for 100x200
        // it starts at y = 100 - 50 = 50, so the centre always stays.
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            imageBitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        } else {

            imageBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }

        RoundedBitmapDrawable roundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), imageBitmap);
        // A corner radius of half the square's side turns the square into a circle.
        roundedBitmapDrawable.setCornerRadius(imageBitmap.getWidth()/2);
        roundedBitmapDrawable.setAntiAlias(true);

        return roundedBitmapDrawable;
    }

    /**
     * Returns the original text, bolding and colouring the first occurrence of the query when one
     * can be located in it; text with no match comes back unchanged.
     */
    public CharSequence highlight(String search, String originalText) {
        // ignore case and accents
        String normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        // The presence check uses the accent-stripped text, but the bold range is found in the
        // original text with only lower-casing, so "jose" is detected in "José" yet left unbolded
        // there.
        int start = normalizedText.indexOf(search);
        if (start < 0) {
            return originalText;
        } else {
            // highlight the first occurrence
            int startPosition = originalText.toLowerCase(locale).indexOf(searchString);
            // Example: query "ann" in "Joanne" gives startPosition = 2 and endPosition = 5, which bolds "ann".
            int endPosition = startPosition + searchString.length();

            if(startPosition != -1){
                Spannable highlighted;
                highlighted = new SpannableString( originalText );

                // A null family, bold style, size -1 to keep the current size, and the theme
                // colour built in onResume.
                TextAppearanceSpan highlightTextSpan = new TextAppearanceSpan(
                        null, Typeface.BOLD, -1, highlightColor, null );

                highlighted.setSpan(highlightTextSpan, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return highlighted;
            }else{
                return originalText;
            }
        }
    }

    /**
     * Receives the cancel-search broadcast and acts on its "action" extra: some values reset the
     * static reminder selection, 1 reloads the list and 2 closes search.
     */
    public class CancelSearchReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("reminder_log", "choice: receiver "+intent.getIntExtra("action", -1));
            // The log reads the extra with default -1 while the switch uses 0, so a broadcast
            // without the extra is logged as -1 but handled as action 0.
            switch(intent.getIntExtra("action", 0)){
                case 0:
                    MyApplication.REMINDER_SELECTION = 500;
                    break;
                case 1:
                    getLoaderManager().restartLoader(REMINDERS_LOADER, null, RemindersList.this);
                    break;
                case 2:
                    showSearch(false);
                    break;
                case 3:
                    MyApplication.REMINDER_SELECTION = 502;
                    break;
                case 4:
                    MyApplication.REMINDER_SELECTION = 503;
                    break;
            }
        }
    }

    /**
     * Finishes the add-to-contacts flow by linking the new contact to the row saved in
     * dataTransfer, then reloads without the photo cache; the orientation lock is released for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case ADD_TO_CONTACTS:
                    // The row id comes from the bundle stored when the prompt was accepted; a null
                    // bundle skips the update and the reload.
                    Bundle myData = dataTransfer[0];
                    if (myData != null){
                        // The returned data URI's last segment is taken as the new contact's id.
                        String contactId = data.getData().getLastPathSegment();
                        String rowId = myData.getString("row_id");
                        if (contactId != null && rowId != null){
                            // The lookup URI is stored in photo_uri because the list, the photo
                            // loads and QuickContact all read that column as the contact
                            // reference.
                            Uri contactUri =  Utils.getLookUpUri(Long.valueOf(contactId));
                            String name = Utils.getContactName(getActivity(), contactUri.toString());
                            String where = "_id=?";
                            String[] args = new String[] {rowId};
                            ContentValues values = new ContentValues();
                            values.put("contact_id", contactId);
                            values.put("photo_uri", contactUri.toString());
                            values.put("contact_name", name);
                            getActivity().getContentResolver().update(DBProvider.CONTENT_URI, values, where, args);
                        }
                        // skipCache makes the next bind pass load contact photos without the
                        // memory cache, so the newly linked contact's photo replaces the
                        // add-contact placeholder.
                        skipCache = true;
                        getLoaderManager().restartLoader(REMINDERS_LOADER, null, this);
                    }
                    break;
            }
        }
        // Releases the orientation fixed before launching the contacts editor, whatever the
        // request code or result.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
