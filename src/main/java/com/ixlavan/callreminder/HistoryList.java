/*
 * Shows stored reminders as a list of cards, using a CursorLoader over DBProvider.CONTENT_URI and
 * a CursorAdapter that has one layout per reminder_type. It lists rows whose active column is 0
 * and whose type is not 5. Tapping a card opens a grid bottom sheet of actions chosen by the row's
 * type: call, text, email, edit, share, view or delete. Delete sets active to 2 with a timestamp,
 * and MainActivity then shows a snackbar. The search bar, the sort dialog and the modal
 * multi-select mode change shared fields (searchString, inSearchMode, inActionMode,
 * activatedPositions) and then restart the loader, so onCreateLoader and bindView read the new
 * state on the next pass. The "add to contacts" offer on a card with no contact starts the
 * contacts editor, and onActivityResult writes the new contact's id, lookup URI and name back into
 * that row.
 */
package com.ixlavan.callreminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import java.util.List;
import java.util.Locale;

/**
 * Fragment that owns the list, its search bar and its dialogs, and acts as the loader callback for
 * HISTORY_LOADER. It casts its activity to AppCompatActivity for the support action bar and its
 * application to MyApplication, so it must be hosted by those types.
 */
@SuppressWarnings("deprecation")
public class HistoryList extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One-slot holder for the bundle that carries a row id while the contacts editor is open. The
     * card click handlers fill it, and onActivityResult reads it to know which row to update.
     */
    Bundle[] dataTransfer = {null};
    /**
     * Action string that CancelSearchReceiver listens for. The receiver is registered with this
     * filter in onResume and unregistered in onStop.
     */
    private IntentFilter filter = new IntentFilter(
            "com.ixlavan.callreminder.pro.cancel.search");
    /**
     * Search toolbar, shown and hidden by showSearch; onResume paints its background with the
     * theme color.
     */
    private Toolbar searchBar;
    private EditText searchEditText;
    /**
     * cancelSearch closes the search bar. searchKeyboard either toggles the keyboard type or
     * clears the text, depending on whether searchString is empty.
     */
    private ImageView cancelSearch, searchKeyboard;
    private CancelSearchReceiver cancelSearchReceiver;
    /**
     * Fetched once in onCreate and used to show or hide the soft keyboard for the search field.
     */
    private InputMethodManager inputManager;
    private TasksAdapter adapter;
    private Locale locale;
    private ListView mListView;
    /**
     * Shown by onLoadFinished when the query returns no rows, hidden otherwise.
     */
    private LinearLayout emptyView;
    /**
     * Request code passed to startActivityForResult for the contacts editor and matched again in
     * onActivityResult.
     */
    private final int ADD_TO_CONTACTS = 123;
    /**
     * Set when the multi-choice action mode is created and cleared when it is destroyed. onResume
     * finishes the mode if it is still open.
     */
    private ActionMode actionMode;
    /**
     * Id of the only loader this fragment uses; onCreateLoader returns null for any other id.
     */
    private final int HISTORY_LOADER = 102;
    /**
     * The four SORT_BY_* values are both the keys getSortOrder maps to ORDER BY clauses and the
     * item indexes of the sort dialog. The dialog stores the picked index as is under
     * "history_sort_order".
     */
    private final int SORT_BY_NAME = 0;
    private final int SORT_BY_TIME_ASC = 1;
    private final int SORT_BY_TIME_DESC = 2;
    private final int SORT_BY_TYPE = 3;
    /**
     * Kept so onStop can dismiss a sheet that is still showing. Each new action sheet overwrites
     * this reference.
     */
    private BottomSheet bottomSheet;
    /**
     * Holds the most recently created dialog. Click handlers dismiss it through this field and
     * onStop closes it, so a dialog that is later replaced here can no longer be dismissed that
     * way.
     */
    private AlertDialog alertDialog;
    /**
     * Current sort choice. It is read from preferences when the sort dialog opens and written back
     * when an item is picked.
     */
    private int sortSelection;
    /**
     * Built in onResume from the theme color and used by highlight as the span's text color, so
     * highlighting expects onResume to have run.
     */
    private ColorStateList highlightColor;
    /**
     * Application object that provides preferences (getString, getInt, getBoolean, putInt), isPro,
     * the theme color and alarm cancelling.
     */
    MyApplication myApp;
    /**
     * Lowercased search text. It is updated on each keystroke, read by onCreateLoader and
     * highlight, and emptied by showSearch(false).
     */
    private String searchString = "";
    /**
     * True only between onPrepareActionMode and onDestroyActionMode. bindView and the card click
     * handlers check it to switch between normal actions and toggling the selection.
     */
    boolean inActionMode = false;
    /**
     * Selects the LIKE query in onCreateLoader and the highlighting in bindView. It is saved in
     * onSaveInstanceState and restored in onActivityCreated.
     */
    boolean inSearchMode = false;
    /**
     * List positions of checked rows, in the order they were checked. Removal goes through the
     * Integer overload, so it removes a value, not an index.
     */
    private ArrayList<Integer> activatedPositions = new ArrayList<Integer>();
    /**
     * The search field's input type, which toggleKeyboard stores here. restoreKeyboard treats any
     * value but InputType.TYPE_CLASS_TEXT as the number pad.
     */
    private int keyboardType = InputType.TYPE_CLASS_TEXT;
    /**
     * Set after a contact is added so that the next bind pass loads contact photos without
     * Picasso's memory cache. bindView clears it once the cursor's last row is bound.
     */
    private boolean skipCache = false;
    /**
     * Picks relative times or absolute date-time strings in bindView. It comes from the
     * "use_relative_time" preference, default true, and is refreshed in onResume.
     */
    private boolean useRelativeTime = true;

    /**
     * Factory that attaches an empty arguments bundle; the fragment reads no arguments from it.
     */
    public static HistoryList newInstance() {
        HistoryList fragment = new HistoryList();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework uses to recreate the fragment after a
     * configuration change or process restart.
     */
    public HistoryList() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, and the search and sort actions
        // would not appear.
        setHasOptionsMenu(true);
        // The activity is already attached in onCreate, so the application can be fetched here and
        // kept for the fragment's lifetime.
        myApp = (MyApplication) getActivity().getApplication();
        // Starts with no cursor; onLoadFinished swaps one in once the loader delivers.
        adapter = new TasksAdapter(getActivity(), null);
        // Locale captured once. It is used to lowercase both the typed search text and the list
        // text, so both sides compare the same way.
        locale = Locale.getDefault();
        // The input method service is cached here. toggleKeyboard fetches its own copy instead of
        // using this one.
        inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_history_list, container,
                false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // View lookups are done here because these views exist only once onCreateView has inflated
        // the layout.
        searchBar = (Toolbar) view.findViewById(R.id.search_tool_bar);
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        cancelSearch = (ImageView) view.findViewById(R.id.cancelSearch);
        searchKeyboard = (ImageView) view.findViewById(R.id.keyboard);
        // The list uses the platform id android.R.id.list from the layout.
        mListView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        // The adapter is attached as soon as the ListView exists; its cursor stays null until the
        // first load finishes.
        mListView.setAdapter(adapter);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts or reattaches the loader before saved state is read. onResume restarts it later,
        // so the query built from the restored search state is the one that ends up on screen.
        getLoaderManager().initLoader(HISTORY_LOADER, null, this);

        // Restores the search state saved in onSaveInstanceState. Keys missing from the bundle
        // leave the field defaults in place.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("inSearchMode")) {
                inSearchMode = savedInstanceState.getBoolean("inSearchMode");
            }

            if (savedInstanceState.containsKey("searchString")) {
                searchString = savedInstanceState.getString("searchString");
            }

            // Reapplies the saved text or number-pad input type to the field and sets the button
            // icon to match.
            if (savedInstanceState.containsKey("keyboardType")) {
                keyboardType = savedInstanceState.getInt("keyboardType");
                restoreKeyboard();
            }

            // Reopens the search bar. When saved text exists, the keyboard button shows the close
            // icon and the caret moves to the end of the restored text.
            if (inSearchMode) {
                showSearch(true);
                if (searchString.length() > 0) {
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }
        }

        // Created here but registered only in onResume.
        cancelSearchReceiver = new CancelSearchReceiver();

        // Each keystroke lowercases the text, stores it and restarts the loader, so the list
        // filters while typing. An empty field resets the keyboard button; any other text turns it
        // into a clear button.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Lowercased with the captured locale to match the lowercase comparisons in
                // highlight.
                searchString = s.toString().toLowerCase(locale);
                // Restarting rebuilds the LIKE query in onCreateLoader with the new pattern.
                getLoaderManager().restartLoader(HISTORY_LOADER, null,
                        HistoryList.this);
                if (searchString.isEmpty()) {
                    restoreKeyboard();
                } else {
                    searchKeyboard.setImageResource(R.drawable.ic_close);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This button either switches between the text and number keyboards or clears the text,
        // depending on whether the search text is empty.
        searchKeyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleKeyboard();
            }
        });

        // Closing the bar also clears the search text and reloads the full list.
        cancelSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSearch(false);
            }
        });

        // Reports every long press as consumed and does nothing else.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                return true;
            }
        });

        // Hides the soft keyboard as soon as the list is touched. Returning false leaves the touch
        // to the list, so scrolling and item clicks still work.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    inputManager.hideSoftInputFromWindow(
                            searchEditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        // Opens an action sheet for the tapped row. The row's fields are copied out of the
        // adapter's cursor first, because the listeners below run later, when the shared cursor
        // may have moved or been swapped.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                final int reminderType, columns, count;
                String photoUri, note, rowId, phoneNumber, name, filePath;
                final String contactId;
                long calendarEventId;
                Cursor historyCursor = adapter.getCursor();
                // Moves the shared adapter cursor; all values below come from the row at the
                // tapped position.
                historyCursor.moveToPosition(pos);
                reminderType = historyCursor.getInt(historyCursor
                        .getColumnIndex("reminder_type"));
                contactId = historyCursor
                        .getString(historyCursor.getColumnIndex("contact_id"));
                photoUri = historyCursor.getString(historyCursor
                        .getColumnIndex("photo_uri"));
                note = historyCursor.getString(historyCursor
                        .getColumnIndex("note"));
                rowId = historyCursor.getString(historyCursor
                        .getColumnIndex("_id"));
                phoneNumber = historyCursor.getString(historyCursor
                        .getColumnIndex("contact_number"));
                // The row's count value. The delete actions pass it to Utils.clearNotification.
                count = historyCursor
                        .getInt(historyCursor.getColumnIndex("count"));
                name = historyCursor.getString(historyCursor
                        .getColumnIndex("contact_name"));
                filePath = historyCursor.getString(historyCursor
                        .getColumnIndex("file_path"));
                // Kept for the delete actions, which pass it to Utils.deleteCalendarEvent.
                calendarEventId = historyCursor.getLong(historyCursor.getColumnIndex("calendar_event_id"));

                boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                // Branches on the row's reminder_type: 1 call, 2 text message, 3 misc (with or
                // without an attached file), 4 email. Other values open no sheet.
                switch (reminderType) {
                    case 1:
                        if (isPortrait)
                            columns = 3;
                        else
                            columns = 5;
                        // The sheet icon is the contact's thumbnail cropped to a circle, or a
                        // placeholder when there is no photo or no contact id. The title joins the
                        // name and number with three spaces.
                        bottomSheet = new BottomSheet.Builder(getActivity())
                                .icon(getRoundedBitmap(getContactPhoto(contactId, false)))
                                .sheet(R.menu.bs_call_reminder_gray).title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the menu item id of the tapped sheet entry, so
                                        // the cases match ids from the sheet's menu resource.
                                        switch (which) {

                                            case R.id.call:
                                                // Hands the stored number to Utils.call.
                                                Utils.call(getActivity(), phoneNumber);


                                                break;

                                            case R.id.text:
                                                // check preference and sends text
                                                switch (Integer.valueOf(myApp.getString("sms_client", "0"))) {

                                                    case 0: // just message app
                                                        Utils.sendSms(
                                                                getActivity(),
                                                                phoneNumber);
                                                        break;

                                                    case 1: // other
                                                        // The click handler compares the chosen item by its
                                                        // localized label, so the array and the comparisons
                                                        // use the same three string resources.
                                                        final CharSequence[] choices = {
                                                                getString(R.string.sms_message),
                                                                getString(R.string.whatsapp_message),
                                                                getString(R.string.viber_message)
                                                        };
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        // Chooser dialog, stored in alertDialog so the
                                                        // WhatsApp branch can dismiss it.
                                                        builder.setTitle(getString(R.string.dialog_sms_choice));
                                                        builder.setItems(choices, new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int item) {

                                                                // The chosen label is matched against each resource
                                                                // string rather than by index.
                                                                if (choices[item].equals(getString(R.string.sms_message))) {
                                                                    Utils.sendSms(
                                                                            getActivity(),
                                                                            phoneNumber);
                                                                } else if (choices[item].equals(getString(R.string.whatsapp_message))) {
                                                                    // The chooser is dismissed first, because
                                                                    // alertDialog may be replaced by the number picker
                                                                    // below.
                                                                    alertDialog.dismiss();
                                                                    // Looks up the contact's WhatsApp numbers by name.
                                                                    // An empty result falls back to the number stored on
                                                                    // the reminder.
                                                                    ArrayList<String> whatsAppNumbers = Utils.getWhatsAppNums(getActivity(), name);

                                                                    if (whatsAppNumbers.size() == 0) {
                                                                        Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                                    } else {
                                                                        String number = null;

                                                                        // check if any numbers match history numbers
                                                                        for (int i = 0; i < whatsAppNumbers.size(); i++) {
                                                                            // A WhatsApp number matches when either formatted
                                                                            // number contains the other, so a longer form of the
                                                                            // same number still matches. The first match wins.
                                                                            if (Utils.formatPhoneNumber(whatsAppNumbers.get(i)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                                    Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(whatsAppNumbers.get(i)))) {
                                                                                number = whatsAppNumbers.get(i);
                                                                                break;
                                                                            }
                                                                        }
                                                                        // With several WhatsApp numbers and no match, the
                                                                        // user picks one from a dialog built by Utils.
                                                                        if (number != null && !number.isEmpty()) {
                                                                            Utils.sendWhatsApp(getActivity(), number);

                                                                        } else {

                                                                            alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), whatsAppNumbers);
                                                                            alertDialog.show();
                                                                        }
                                                                    }
                                                                } else if (choices[item].equals(getString(R.string.viber_message))) {
                                                                    // Viber gets the stored number with no lookup.
                                                                    Utils.sendViber(getActivity(), phoneNumber);
                                                                }
                                                            }
                                                        });

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                        break;

                                                    case 2: // whatsapp
                                                        // Same lookup as in the chooser's WhatsApp branch,
                                                        // but run directly because the preference selects
                                                        // WhatsApp.
                                                        ArrayList<String> whatsAppNumbers = Utils.getWhatsAppNums(getActivity(), name);

                                                        if (whatsAppNumbers.size() == 0) {
                                                            Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                        } else {
                                                            String number = null;

                                                            // check if any numbers match history numbers
                                                            for (int i = 0; i < whatsAppNumbers.size(); i++) {
                                                                if (Utils.formatPhoneNumber(whatsAppNumbers.get(i)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                        Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(whatsAppNumbers.get(i)))) {
                                                                    number = whatsAppNumbers.get(i);
                                                                    break;
                                                                }
                                                            }
                                                            // A matching number is used directly; otherwise the
                                                            // contact's WhatsApp numbers are offered in a
                                                            // dialog.
                                                            if (number != null && !number.isEmpty()) {
                                                                Utils.sendWhatsApp(getActivity(), number);
                                                            } else {
                                                                alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), whatsAppNumbers);
                                                                alertDialog.show();
                                                            }
                                                        }
                                                        break;

                                                    case 3: // viber
                                                        // Preference value 3 goes straight to Viber with the
                                                        // stored number.
                                                        Utils.sendViber(getActivity(), phoneNumber);
                                                        break;
                                                }


                                                break;

                                            case R.id.edit:
                                                // Editing is limited to the pro version. The free
                                                // version gets a dialog whose positive button opens
                                                // PremiumTour and whose neutral button only closes
                                                // it.
                                                if (myApp.isPro()) {
                                                    Intent intent = new Intent(getActivity(),
                                                            EditCallReminder.class);
                                                    // The edit screen receives the row's _id as a string
                                                    // under "row_id".
                                                    intent.putExtra("row_id", rowId);
                                                    startActivity(intent);
                                                } else {
                                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                            getActivity(),
                                                            R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    Intent intent = new Intent(
                                                                            getActivity(),
                                                                            PremiumTour.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                    );
                                                    builder.setNeutralButton(getString(R.string.close),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            }
                                                    );
                                                    // The premium dialog replaces whatever alertDialog
                                                    // held before, so onStop closes this one.
                                                    alertDialog = builder.create();
                                                    alertDialog.show();
                                                }


                                                break;

                                            case R.id.delete:
                                                // Deletion is a soft delete. The row stays with
                                                // active 2 and the deletion time, so it drops out of
                                                // the active=0 query and the next load omits it.
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI, values,
                                                        "_id=?", new String[]{rowId});
                                                // Clears any notification for this reminder through
                                                // Utils, keyed by the row's count value.
                                                Utils.clearNotification(getActivity(), count);
                                                Utils.deleteCalendarEvent(getActivity(), calendarEventId);
                                                // The snackbar is posted 450 ms later on a Handler.
                                                // The id array and "1" give MainActivity the deleted
                                                // row and the number of rows.
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 0);
                                                    }
                                                }, 450);

                                                break;

                                            case R.id.email:
                                                // Each entry is "address\nTYPE", so the address is
                                                // recovered by splitting on the newline and taking
                                                // the first part. A null or empty result means the
                                                // contact has no email rows.
                                                CharSequence[] emails = getEmails(contactId);
                                                if (emails != null && emails.length > 0) {
                                                    if (emails.length > 1) {

                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.select_email));
                                                        builder.setItems(
                                                                emails,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int item) {
                                                                        String perhapsEmailAddress = emails[item]
                                                                                .toString();
                                                                        String[] typeStripped = perhapsEmailAddress
                                                                                .split("\\n");
                                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                                        startActivity(i);
                                                                        // The picker is dismissed by hand after the email
                                                                        // app starts.
                                                                        alertDialog.dismiss();
                                                                    }
                                                                }
                                                        );

                                                        alertDialog = builder.create();
                                                        alertDialog.show();

                                                    } else {
                                                        // With one address no picker is shown and the email
                                                        // intent starts at once.
                                                        String perhapsEmailAddress = emails[0]
                                                                .toString();
                                                        String[] typeStripped = perhapsEmailAddress
                                                                .split("\\n");
                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                        startActivity(i);
                                                    }
                                                } else {
                                                    // A call reminder whose contact has no stored email
                                                    // only gets a toast.
                                                    Toast.makeText(getActivity(),
                                                            R.string.no_email_address_found,
                                                            Toast.LENGTH_LONG).show();
                                                }

                                                break;
                                        }

                                        // After any sheet action the search bar is closed, which
                                        // also clears the search text and reloads the full list.
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                }).grid().show();

                        break;

                    // Text message reminders offer the same actions as call reminders from a
                    // different sheet menu; only the edit screen differs.
                    case 2: // sms
                        if (isPortrait)
                            columns = 3;
                        else
                            columns = 5;

                        // Built like the call sheet: circular contact photo or placeholder as
                        // icon, name and number as title.
                        bottomSheet = new BottomSheet.Builder(getActivity())
                                .icon(getRoundedBitmap(getContactPhoto(contactId, false)))
                                .sheet(R.menu.bs_sms_reminder_med_gray).title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {


                                            case R.id.call:
                                                // Dials the number stored on the text reminder.
                                                Utils.call(getActivity(),
                                                        phoneNumber);
                                                break;
                                            case R.id.text:
                                                // check preference and sends text
                                                switch (Integer.valueOf(myApp.getString("sms_client", "0"))) {

                                                    case 0: // just message app
                                                        Utils.sendSms(
                                                                getActivity(),
                                                                phoneNumber);
                                                        break;

                                                    case 1: // other
                                                        final CharSequence[] choices = {
                                                                getString(R.string.sms_message),
                                                                getString(R.string.whatsapp_message),
                                                                getString(R.string.viber_message)
                                                        };
                                                        // Chooser among SMS, WhatsApp and Viber, built the
                                                        // same way as in the call sheet.
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.dialog_sms_choice));
                                                        builder.setItems(choices, new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int item) {

                                                                if (choices[item].equals(getString(R.string.sms_message))) {
                                                                    Utils.sendSms(
                                                                            getActivity(),
                                                                            phoneNumber);
                                                                } else if (choices[item].equals(getString(R.string.whatsapp_message))) {
                                                                    // The chooser is dismissed before a second dialog
                                                                    // may be assigned to alertDialog.
                                                                    alertDialog.dismiss();
                                                                    ArrayList<String> whatsAppNumbers = Utils.getWhatsAppNums(getActivity(), name);

                                                                    if (whatsAppNumbers.size() == 0) {
                                                                        Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                                    } else {
                                                                        String number = null;

                                                                        // check if any numbers match history numbers
                                                                        for (int i = 0; i < whatsAppNumbers.size(); i++) {
                                                                            // Containment test in both directions on the
                                                                            // formatted numbers; the first WhatsApp number that
                                                                            // matches is used.
                                                                            if (Utils.formatPhoneNumber(whatsAppNumbers.get(i)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                                    Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(whatsAppNumbers.get(i)))) {
                                                                                number = whatsAppNumbers.get(i);
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (number != null && !number.isEmpty()) {
                                                                            Utils.sendWhatsApp(getActivity(), number);
                                                                        } else {
                                                                            // When none of several WhatsApp numbers matches, the
                                                                            // picker dialog takes over alertDialog.
                                                                            alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), whatsAppNumbers);
                                                                            alertDialog.show();
                                                                        }
                                                                    }
                                                                } else if (choices[item].equals(getString(R.string.viber_message))) {
                                                                    Utils.sendViber(getActivity(), phoneNumber);
                                                                }
                                                            }
                                                        });

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                        break;

                                                    case 2: // whatsapp
                                                        // WhatsApp path taken without a chooser when the
                                                        // preference says so.
                                                        ArrayList<String> whatsAppNumbers = Utils.getWhatsAppNums(getActivity(), name);

                                                        if (whatsAppNumbers.size() == 0) {
                                                            Utils.sendWhatsApp(getActivity(), phoneNumber);
                                                        } else {
                                                            String number = null;
                                                            // check if any numbers match history numbers
                                                            for (int i = 0; i < whatsAppNumbers.size(); i++) {
                                                                if (Utils.formatPhoneNumber(whatsAppNumbers.get(i)).contains(Utils.formatPhoneNumber(phoneNumber)) ||
                                                                        Utils.formatPhoneNumber(phoneNumber).contains(Utils.formatPhoneNumber(whatsAppNumbers.get(i)))) {
                                                                    number = whatsAppNumbers.get(i);
                                                                    break;
                                                                }
                                                            }
                                                            // Falls back to letting the user pick when none of
                                                            // several WhatsApp numbers matches the reminder's
                                                            // number.
                                                            if (number != null && !number.isEmpty()) {
                                                                Utils.sendWhatsApp(getActivity(), number);
                                                            } else {
                                                                alertDialog = Utils.getWhatsAppNumbersDialog(getActivity(), whatsAppNumbers);
                                                                alertDialog.show();
                                                            }
                                                        }
                                                        break;

                                                    case 3: // viber
                                                        Utils.sendViber(getActivity(), phoneNumber);
                                                        break;
                                                }
                                                break;
                                            case R.id.edit:
                                                // Free users see the premium dialog instead of
                                                // EditSmsReminder.
                                                if (myApp.isPro()) {
                                                    Intent intent = new Intent(
                                                            getActivity(),
                                                            EditSmsReminder.class);
                                                    // The row id travels to the edit screen as a string
                                                    // extra.
                                                    intent.putExtra("row_id", rowId);
                                                    startActivity(intent);
                                                } else {
                                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                            getActivity(),
                                                            R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    Intent intent = new Intent(
                                                                            getActivity(),
                                                                            PremiumTour.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                    );
                                                    builder.setNeutralButton(getString(R.string.close),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            }
                                                    );
                                                    alertDialog = builder.create();
                                                    alertDialog.show();
                                                }


                                                break;
                                            case R.id.delete:
                                                // Soft delete, as for call reminders: active becomes
                                                // 2 and date_deleted is stamped, then the
                                                // notification and calendar event are cleared.
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI, values,
                                                        "_id=?", new String[]{rowId});
                                                Utils.clearNotification(getActivity(), count);
                                                Utils.deleteCalendarEvent(getActivity(), calendarEventId);
                                                // Snackbar for the single deleted row, after the
                                                // same 450 ms delay.
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 0);
                                                    }
                                                }, 450);
                                                break;

                                            case R.id.email:

                                                // Emails come from the contacts provider, looked up
                                                // by the stored contact_id.
                                                CharSequence[] emails = getEmails(contactId);
                                                if (emails != null && emails.length > 0) {
                                                    if (emails.length > 1) {
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.select_email));
                                                        builder.setItems(
                                                                emails,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int item) {
                                                                        // The type label after the newline is dropped; only
                                                                        // the address goes into the intent.
                                                                        String perhapsEmailAddress = emails[item]
                                                                                .toString();
                                                                        String[] typeStripped = perhapsEmailAddress
                                                                                .split("\\n");
                                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                                        startActivity(i);
                                                                        alertDialog.dismiss();
                                                                    }
                                                                }
                                                        );

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    } else {
                                                        String perhapsEmailAddress = emails[0]
                                                                .toString();
                                                        String[] typeStripped = perhapsEmailAddress
                                                                .split("\\n");
                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                        startActivity(i);
                                                    }
                                                } else {
                                                    // The contact has no email rows, so only a toast is
                                                    // shown.
                                                    Toast.makeText(getActivity(),
                                                            R.string.no_email_address_found,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                break;
                                        }

                                        // Leaves search mode after the chosen action.
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                }).grid().show();

                        break;

                    // Misc reminders have no contact. Their sheet uses a fixed icon and the name
                    // as title, and adds a view entry when a file is attached.
                    case 3: // misc
                        // A non-empty file_path selects the sheet menu that includes viewing the
                        // attached image.
                        if (filePath != null && !filePath.isEmpty()) {
                            if (isPortrait)
                                columns = 4;
                            else
                                columns = 4;
                            bottomSheet = new BottomSheet.Builder(getActivity())
                                    .icon(R.drawable.round_misc_reminder)
                                    .sheet(R.menu.bs_misc_reminder_with_photo_med_gray).title(name)
                                    .listener(new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {

                                                case R.id.share_text:

                                                    // The share sheet is opened 100 ms later from a
                                                    // Handler, not from inside this sheet's click
                                                    // handler.
                                                    new Handler()
                                                            .postDelayed(
                                                                    new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            getShareActions(note, filePath)
                                                                                    .title(
                                                                                            getString(R.string.share))
                                                                                    .limit(R.integer.no_limit)
                                                                                    .build().show();
                                                                        }
                                                                    }, 100);

                                                    break;

                                                case R.id.edit:
                                                    // Pro users edit in EditMiscReminder; others get the
                                                    // premium dialog.
                                                    if (myApp.isPro()) {
                                                        Intent intent = new Intent(
                                                                getActivity(),
                                                                EditMiscReminder.class);
                                                        intent.putExtra("row_id", rowId);
                                                        startActivity(intent);
                                                    } else {
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.premium_feature));
                                                        builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                        builder.setPositiveButton(getString(R.string.more_info),
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        Intent intent = new Intent(
                                                                                getActivity(),
                                                                                PremiumTour.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                        );
                                                        builder.setNeutralButton(getString(R.string.close),
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                    }
                                                                }
                                                        );
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    }


                                                    break;

                                                case R.id.delete:
                                                    // Soft delete for misc reminders, using the same
                                                    // columns as the other types.
                                                    ContentValues values = new ContentValues();
                                                    values.put("active", 2);
                                                    values.put("date_deleted", System.currentTimeMillis());
                                                    getActivity().getContentResolver().update(
                                                            DBProvider.CONTENT_URI, values,
                                                            "_id=?", new String[]{rowId});
                                                    // Clears the notification and calendar event linked
                                                    // to this misc row.
                                                    Utils.clearNotification(getActivity(), count);
                                                    Utils.deleteCalendarEvent(getActivity(), calendarEventId);

                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            MainActivity.showSnackBar(new String[]{rowId}, "1", 0);
                                                        }
                                                    }, 450);

                                                    break;

                                                case R.id.view:

                                                    // Opens the attached file as an image through a file
                                                    // URI; the same URI also goes into EXTRA_STREAM.
                                                    File file = new File(filePath);
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                                                    intent.putExtra(Intent.EXTRA_STREAM,
                                                            Uri.fromFile(file));
                                                    startActivity(intent);
                                                    break;

                                            }

                                            // Closes the search bar after the action, as the other
                                            // sheets do.
                                            if (inSearchMode) {
                                                showSearch(false);
                                            }
                                        }
                                    }).grid().show();

                        } else {
                            // Without an attached file the sheet has no view entry.
                            if (isPortrait)
                                columns = 3;
                            else
                                columns = 3;
                            bottomSheet = new BottomSheet.Builder(getActivity())
                                    .icon(R.drawable.round_misc_reminder)
                                    .sheet(R.menu.bs_misc_reminder_med_gray)
                                    .title(name).listener(new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {


                                                case R.id.share_text:

                                                    new Handler()
                                                            .postDelayed(
                                                                    new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            // Shares the note; getShareActions adds an image
                                                                            // stream only when the path it gets is non-null.
                                                                            getShareActions(note, filePath)
                                                                                    .title(
                                                                                            getString(R.string.share))
                                                                                    .limit(R.integer.no_limit)
                                                                                    .build().show();
                                                                        }
                                                                    }, 100);

                                                    break;

                                                case R.id.edit:
                                                    // Pro check before opening EditMiscReminder.
                                                    if (myApp.isPro()) {
                                                        Intent intent = new Intent(
                                                                getActivity(),
                                                                EditMiscReminder.class);
                                                        intent.putExtra("row_id", rowId);
                                                        startActivity(intent);
                                                    } else {
                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.premium_feature));
                                                        builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                        builder.setPositiveButton(getString(R.string.more_info),
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        Intent intent = new Intent(
                                                                                getActivity(),
                                                                                PremiumTour.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                        );
                                                        builder.setNeutralButton(getString(R.string.close),
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                    }
                                                                }
                                                        );
                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    }


                                                    break;

                                                case R.id.delete:
                                                    // Soft delete for misc reminders without a file.
                                                    ContentValues values = new ContentValues();
                                                    values.put("active", 2);
                                                    values.put("date_deleted", System.currentTimeMillis());
                                                    getActivity().getContentResolver().update(
                                                            DBProvider.CONTENT_URI, values,
                                                            "_id=?", new String[]{rowId});
                                                    Utils.clearNotification(getActivity(), count);
                                                    Utils.deleteCalendarEvent(getActivity(), calendarEventId);
                                                    // Same delayed snackbar with a single row id.
                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            MainActivity.showSnackBar(new String[]{rowId}, "1", 0);

                                                        }
                                                    }, 450);

                                                    break;
                                            }

                                            if (inSearchMode) {
                                                showSearch(false);
                                            }
                                        }
                                    }).grid().show();

                        }


                        break;

                    // Email reminders reuse the text message sheet menu. Text and call open the
                    // contact card, and email prefers the contact's stored addresses.
                    case 4: // email
                        if (isPortrait)
                            columns = 3;
                        else
                            columns = 5;

                        // Title joins the name and the contact_number column, which holds the
                        // address for this type.
                        bottomSheet = new BottomSheet.Builder(getActivity())
                                .icon(getRoundedBitmap(getContactPhoto(contactId, false)))
                                .sheet(R.menu.bs_sms_reminder_med_gray).title(name + "   " + phoneNumber)
                                .listener(new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {

                                            // Soft delete, as for the other types.
                                            case R.id.delete:
                                                ContentValues values = new ContentValues();
                                                values.put("active", 2);
                                                values.put("date_deleted", System.currentTimeMillis());
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI, values,
                                                        "_id=?", new String[]{rowId});
                                                Utils.clearNotification(getActivity(), count);
                                                Utils.deleteCalendarEvent(getActivity(), calendarEventId);
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        MainActivity.showSnackBar(new String[]{rowId}, "1", 0);
                                                    }
                                                }, 450);

                                                break;

                                            case R.id.text:

                                                // photo_uri is parsed as the contact URI for the
                                                // quick contact card; onActivityResult stores a
                                                // lookup URI there. Rows without one get a toast
                                                // instead.
                                                if (photoUri != null && !photoUri.isEmpty()) {
                                                    Uri contactUri = Uri.parse(photoUri);
                                                    ContactsContract.QuickContact.showQuickContact(
                                                            getActivity(), view, contactUri,
                                                            ContactsContract.QuickContact.MODE_SMALL, null);
                                                } else {
                                                    myApp.shortToast(getString(R.string.no_phone_numbers));
                                                }
                                                break;

                                            // Call works like text here: it opens the contact card
                                            // rather than dialing.
                                            case R.id.call:
                                                if (photoUri != null && !photoUri.isEmpty()) {
                                                    Uri contactUri = Uri.parse(photoUri);
                                                    ContactsContract.QuickContact.showQuickContact(
                                                            getActivity(), view, contactUri,
                                                            ContactsContract.QuickContact.MODE_SMALL, null);
                                                } else {
                                                    myApp.shortToast(getString(R.string.no_phone_numbers));
                                                }
                                                break;

                                            case R.id.email:

                                                // When the contact has no stored emails, the
                                                // contact_number column is used as the address
                                                // instead.
                                                CharSequence[] emails = getEmails(contactId);
                                                if (emails != null && emails.length > 0) {
                                                    // Several addresses open a picker; a single one is
                                                    // used directly.
                                                    if (emails.length > 1) {

                                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                                getActivity(),
                                                                R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle(getString(R.string.select_email));
                                                        builder.setItems(
                                                                emails,
                                                                new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int item) {
                                                                        String perhapsEmailAddress = emails[item]
                                                                                .toString();
                                                                        String[] typeStripped = perhapsEmailAddress
                                                                                .split("\\n");
                                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                                        startActivity(i);
                                                                        alertDialog.dismiss();
                                                                    }
                                                                }
                                                        );

                                                        alertDialog = builder.create();
                                                        alertDialog.show();
                                                    } else {
                                                        String perhapsEmailAddress = emails[0]
                                                                .toString();
                                                        String[] typeStripped = perhapsEmailAddress
                                                                .split("\\n");
                                                        Intent i = Utils.getEmailIntent(getActivity(), typeStripped[0]);
                                                        startActivity(i);
                                                    }
                                                } else {

                                                    // For email reminders contact_number holds the
                                                    // address; the add-to-contacts flow for this type
                                                    // also passes it as Insert.EMAIL.
                                                    Intent i = Utils.getEmailIntent(getActivity(), phoneNumber);
                                                    startActivity(i);
                                                }

                                                break;

                                            case R.id.edit:
                                                // Pro users edit in EditEmailReminder; others get
                                                // the premium dialog.
                                                if (myApp.isPro()) {
                                                    Intent intent = new Intent(
                                                            getActivity(),
                                                            EditEmailReminder.class);
                                                    intent.putExtra("row_id", rowId);
                                                    startActivity(intent);
                                                } else {
                                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                                            getActivity(),
                                                            R.style.AppCompatAlertDialogStyle);
                                                    builder.setTitle(getString(R.string.premium_feature));
                                                    builder.setMessage(getString(R.string.free_version_edit_reminder));
                                                    builder.setPositiveButton(getString(R.string.more_info),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    Intent intent = new Intent(
                                                                            getActivity(),
                                                                            PremiumTour.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                    );
                                                    builder.setNeutralButton(getString(R.string.close),
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            }
                                                    );
                                                    alertDialog = builder.create();
                                                    alertDialog.show();
                                                }


                                                break;

                                        }
                                        // Leaves search mode after the action, as in the other
                                        // sheets.
                                        if (inSearchMode) {
                                            showSearch(false);
                                        }
                                    }
                                }).grid().show();

                        break;
                }
            }
        });

        // A long press starts a contextual action mode in which rows can be checked. The listener
        // below keeps activatedPositions in step with the checked items.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                // Boxing first makes the remove call below use remove(Object), so position 3
                // removes the value 3 rather than the element at index 3.
                Integer mObject = Integer.valueOf(position);

                if (checked) {
                    activatedPositions.add(mObject);
                } else {
                    activatedPositions.remove(mObject);
                }

                // The title shows the ListView's checked count, e.g. "2 selected". The adapter is
                // refreshed so that bindView recolors the cards.
                mode.setTitle(mListView.getCheckedItemCount() + " selected");
                adapter.notifyDataSetChanged();

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab_menu, menu);
                // Opening the action mode locks the pager and hides the tabs; onDestroyActionMode
                // undoes both through showSearch(false).
                actionMode = mode;
                MyApplication.isPagerLocked = true;
                MainActivity.showTabs(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The flag is set here and the loader restarted, so every card is rebound in
                // selection style.
                inActionMode = true;
                getLoaderManager().restartLoader(HISTORY_LOADER,
                        null, HistoryList.this);
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.delete:

                        // Ids are collected in check order so the snackbar can receive all deleted
                        // rows at once.
                        final String[] deletedRowIds = new String[activatedPositions
                                .size()];
                        ContentValues values = new ContentValues();
                        values.put("active", 2);
                        values.put("date_deleted", System.currentTimeMillis());

                        // For each checked position the cursor moves to that row, the row is
                        // soft-deleted, and its alarm is cancelled by count and type. Its
                        // notification and calendar event are then cleared. Positions refer to the
                        // cursor that was bound when they were checked.
                        for (int i = 0; i < activatedPositions.size(); i++) {
                            adapter.getCursor().moveToPosition(activatedPositions.get(i));
                            deletedRowIds[i] = adapter.getCursor().getString(
                                    adapter.getCursor().getColumnIndex("_id"));
                            getActivity()
                                    .getContentResolver()
                                    .update(DBProvider.CONTENT_URI,
                                            values, "_id=?",
                                            new String[]{deletedRowIds[i]});
                            int count = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("count"));
                            int reminderType = adapter.getCursor().getInt(adapter.getCursor().getColumnIndex("reminder_type"));
                            long calendarEventId = adapter.getCursor().getLong(adapter.getCursor().getColumnIndex("calendar_event_id"));
                            // The multi-select delete also asks MyApplication to cancel the row's
                            // alarm, using the row's count and type.
                            myApp.cancelReminderAlarm(count,
                                    reminderType);
                            Utils.clearNotification(getActivity(), count);
                            Utils.deleteCalendarEvent(getActivity(), calendarEventId);
                        }

                        // After 350 ms the snackbar receives every deleted id and their count as a
                        // string, e.g. "3" for three rows.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                MainActivity.showSnackBar(deletedRowIds, String.valueOf(deletedRowIds.length), 0);

                            }
                        }, 350);
                        // Finishing the mode runs onDestroyActionMode, which clears the selection
                        // and leaves search.
                        mode.finish();
                        return true;

                    case R.id.select_all:
                        // The list is cleared first; as each row is checked below, the
                        // checked-state callback adds its position back.
                        activatedPositions.clear();
                        int itemCount = mListView.getCount();
                        for (int i = 0; i < itemCount; i++) {
                            mListView.setItemChecked(i, true);
                        }
                        return true;
                }

                // Items not handled here return false.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the selection, rebinding, and closing search also unlocks the pager and
                // shows the tabs again.
                activatedPositions.clear();
                adapter.notifyDataSetChanged();
                inActionMode = false;
                actionMode = null;
                showSearch(false);

            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    private String removeThumbnailExtension(String path) {

        return path.replace("_fact_1", "");
    }


    /**
     * Closes the search bar when the broadcast's int extra "action" is 2. Other values, and a
     * missing extra (read as 0), are ignored.
     */
    public class CancelSearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int action = intent.getIntExtra("action", 0);

            switch (action) {

                case 2:
                    showSearch(false);
                    break;

            }
        }
    }

    /**
     * Queries the contacts provider for the email rows of the given contact id. It returns one
     * entry per row: the address, a newline, and the uppercased type label. It returns null when
     * there are no rows or when the query throws, since the exception is caught and printed.
     */
    public CharSequence[] getEmails(String id) {

        CharSequence[] values = null;
        try {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor emailCur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{id}, null);
            // moveToFirst fails on an empty cursor, so values stays null in that case.
            if (emailCur.moveToFirst()) {
                values = new String[emailCur.getCount()];
                String email = null;
                String type = null;
                for (int i = 0; i < emailCur.getCount(); i++) {

                    email = emailCur
                            .getString(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                    // The label is localized by getEmailType and then uppercased with the default
                    // locale.
                    type = getEmailType(emailCur
                            .getInt(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))).toUpperCase();

                    values[i] = email + "\n" + type;
                    emailCur.moveToNext();

                }
            }
            emailCur.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return values;
    }

    /**
     * Maps a contacts email type to a localized label. TYPE_OTHER and any unlisted type both map
     * to R.string.other.
     */
    private String getEmailType(int emailType) {

        String typeName;
        switch (emailType) {

            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                typeName = getString(R.string.home);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                typeName = getString(R.string.work);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                typeName = getString(R.string.other);
                break;

            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                typeName = getString(R.string.mobile);
                break;

            default:
                typeName = getString(R.string.other);
                break;
        }

        return typeName;
    }

    /**
     * Finds the WhatsApp raw contact that belongs to the contact, then reads DATA3 of its WhatsApp
     * profile data row and strips a leading "Message " label. It returns null when either lookup
     * finds nothing.
     */
    public String getWhatsAppNumber(String contactId) {

        String ret = null;
        String rawContactId = null;
        Cursor c = getActivity().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE
                        + "= ? AND "
                        + ContactsContract.RawContacts.CONTACT_ID
                        + " = ?",
                new String[]{"com.whatsapp", contactId}, null);

        // Only the first matching raw contact is used.
        if (c.moveToFirst()) {
            rawContactId = c.getString(c
                    .getColumnIndex(ContactsContract.RawContacts._ID));
        }

        if (c != null) {
            c.close();

        }

        if (rawContactId != null && !rawContactId.isEmpty()) {

            Cursor c2 = getActivity().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA3},
                    ContactsContract.Data.MIMETYPE
                            + " = ? AND "
                            + ContactsContract.Data.RAW_CONTACT_ID
                            + " = ? ",
                    new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", rawContactId}, null);

            if (c2.moveToFirst()) {
                // DATA3 is the only projected column, so index 0 reads it; with several rows the
                // first one is taken.
                ret = c2.getString(0); // get first

                if (ret.startsWith("Message ")) {
                    // Example: "Message 12345" becomes "12345".
                    ret = ret.replace("Message ", "");

                }
            }
            if (c2 != null) {
                c2.close();

            }
        }
        return ret;
    }

    /**
     * CursorAdapter that inflates a different card layout for each reminder_type and fills it in
     * bindView. It reads the fragment's search and selection fields on every bind.
     */
    public class TasksAdapter extends CursorAdapter {

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Defers to CursorAdapter, which calls newView when there is no view to reuse and then
            // calls bindView.
            return super.getView(position, convertView, parent);
        }

        public TasksAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public int getItemViewType(int position) {

            // Moves the adapter's cursor as a side effect; the type is the row's reminder_type.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            return cursor.getInt(cursor.getColumnIndex("reminder_type"));
        }

        @Override
        public int getViewTypeCount() {

            // View types must fall in 0 to 5 for the ListView recycler. Reminder types 1 to 4 are
            // the ones given layouts.
            return 6;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not the _id column. The delete paths read _id from the
            // cursor instead.
            return position;
        }

        /**
         * Inflates the layout for the row's type and caches its child views in a ViewHolder stored
         * as the tag. Click listeners are attached once here and work out their row at click time,
         * because the view is reused for other rows.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = null;
            ViewHolder holder = new ViewHolder();
            // The cursor already sits on the row being created, so its position gives that row's
            // type.
            int type = getItemViewType(cursor.getPosition());

            switch (type) {

                case 1: // call
                    v = inflater.inflate(R.layout.call_reminder_list_item,
                            parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v
                            .findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    // Outside action mode, tapping the photo opens the contact card when the row
                    // has a contact URI, or offers to add the number as a new contact. Inside
                    // action mode it toggles the row's checked state.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The row is found from the photo's parent view, since the holder
                            // keeps no position.
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId;
                            String photoUri;

                            if (!inActionMode) { // contact picture click
                                Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                photoUri = cursor.getString(cursor
                                        .getColumnIndex("photo_uri"));
                                rowId = cursor.getString(cursor
                                        .getColumnIndex("_id"));
                                // A stored photo_uri means the row is linked to a contact.
                                if (photoUri != null && !photoUri.isEmpty()) {

                                    Uri contactUri = Uri
                                            .parse(cursor.getString(cursor
                                                    .getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(
                                            getActivity(), view, contactUri,
                                            ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    // Read before the dialog opens, because the cursor may have
                                    // moved by the time the user answers.
                                    final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity(),
                                            R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // The activity is pinned to
                                                    // its current orientation while the contacts editor
                                                    // is open, and onActivityResult sets it back to
                                                    // UNSPECIFIED.
                                                    if (getResources()
                                                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                    else
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                                    Bundle myData = new Bundle();
                                                    myData.putString("row_id",
                                                            rowId);
                                                    // The row id is stored in the fragment field, since
                                                    // onActivityResult receives only the editor's result
                                                    // intent.
                                                    dataTransfer[0] = myData;
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_INSERT_OR_EDIT);
                                                    // Opens the insert-or-edit screen for a raw contact
                                                    // with the phone number prefilled. The extra asks
                                                    // the editor to close itself once the contact is
                                                    // saved.
                                                    intent.setType("vnd.android.cursor.item/raw_contact");
                                                    intent.putExtra(
                                                            ContactsContract.Intents.Insert.PHONE,
                                                            contactNumber);
                                                    intent.putExtra(
                                                            "finishActivityOnSaveCompleted",
                                                            true);
                                                    startActivityForResult(
                                                            intent,
                                                            ADD_TO_CONTACTS);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            getString(R.string.no),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else { // in action mode

                                // In selection mode the tap flips the row's checked state, and the
                                // checked-state callback then updates activatedPositions.
                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });

                    // Outside action mode, tapping the note opens an editor dialog with save,
                    // share and cancel, and hides the floating button while it is open. Inside
                    // action mode the tap toggles selection.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId, note;
                            if (!inActionMode) {

                                Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                note = cursor.getString(cursor
                                        .getColumnIndex("note"));
                                rowId = cursor.getString(cursor
                                        .getColumnIndex("_id"));
                                View input = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.edit_text_view, null);
                                final EditText inputText = (EditText) input
                                        .findViewById(R.id.noteEditText);
                                // The field starts with the current note, and the caret is placed
                                // at its end.
                                inputText.setText(cursor.getString(cursor
                                        .getColumnIndex("note")));
                                inputText.setSelection(inputText.getText().length());
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity(),
                                        R.style.AppCompatAlertDialogStyle);
                                builder.setCancelable(true);
                                builder.setView(input);
                                builder.setTitle(getString(R.string.edit_note));
                                // The dismiss listener and each button handler show the floating
                                // button again.
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface d) {
                                        MainActivity.showFabBtn(true);

                                    }
                                });
                                builder.setPositiveButton(
                                        getString(R.string.save),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                ContentValues values = new ContentValues();
                                                values.put("note", inputText
                                                        .getText().toString());
                                                // Saves only the note column of this row.
                                                getActivity().getContentResolver().update(
                                                        DBProvider.CONTENT_URI, values,
                                                        "_id=?", new String[]{rowId});

                                                MainActivity.showFabBtn(true);
                                            }
                                        });
                                builder.setNeutralButton(
                                        getString(R.string.share),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                // Shares the note text alone, 100 ms later, without
                                                // a file.
                                                new Handler().postDelayed(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                getShareActions(note, null)
                                                                        .title(
                                                                                getString(R.string.share_note_text))
                                                                        .limit(
                                                                                R.integer.no_limit)
                                                                        .build().show();
                                                            }
                                                        }, 100);
                                                MainActivity.showFabBtn(true);

                                            }
                                        });
                                builder.setNegativeButton(
                                        getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                MainActivity.showFabBtn(true);

                                            }
                                        });
                                // show() builds and displays the dialog; the returned Dialog gives
                                // access to its window below.
                                final Dialog editor = builder.show();
                                MainActivity.showFabBtn(false);
                                inputText
                                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                            @Override
                                            public void onFocusChange(View v,
                                                                      boolean hasFocus) {
                                                // Once the field gains focus, the dialog window
                                                // keeps the soft keyboard visible; the requestFocus
                                                // call below triggers this.
                                                if (hasFocus) {
                                                    editor.getWindow()
                                                            .setSoftInputMode(
                                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                }
                                            }
                                        });
                                inputText.requestFocus();

                            } else { // need to record position in action mode
                                // Toggles selection, as the photo tap does.
                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });

                    v.setTag(holder);
                    break;

                // Text message cards use the same holder fields and photo behaviour as call cards.
                case 2: // text message

                    v = inflater.inflate(R.layout.sms_reminder_list_item,
                            parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v
                            .findViewById(R.id.phone_number);
                    holder.contactPic = (ImageView) v.findViewById(R.id.pic);
                    holder.noteContainer = (LinearLayout) v.findViewById(R.id.noteContainer);
                    holder.note = (TextView) v.findViewById(R.id.note);
                    holder.snoozeContainer = (LinearLayout) v.findViewById(R.id.snoozeContainer);
                    holder.snoozeTime = (TextView) v.findViewById(R.id.snooze);
                    holder.reminderTime = (TextView) v.findViewById(R.id.date);
                    holder.repeatText = (TextView) v.findViewById(R.id.repeat);
                    holder.cardView = (CardView) v.findViewById(R.id.card_view);
                    holder.reminderTypeIndicator = (ImageView) v.findViewById(R.id.reminderTypeIndicator);

                    // Same photo behaviour as call cards: the contact card if linked, the
                    // add-to-contacts offer if not, and a selection toggle in action mode.
                    holder.contactPic.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId;
                            String photoUri;

                            if (!inActionMode) { // contact picture click
                                Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                photoUri = cursor.getString(cursor
                                        .getColumnIndex("photo_uri"));
                                rowId = cursor.getString(cursor
                                        .getColumnIndex("_id"));
                                if (photoUri != null && !photoUri.isEmpty()) {

                                    Uri contactUri = Uri
                                            .parse(cursor.getString(cursor
                                                    .getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(
                                            getActivity(), view, contactUri,
                                            ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    // The number is read now, before other binds move the cursor.
                                    final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity(),
                                            R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    if (getResources()
                                                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                    else
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                                    Bundle dataBundle = new Bundle();
                                                    dataBundle.putString("row_id",
                                                            rowId);
                                                    // Stores the row id for onActivityResult, as the
                                                    // call card does.
                                                    dataTransfer[0] = dataBundle;
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_INSERT_OR_EDIT);
                                                    intent.setType("vnd.android.cursor.item/raw_contact");
                                                    intent.putExtra(
                                                            ContactsContract.Intents.Insert.PHONE,
                                                            contactNumber);
                                                    intent.putExtra(
                                                            "finishActivityOnSaveCompleted",
                                                            true);
                                                    startActivityForResult(
                                                            intent,
                                                            ADD_TO_CONTACTS);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            getString(R.string.no),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else { // in action mode

                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });

                    // Unlike call cards, this note editor opens only for pro users; outside action
                    // mode a free user's tap does nothing.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId, note;
                            if (!inActionMode) {

                                // isPro gates the whole editor for text message and email cards.
                                if (myApp.isPro()) {
                                    Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);
                                    note = cursor.getString(cursor
                                            .getColumnIndex("note"));
                                    rowId = cursor.getString(cursor
                                            .getColumnIndex("_id"));
                                    View input = LayoutInflater.from(
                                            getActivity()).inflate(
                                            R.layout.edit_text_view, null);
                                    final EditText inputText = (EditText) input
                                            .findViewById(R.id.noteEditText);
                                    inputText.setText(cursor.getString(cursor
                                            .getColumnIndex("note")));
                                    inputText.setSelection(inputText.getText().length());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity(),
                                            R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(input);
                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(
                                                DialogInterface dialogInterface) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setPositiveButton(
                                            getString(R.string.save),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    ContentValues values = new ContentValues();
                                                    values.put(
                                                            "note",
                                                            inputText
                                                                    .getText()
                                                                    .toString());
                                                    // Saves the edited note for this row.
                                                    getActivity().getContentResolver().update(
                                                            DBProvider.CONTENT_URI, values,
                                                            "_id=?",
                                                            new String[]{rowId});

                                                    MainActivity.showFabBtn(true);
                                                }
                                            });
                                    builder.setNeutralButton(
                                            getString(R.string.share),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Note-only share after a 100 ms delay.
                                                    new Handler().postDelayed(
                                                            new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getShareActions(note, null)
                                                                            .title(
                                                                                    getString(R.string.share_note_text))
                                                                            .limit(
                                                                                    R.integer.no_limit)
                                                                            .build()
                                                                            .show();
                                                                }
                                                            }, 100);
                                                    MainActivity.showFabBtn(true);

                                                }
                                            });
                                    builder.setNegativeButton(
                                            getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    MainActivity.showFabBtn(true);

                                                }
                                            });
                                    // Shown and kept so that the window's soft input mode can be
                                    // set on focus.
                                    final Dialog editor = builder.show();
                                    MainActivity.showFabBtn(false);
                                    inputText
                                            .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                                @Override
                                                public void onFocusChange(
                                                        View v,
                                                        boolean hasFocus) {
                                                    if (hasFocus) {
                                                        editor.getWindow()
                                                                .setSoftInputMode(
                                                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                    }
                                                }
                                            });
                                    inputText.requestFocus();
                                }
                            } else { // need to record position in action mode

                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });

                    v.setTag(holder);

                    break;

                // Misc cards have no contact, so they get no photo or name views and no click
                // listeners. They add an image view for the attached file.
                case 3: // misc
                    v = inflater.inflate(R.layout.misc_reminder_list_item,
                            parent, false);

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


                // Email cards mirror text message cards, except that the add-to-contacts offer
                // passes the stored address as an email.
                case 4: // email
                    v = inflater.inflate(R.layout.email_reminder_list_item,
                            parent, false);
                    holder.contactName = (TextView) v.findViewById(R.id.name);
                    holder.phoneNumber = (TextView) v
                            .findViewById(R.id.phone_number);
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
                        public void onClick(View view) {
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId;
                            String photoUri;

                            if (!inActionMode) { // contact picture click
                                Cursor cursor = adapter.getCursor();
                                cursor.moveToPosition(position);
                                photoUri = cursor.getString(cursor
                                        .getColumnIndex("photo_uri"));
                                rowId = cursor.getString(cursor
                                        .getColumnIndex("_id"));
                                if (photoUri != null && !photoUri.isEmpty()) {

                                    Uri contactUri = Uri
                                            .parse(cursor.getString(cursor
                                                    .getColumnIndex("photo_uri")));
                                    ContactsContract.QuickContact.showQuickContact(
                                            getActivity(), view, contactUri,
                                            ContactsContract.QuickContact.MODE_SMALL, null);
                                } else {
                                    final String contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity(),
                                            R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(getString(R.string.add_to_contacts));
                                    builder.setPositiveButton(
                                            getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    if (getResources()
                                                            .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                    else
                                                        getActivity().setRequestedOrientation(
                                                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                                    Bundle dataBundle = new Bundle();
                                                    dataBundle.putString("row_id",
                                                            rowId);
                                                    dataTransfer[0] = dataBundle;
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_INSERT_OR_EDIT);
                                                    intent.setType("vnd.android.cursor.item/raw_contact");
                                                    // contact_number holds the address for email
                                                    // reminders, so it is passed as Insert.EMAIL, not
                                                    // PHONE.
                                                    intent.putExtra(
                                                            ContactsContract.Intents.Insert.EMAIL,
                                                            contactNumber);
                                                    intent.putExtra(
                                                            "finishActivityOnSaveCompleted",
                                                            true);
                                                    startActivityForResult(
                                                            intent,
                                                            ADD_TO_CONTACTS);
                                                }
                                            });
                                    builder.setNegativeButton(
                                            getString(R.string.no),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            });
                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            } else { // in action mode

                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });

                    // Note editor for email cards, again available only to pro users.
                    holder.noteContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = mListView.getPositionForView((View) view
                                    .getParent());
                            final String rowId, note;
                            if (!inActionMode) {

                                if (myApp.isPro()) {
                                    Cursor cursor = adapter.getCursor();
                                    cursor.moveToPosition(position);
                                    note = cursor.getString(cursor
                                            .getColumnIndex("note"));
                                    rowId = cursor.getString(cursor
                                            .getColumnIndex("_id"));
                                    View input = LayoutInflater.from(
                                            getActivity()).inflate(
                                            R.layout.edit_text_view, null);
                                    final EditText inputText = (EditText) input
                                            .findViewById(R.id.noteEditText);
                                    inputText.setText(cursor.getString(cursor
                                            .getColumnIndex("note")));
                                    inputText.setSelection(inputText.getText().length());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity(),
                                            R.style.AppCompatAlertDialogStyle);
                                    builder.setCancelable(true);
                                    builder.setView(input);
                                    builder.setTitle(getString(R.string.edit_note));
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(
                                                DialogInterface dialogInterface) {
                                            MainActivity.showFabBtn(true);
                                        }
                                    });
                                    builder.setPositiveButton(
                                            getString(R.string.save),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    ContentValues values = new ContentValues();
                                                    values.put(
                                                            "note",
                                                            inputText
                                                                    .getText()
                                                                    .toString());
                                                    // Writes the new note text for the row.
                                                    getActivity().getContentResolver().update(
                                                            DBProvider.CONTENT_URI, values,
                                                            "_id=?",
                                                            new String[]{rowId});

                                                    MainActivity.showFabBtn(true);
                                                }
                                            });
                                    builder.setNeutralButton(
                                            getString(R.string.share),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Delayed note share, as in the other cards.
                                                    new Handler().postDelayed(
                                                            new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getShareActions(note, null)
                                                                            .title(
                                                                                    getString(R.string.share_note_text))
                                                                            .limit(
                                                                                    R.integer.no_limit)
                                                                            .build()
                                                                            .show();
                                                                }
                                                            }, 100);
                                                    MainActivity.showFabBtn(true);

                                                }
                                            });
                                    builder.setNegativeButton(
                                            getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    MainActivity.showFabBtn(true);

                                                }
                                            });
                                    final Dialog editor = builder.show();
                                    MainActivity.showFabBtn(false);
                                    inputText
                                            .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                                                @Override
                                                public void onFocusChange(
                                                        View v,
                                                        boolean hasFocus) {
                                                    if (hasFocus) {
                                                        editor.getWindow()
                                                                .setSoftInputMode(
                                                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                    }
                                                }
                                            });
                                    inputText.requestFocus();
                                }
                            } else { // need to record position in action mode

                                if (activatedPositions.contains(position)) {

                                    mListView.setItemChecked(position, false);

                                } else {
                                    mListView.setItemChecked(position, true);

                                }
                            }
                        }
                    });



                    break;

                default:
                    break;

            }
            // The holder is also tagged here, which is where misc cards get theirs, since their
            // case does not set it.
            v.setTag(holder);

            return v;
        }

        /**
         * Fills a recycled or new card from the current row. The shared columns are read first.
         * Each type then sets its card color, photo, name, note and times, and search mode adds
         * highlighting and shows the number.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            boolean isSnoozed = false;
            String photoUri, contactName, note, repeatText, contactNumber, filePath;

            final long snoozeTime;
            int isSnoozedColIndex;

            final int reminderTypeColIndex, contactNameColIndex,
                    photoUriColIndex, noteColIndex, timeColIndex, repeatTextColIndex,
                    isOnCallScreenColIndex, snoozeTimeColIndex, contactNumberColIndex, autoGeneratedColIndex, fileColIndex;

            isSnoozedColIndex = cursor.getColumnIndex("is_snoozed");
            reminderTypeColIndex = cursor.getColumnIndex("reminder_type");
            contactNameColIndex = cursor.getColumnIndex("contact_name");
            photoUriColIndex = cursor.getColumnIndex("photo_uri");
            noteColIndex = cursor.getColumnIndex("note");
            timeColIndex = cursor.getColumnIndex("reminder_time");
            repeatTextColIndex = cursor.getColumnIndex("repeat_text");
            isOnCallScreenColIndex = cursor
                    .getColumnIndex("show_on_call_screen");
            snoozeTimeColIndex = cursor.getColumnIndex("snooze_time");
            contactNumberColIndex = cursor.getColumnIndex("contact_number");
            autoGeneratedColIndex = cursor.getColumnIndex("auto_generated_reminder");
            fileColIndex = cursor.getColumnIndex("file_path");

            // is_snoozed is 1 for a snoozed row; any other value counts as not snoozed.
            if (cursor.getInt(isSnoozedColIndex) == 1) {
                isSnoozed = true;
            }
            photoUri = cursor.getString(photoUriColIndex);
            snoozeTime = cursor.getLong(snoozeTimeColIndex);
            note = cursor.getString(noteColIndex);
            contactName = cursor.getString(contactNameColIndex);
            repeatText = cursor.getString(repeatTextColIndex);
            contactNumber = cursor.getString(contactNumberColIndex);
            filePath = cursor.getString(fileColIndex);

            // A row whose repeat_text equals the localized no-repeat string hides the repeat
            // label. If that row is also snoozed, the reminder time is hidden too, leaving only
            // the snooze time. Repeating rows show both labels.
            if (repeatText.equalsIgnoreCase(getString(R.string.no_repeat))) {
                holder.repeatText.setVisibility(View.GONE);

                if (isSnoozed) {
                    holder.reminderTime.setVisibility(View.GONE);
                } else
                    holder.reminderTime.setVisibility(View.VISIBLE);

            } else {
                holder.repeatText.setVisibility(View.VISIBLE);
                holder.repeatText.setText(repeatText);
                holder.reminderTime.setVisibility(View.VISIBLE);
            }

            switch (cursor.getInt(reminderTypeColIndex)) {

                case 1: // call

                    // An auto_generated_reminder value of 1 picks the auto icon for the type
                    // indicator.
                    boolean autoGenerated = (cursor.getInt(autoGeneratedColIndex) == 1);

                    // In action mode checked rows get the activated card color; otherwise the
                    // normal background is set back, since views are reused.
                    if (inActionMode) {
                        boolean isActivated;
                        int pos = cursor.getPosition();
                        isActivated = activatedPositions.contains(pos);
                        if (isActivated) {
                            holder.cardView.setCardBackgroundColor(getResources()
                                    .getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        // The indicator icon is set only outside action mode, so it keeps its
                        // previous image while rows are being selected.
                        if (autoGenerated) {
                            holder.reminderTypeIndicator.setImageResource(R.drawable.round_auto_generated);
                        } else
                            holder.reminderTypeIndicator.setImageResource(R.drawable.ic_phone_material);
                    }

                    if (photoUri != null && !photoUri.isEmpty()) {
                        // While skipCache is set, the photo bypasses Picasso's memory cache. The
                        // flag resets after the last row is bound, so one full pass of the list
                        // reloads photos fresh.
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);
                            if (cursor.isLast())
                                skipCache = false;
                        } else
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);

                    } else { // no contact photo
                        // Rows without a contact show the add-contact placeholder, which matches
                        // the add-to-contacts offer on tap.
                        holder.contactPic
                                .setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // In search mode the name, number and note are highlighted and the number is
                    // shown; outside search mode the number is hidden.
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString,
                                contactName));
                        holder.phoneNumber.setText(highlight(searchString,
                                contactNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        // A null or empty note hides the whole note container.
                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    } else { // no search
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // A snoozed row shows the snooze time in its own container, and the regular
                    // time prefixed with the localized "next" word.
                    if (isSnoozed) {


                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if (useRelativeTime) {
                            // Relative format with minute resolution; DateUtils shows times more
                            // than a week away as dates.
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(), snoozeTime,
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));

                            holder.reminderTime.setText(getString(R.string.next) + " " + DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {

                            // Absolute format with abbreviated names, showing both date and time.
                            holder.snoozeTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    snoozeTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    } else {
                        // Without a snooze the container is hidden and only the reminder time is
                        // shown.
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if (useRelativeTime) {
                            holder.reminderTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.reminderTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    }

                    break;

                case 2: // sms
                    if (inActionMode) {
                        boolean isActivated;
                        int pos = cursor.getPosition();
                        isActivated = activatedPositions.contains(pos);
                        if (isActivated) {
                            holder.cardView.setCardBackgroundColor(getResources()
                                    .getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Same photo loading as for call cards, including the cache bypass after a
                    // contact is added.
                    if (photoUri != null && !photoUri.isEmpty()) {
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);
                            if (cursor.isLast())
                                skipCache = false;
                        } else
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);

                    } else { // no contact photo
                        holder.contactPic
                                .setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // Highlights the name, number and note while searching.
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString,
                                contactName));
                        holder.phoneNumber.setText(highlight(searchString,
                                contactNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    } else { // no search
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // Snoozed text reminders show both the snooze time and the next scheduled
                    // time.
                    if (isSnoozed) {


                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if (useRelativeTime) {
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(), snoozeTime,
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));

                            holder.reminderTime.setText(getString(R.string.next) + " " + DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {

                            holder.snoozeTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    snoozeTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        // Not snoozed: only the reminder time, relative or absolute by preference.
                        if (useRelativeTime) {
                            holder.reminderTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.reminderTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    }
                    break;

                // Misc cards bind the note, the times and an optional attached image; they have no
                // name or contact photo.
                case 3: // misc reminder
                    if (inActionMode) {
                        boolean isActivated;
                        int pos = cursor.getPosition();
                        isActivated = activatedPositions.contains(pos);
                        if (isActivated) {
                            holder.cardView.setCardBackgroundColor(getResources()
                                    .getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // The note is set even when empty, unlike contact cards, which hide an empty
                    // note.
                    if (inSearchMode)
                        holder.note.setText(highlight(searchString, note));
                    else
                        holder.note.setText(note);

                    // Snooze display for misc reminders follows the same rules as the other types.
                    if (isSnoozed) {

                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if (useRelativeTime) {
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(), snoozeTime,
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));

                            holder.reminderTime.setText(getString(R.string.next) + " " + DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {

                            holder.snoozeTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    snoozeTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);
                        if (useRelativeTime) {
                            holder.reminderTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.reminderTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    }

                    // A non-empty file_path loads the file into the image view through Picasso.
                    // Otherwise the view is hidden, so a reused card does not show another row's
                    // image.
                    if (filePath != null && !filePath.isEmpty()) {

                        Picasso.with(getActivity()).load(Uri.fromFile(new File(filePath))).into(holder.photo);
                        holder.photo.setVisibility(View.VISIBLE);

                    } else {
                        holder.photo.setVisibility(View.GONE);
                    }

                    break;
                // Email cards bind like text message cards.
                case 4: // email
                    if (inActionMode) {
                        boolean isActivated;
                        int pos = cursor.getPosition();
                        isActivated = activatedPositions.contains(pos);
                        if (isActivated) {
                            holder.cardView.setCardBackgroundColor(getResources()
                                    .getColor(R.color.cab_activated_color));
                        } else {
                            holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                        }
                    } else {
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.card_background));
                    }

                    // Contact photo or add-contact placeholder, with the same cache bypass.
                    if (photoUri != null && !photoUri.isEmpty()) {
                        if (skipCache) {
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);
                            if (cursor.isLast())
                                skipCache = false;
                        } else
                            Picasso.with(getActivity())
                                    .load(Uri.parse(photoUri))
                                    .placeholder(R.drawable.placeholder_no_contact_photo).into(holder.contactPic);

                    } else { // no contact photo
                        holder.contactPic
                                .setImageResource(R.drawable.placeholder_add_contact);
                    }

                    // Search highlighting for the name, the stored address and the note.
                    if (inSearchMode) {
                        holder.contactName.setText(highlight(searchString,
                                contactName));
                        holder.phoneNumber.setText(highlight(searchString,
                                contactNumber));
                        holder.phoneNumber.setVisibility(View.VISIBLE);

                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(highlight(searchString, note));
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }

                    } else { // no search
                        holder.contactName.setText(contactName);
                        holder.phoneNumber.setVisibility(View.GONE);

                        if (note != null && !note.isEmpty()) {

                            holder.note.setText(note);
                            holder.noteContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.noteContainer.setVisibility(View.GONE);
                        }
                    }

                    // Snooze display, as for the other types.
                    if (isSnoozed) {


                        holder.snoozeContainer.setVisibility(View.VISIBLE);

                        if (useRelativeTime) {
                            holder.snoozeTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(), snoozeTime,
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));

                            holder.reminderTime.setText(getString(R.string.next) + " " + DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {

                            holder.snoozeTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    snoozeTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            holder.reminderTime.setText(getString(R.string.next) + "  " + DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    } else {
                        holder.snoozeContainer.setVisibility(View.GONE);

                        if (useRelativeTime) {
                            holder.reminderTime.setText(DateUtils.getRelativeDateTimeString(
                                    getActivity(),
                                    cursor.getLong(timeColIndex),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.WEEK_IN_MILLIS, 0));
                        } else {
                            holder.reminderTime.setText(DateUtils.formatDateTime(
                                    getActivity(),
                                    cursor.getLong(timeColIndex), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                        }
                    }

                    break;

            }

        }

        @Override
        public Cursor swapCursor(Cursor c) {

            // Returns the old cursor without closing it; with a CursorLoader, the loader owns and
            // closes its cursors.
            return super.swapCursor(c);
        }

        /**
         * Per-card view references, looked up once in newView. Fields that a type's layout lacks
         * stay null, and bindView touches only the ones that type sets.
         */
        public class ViewHolder {

            CardView cardView;
            TextView contactName, phoneNumber, note, reminderTime, repeatText, snoozeTime;
            ImageView contactPic, reminderTypeIndicator, photo;
            LinearLayout noteContainer, snoozeContainer;
        }
    } // view adapter


    /**
     * Builds the query for the history list from the current search and sort state. It is rebuilt
     * on every restartLoader call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        switch (id) {

            case HISTORY_LOADER:
                // Columns read by bindView and the click handlers; getColumnIndex looks them up by
                // these names.
                String[] projection = {"ringtone", "_id",
                        "contact_id", "contact_name", "contact_number",
                        "reminder_time", "rrule", "created_at", "photo_uri",
                        "note", "repeat_text", "active", "reminder_type",
                        "count", "show_on_call_screen", "is_snoozed",
                        "snooze_time", "sort_time", "auto_generated_reminder", "file_path", "calendar_event_id"};
                String selection;
                String[] arg;

                // Outside search: rows with active 0 and any reminder_type except 5.
                if (!inSearchMode) {
                    selection = "active=? AND reminder_type!=?";

                    arg = new String[]{"0", String.valueOf(5)};

                } else {
                    // AND binds tighter than OR in SQL, so each of the three clauses repeats the
                    // active and type checks. The third clause first strips parentheses, spaces
                    // and dashes from the stored number, so "(555) 123-4567" becomes "5551234567"
                    // and matches the search "5551".
                    selection = "active=? AND reminder_type!=? AND contact_name LIKE ?"
                            + " OR active=? AND reminder_type!=? AND note LIKE ?"
                            + " OR active=? AND reminder_type!=? AND replace(replace(replace(replace(contact_number,'(', ''), ')', ''), ' ', ''),'-', '') LIKE ?";

                    // search text is passed as an argument, not concatenated into the query
                    String pattern = "%" + searchString + "%";
                    // Nine arguments, three per clause, in placeholder order; the search "ann"
                    // gives the pattern "%ann%" for all three.
                    arg = new String[]{"0", String.valueOf(5), pattern, "0", String.valueOf(5), pattern,
                            "0", String.valueOf(5), pattern};
                }

                // The sort order comes from the stored preference through getSortOrder.
                cl = new CursorLoader(getActivity(),
                        DBProvider.CONTENT_URI, projection, selection,
                        arg, getSortOrder());

                return cl;
        }

        return cl;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader keeps ownership of the cursor, so it is swapped in rather than changed.
        adapter.swapCursor(data);
        // The empty view shows only when the query returns no rows.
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
        // The theme color is reapplied on each resume, so a color change made elsewhere shows up
        // when the user returns.
        searchBar.setBackgroundColor(myApp.getThemeColor());
        if (actionMode != null) {
            // An open selection mode is ended on resume.
            actionMode.finish();
        }
        useRelativeTime = myApp.getBoolean("use_relative_time", true);
        // Reloads on each resume, so the list picks up changes made in other screens as well as
        // the restored search state.
        getLoaderManager()
                .restartLoader(HISTORY_LOADER, null, this);

        // Paired with the unregister call in onStop.
        getActivity().registerReceiver(cancelSearchReceiver, filter);

        // A single state set that is empty matches every state, so the highlight uses the theme
        // color in all of them.
        highlightColor = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{myApp.getThemeColor()}
        );
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is caught
            // and printed.
            getActivity().unregisterReceiver(cancelSearchReceiver);
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Any sheet or dialog still showing is closed when the fragment stops.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The three values that onActivityCreated reads back.
        outState.putBoolean("inSearchMode", inSearchMode);
        outState.putString("searchString", searchString);
        outState.putInt("keyboardType", keyboardType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Opens the search bar and the keyboard.
            case R.id.action_search:

                showSearch(true);
                break;


            case R.id.action_sort:
                // Defaults to newest first (SORT_BY_TIME_DESC) when no choice has been stored.
                sortSelection = myApp.getInt("history_sort_order",
                        SORT_BY_TIME_DESC);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.sort_history));
                // The current choice is preselected; item indexes match the SORT_BY_* constants.
                builder.setSingleChoiceItems(getResources().getStringArray(
                        R.array.history_sort_choices), sortSelection,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int item) {

                                sortSelection = item;
                                // alertDialog refers to this dialog, because it is assigned right
                                // after create below.
                                alertDialog.dismiss();
                                // The pick is saved before the loader restarts, because
                                // getSortOrder reads it from preferences.
                                myApp.putInt("history_sort_order", sortSelection);
                                getLoaderManager().restartLoader(HISTORY_LOADER,
                                        null, HistoryList.this);
                            }
                        });

                alertDialog = builder.create();
                alertDialog.show();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies keyboardType to the field and shows the icon of the other keyboard, e.g. the number
     * pad icon while the text keyboard is active.
     */
    private void restoreKeyboard() {
        if (keyboardType == InputType.TYPE_CLASS_TEXT) {
            searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            searchKeyboard.setImageResource(R.drawable.ic_keyboard);
            searchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * With empty search text the button toggles between text and number input and reopens the
     * keyboard. With text present it clears the field, and the text watcher then restores the
     * keyboard icon.
     */
    private void toggleKeyboard() {
        if (searchString.isEmpty()) {
            // The field's current input type, not keyboardType, decides which way to switch.
            if (searchEditText.getInputType() == InputType.TYPE_CLASS_TEXT) {
                keyboardType = InputType.TYPE_CLASS_NUMBER;
                searchKeyboard.setImageResource(R.drawable.ic_keyboard);

            } else {
                keyboardType = InputType.TYPE_CLASS_TEXT;
                searchKeyboard.setImageResource(R.drawable.ic_number_pad);
            }

            // keyboardType is saved in onSaveInstanceState, so the choice survives recreation.
            searchEditText.setInputType(keyboardType);
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchEditText.setText("");
        }


    }

    /**
     * Switches the screen between search and normal mode and sets the shared flags
     * MyApplication.isSearchActive and isPagerLocked. Leaving search clears the text and reloads
     * the full list.
     */
    private void showSearch(boolean show) {
        if (show) {
            MainActivity.showTabs(false);
            searchBar.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            if (searchEditText != null) {
                searchEditText.requestFocus();
                // Setting the saved text fires the text watcher once it is attached, which
                // restarts the loader with the filter.
                searchEditText.setText(searchString);
                inputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
            MyApplication.isSearchActive = true;
            MyApplication.isPagerLocked = true;
            inSearchMode = true;
        } else {
            // searchString is cleared before the field so that the reload below runs without a
            // filter.
            searchString = "";
            MyApplication.isSearchActive = false;
            MainActivity.showTabs(true);
            searchBar.setVisibility(View.GONE);
            MyApplication.isPagerLocked = false;
            inSearchMode = false;
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            if (searchEditText != null) {
                searchEditText.setText("");
                inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Restarts even when clearing the field fired no text change, so the query drops the
            // search clauses.
            getLoaderManager()
                    .restartLoader(HISTORY_LOADER, null, HistoryList.this);
        }
    }


    /**
     * Builds a grid sheet that lists the activities the package manager reports for an ACTION_SEND
     * of the given text, with the file as an image stream when a path is given. Picking an entry
     * starts that activity with a copy of the intent. The caller still has to build and show the
     * sheet.
     */
    private BottomSheet.Builder getShareActions(String text, String filePath) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        if (filePath != null) {
            intent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(filePath)));

            intent.setType("image/*");

        }

        final BottomSheet.Builder builder = new BottomSheet.Builder(
                getActivity()).grid();

        PackageManager pm = getActivity().getPackageManager();
        // Sheet item ids are indexes into this list, so the click handler can map an id back to
        // its ResolveInfo.
        final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < list.size(); i++)
            builder.sheet(i, list.get(i).loadIcon(pm), list.get(i).loadLabel(pm));

        builder.listener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(@NonNull DialogInterface dialog, int id) {
                final ActivityInfo activity = list.get(id).activityInfo;
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName,
                        activity.name);
                // A clone is sent, leaving the shared intent untouched for later picks.
                final Intent newIntent = (Intent) intent.clone();
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The explicit component sends the intent to the chosen app instead of showing the
                // system chooser.
                newIntent.setComponent(name);
                getActivity().startActivity(newIntent);
            }
        });
        // Caps the grid rows at first; the callers in this class replace the cap with no_limit.
        builder.limit(R.integer.bs_initial_grid_row);

        return builder;

    }

    /**
     * Maps the stored history_sort_order to an ORDER BY clause; unknown values fall back to oldest
     * first. In "contact_name,reminder_time ASC" the ASC applies only to reminder_time, and
     * contact_name uses the default ascending order.
     */
    private String getSortOrder() {

        String sortOrder;

        switch (myApp.getInt("history_sort_order", SORT_BY_TIME_DESC)) {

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

    /**
     * Decodes the contact's photo from the contacts provider, as a thumbnail or large image
     * depending on isLarge. It returns null for a null id, for a contact without a photo, and for
     * any exception, such as one from a non-numeric id.
     */
    private Bitmap getContactPhoto(String contactId, boolean isLarge) {
        Bitmap bm = null;
        if (contactId != null) {
            try {
                InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), isLarge);


                if (photoStream != null) {
                    bm = BitmapFactory.decodeStream(photoStream);
                    photoStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return bm;
    }

    /**
     * Crops the bitmap, or the placeholder when it is null, to a centered square and returns it as
     * a round drawable. Example: a 120x80 bitmap is wider than tall, so the crop starts at x = 60
     * - 40 = 20 and is 80x80, and a corner radius of 40 makes it a circle.
     */
    private Drawable getRoundedBitmap(Bitmap bitmap) {

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_no_contact_photo);
        }

        Bitmap output = null;
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            output = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());

        } else {

            // Taller than wide: the square is centered vertically, starting at half the height
            // minus half the width.
            output = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), output);

        // A radius of half the side turns the square into a circle.
        drawable.setCornerRadius(output.getWidth() / 2);
        drawable.setAntiAlias(true);

        return drawable;
    }

    /**
     * Returns originalText with the first occurrence of the search text in bold theme color, or
     * the plain text when nothing is found. The first test strips accents, so "jose" passes for
     * "José". The span, however, is placed by a plain lowercase search using the searchString
     * field, so a match that only exists without accents is returned without a span.
     */
    public CharSequence highlight(String search, String originalText) {
        CharSequence fullString = originalText;
        // ignore case and accents
        String normalizedText = Normalizer
                .normalize(originalText, Normalizer.Form.NFD).replaceAll(
                        "\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

        // Example: for the search "jo" in "José Jones", the normalized text "jose jones" contains
        // it at 0 and the lowercase original "josé jones" also at 0, so characters 0 to 2 are
        // styled.
        int start = normalizedText.indexOf(search);
        if (start >= 0) { // not-found is -1
            String s = originalText.toLowerCase(locale);
            int startPosition = s.indexOf(searchString);
            int endPosition = startPosition + searchString.length();
            if (startPosition != -1) {

                Spannable highlightedSpan = new SpannableString(originalText);
                // Bold style with no font family and a size of -1, so the size stays as it is, and
                // highlightColor as the text color.
                TextAppearanceSpan highlight = new TextAppearanceSpan(null, Typeface.BOLD, -1,
                        highlightColor, null);

                highlightedSpan.setSpan(highlight, startPosition,
                        endPosition,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                fullString = highlightedSpan;
            }

        }

        return fullString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results update a row; the orientation lock is released either way at the
        // end.
        if (resultCode == Activity.RESULT_OK) {
            Uri contactUri;
            String contactId, rowId, selection;
            Bundle myData;
            ContentValues values;
            String[] args;

            switch (requestCode) {
                case ADD_TO_CONTACTS:
                    // The row id saved when the editor was launched.
                    myData = dataTransfer[0];
                    if (myData != null) {
                        // The returned contact URI's last segment is taken as the contact id.
                        contactId = data.getData()
                                .getLastPathSegment();
                        rowId = myData.getString("row_id");
                        if (contactId != null && rowId != null) {
                            // The contact's lookup URI is stored in photo_uri, and later serves as
                            // the URI for the quick contact card and for Picasso.
                            contactUri = Utils.getLookUpUri((Long.valueOf(contactId)));
                            String name = Utils.getContactName(getActivity(), contactUri.toString());
                            selection = "_id=?";
                            args = new String[]{rowId};
                            values = new ContentValues();
                            values.put("contact_id", contactId);
                            values.put("photo_uri", contactUri.toString());
                            values.put("contact_name", name);
                            getActivity().getContentResolver().update(
                                    DBProvider.CONTENT_URI, values,
                                    selection, args);
                        }
                        // The next bind pass loads photos without the memory cache, so the new
                        // contact's picture shows.
                        skipCache = true;
                        getLoaderManager().restartLoader(HISTORY_LOADER, null,
                                this);
                    }

                    break;
            }
        }
        // Releases the orientation that was pinned before the editor was opened.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onActivityResult(requestCode, resultCode, data);
    }


} // fragment
