/*
 * Shows floating overlay windows during a phone call: a card listing the caller's saved notes plus
 * any birthday or anniversary falling today, a round chat head that stands in for the collapsed
 * card, or, when nothing qualifies, a small add-note icon that opens the note editor.
 * onStartCommand builds everything once, picks rows from the app's content provider, and relies on
 * addNote and addEvent setting showNote to decide which overlay to attach. Each window is dragged
 * by adding raw-touch deltas to its WindowManager.LayoutParams, and dropping the chat head or icon
 * on a temporary kill spot stops the service. onDestroy stores window positions in app preferences
 * and removes the views; the next start restores them, with Integer.MAX_VALUE read back when no
 * position was stored.
 */
package com.ixlavan.callreminder.services;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlavan.callreminder.DBProvider;
import com.ixlavan.callreminder.EditCallScreenNote;
import com.ixlavan.callreminder.MyApplication;
import com.ixlavan.callreminder.R;
import com.ixlavan.callreminder.Utils;
import com.ixlavan.callreminder.drawable.RoundImageView;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Started service only: onBind throws, so it is driven entirely by startService intents carrying a
 * "phone_number" extra and ends through stopSelf from buttons, drops on the kill spot, a timer or
 * an unusable number.
 */
public class CallNoteService extends Service {

    /**
     * The expanded note card; chatHead is its collapsed form, and the click and touch handlers
     * show exactly one of the two at a time.
     */
    View noteView;
    View chatHead;
    /**
     * Drop target pinned to the bottom centre of the screen, attached on ACTION_DOWN of a chat
     * head or add-note drag and removed again on ACTION_UP.
     */
    View killSpotView;
    TextView nameText;
    ImageView expand;
    ImageView close;
    ScrollView bodyContainer;
    LinearLayout header;
    LinearLayout noteContainer;
    RelativeLayout bottomBar;
    WindowManager wm;
    /**
     * Window layout of the note card; its x and y change while dragging and are stored as
     * "note_view_x"/"note_view_y" when the service is destroyed.
     */
    WindowManager.LayoutParams params;
    WindowManager.LayoutParams chatHeadParams;
    WindowManager.LayoutParams killSpotParams;
    LayoutInflater inflater;
    Display display;
    MyApplication myApp;
    /**
     * Incoming number from the start intent; only numbers longer than five characters, or starting
     * with "*", get any overlay.
     */
    String phoneNumber;
    /**
     * Becomes true as soon as addNote or addEvent adds a row; it selects the note card over the
     * add-note icon and gates saving the card and chat head positions in onDestroy.
     */
    boolean showNote = false;
    /**
     * Reused for every provider row to hold that row's reminder_time before comparing it with now.
     */
    Calendar alarmTimeCal = Calendar.getInstance();
    /**
     * Moved back one day in onCreate, so a reminder counts as current until 24 hours after its
     * time. Example: a call at 10:00 today compares against 10:00 yesterday, so a reminder set for
     * 18:00 yesterday still shows.
     */
    Calendar now = Calendar.getInstance();
    /**
     * Newest reminder_time first, which fixes the order of note rows in the card.
     */
    String sortOrder = "reminder_time DESC";
    /**
     * Card position when the current drag began; ACTION_MOVE adds the finger's raw delta to it and
     * ACTION_UP refreshes it from params.
     */
    int noteViewInitialX;
    int noteViewInitialY;
    /**
     * Card position read from preferences, or Integer.MAX_VALUE when none was stored.
     */
    int noteView_x;
    int noteView_y;
    int chatHeadInitialX;
    int chatHeadInitialY;
    /**
     * Saved chat head position; besides the initial restore it is written back into chatHeadParams
     * when the head is dropped on the kill spot.
     */
    int chatHead_x;
    int chatHead_y;
    /**
     * Saved add-note icon position, Integer.MAX_VALUE when none was stored, reused when the icon
     * is dropped on the kill spot.
     */
    int addNote_x;
    int addNote_y;
    int addNoteInitialX;
    int addNoteInitialY;
    RoundImageView addNoteIcon;
    RoundImageView chatHeadPhoto;
    TextView addNew;
    TextView chatHeadName;
    ImageView newNote;
    /**
     * Set by a note row's drag and the scroll listener once movement passes 60 px; while set, a
     * long press does not open the editor.
     */
    boolean noteMoved = false;
    boolean isScrolling = false;
    RoundImageView contactPhoto;
    View phoneRow;
    /**
     * When true, only notes with reminder_type 5 or a reminder_time after now are listed; when
     * false every matching row is listed.
     */
    boolean excludeHistory;
    String contactId;
    View addNoteView;
    WindowManager.LayoutParams addNoteParams;
    CardView cardView;
    ImageView checkBox;

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws, so clients cannot bind to this service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Every removeView is wrapped because a view may never have been attached, for example the
        // card when only the add-note icon was shown, and removeView throws for a view the
        // WindowManager does not hold.
        if (noteView != null) {
            // Card and chat head positions are stored only when the card was shown; otherwise
            // those windows were never added and params still hold their defaults.
            if (showNote) {
                myApp.putInt("note_view_x", params.x);
                myApp.putInt("note_view_y", params.y);
            }
            try {
                wm.removeView(noteView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chatHead != null) {
            if (showNote) {
                myApp.putInt("chat_head_x", chatHeadParams.x);
                myApp.putInt("chat_head_y", chatHeadParams.y);
            }
            try {
                wm.removeView(chatHead);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The add-note icon's position is stored whenever the icon was inflated, which only
        // happens when it was also added to the window manager.
        if (addNoteView != null) {
            myApp.putInt("add_note_x", addNoteParams.x);
            myApp.putInt("add_note_y", addNoteParams.y);
            try {
                wm.removeView(addNoteView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (killSpotView != null) {
            try {
                wm.removeView(killSpotView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        myApp = (MyApplication) getApplication();
        // Shifts now back one day once per service instance; all reminder comparisons in
        // onStartCommand use this shifted value.
        now.add(Calendar.DATE, -1);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // wm is assigned only for an accepted number, so the overlays are built by the first
        // accepted start; later start commands for the same instance change nothing and just
        // return.
        if (wm == null) {
            WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
            display = window.getDefaultDisplay();
            phoneNumber = intent.getStringExtra("phone_number");
            // Accepts "123456" (six characters) and "*12" (starts with "*"), rejects "12345" and
            // the empty string; rejected numbers end the service at the outer else.
            if (phoneNumber != null && phoneNumber.length() > 0 && (phoneNumber.length() > 5 || phoneNumber.substring(0, 1).equals("*"))) {
                wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // All four windows use TYPE_SYSTEM_ERROR so they sit above other apps' windows;
                // FLAG_NOT_FOCUSABLE leaves key focus with the call screen and
                // FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to the windows behind
                // it.
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                chatHeadParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                addNoteParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                killSpotParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                // Only the kill spot gets explicit gravity; it keeps it pinned to the bottom
                // centre regardless of where the other windows are dragged.
                killSpotParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // The themed layout tints the card with the app's theme colour, and addNote then
                // draws note text in off-white instead of black to stay readable on it.
                if (myApp.getBoolean("theme_call_note", false)) {
                    noteView = inflater.inflate(R.layout.call_note_view_themed, null);
                    cardView = (CardView) noteView.findViewById(R.id.card_view);
                    cardView.setCardBackgroundColor(myApp.getThemeColor());
                } else {
                    noteView = inflater.inflate(R.layout.call_note_view2, null);
                    cardView = (CardView) noteView.findViewById(R.id.card_view);
                }
                chatHead = inflater.inflate(R.layout.chat_head, null);
                killSpotView = inflater.inflate(R.layout.kill_spot, null);
                nameText = (TextView) noteView.findViewById(R.id.nameText);
                addNew = (TextView) noteView.findViewById(R.id.addNew);
                chatHeadName = (TextView) chatHead.findViewById(R.id.chatHeadName);
                expand = (ImageView) noteView.findViewById(R.id.expand);
                close = (ImageView) noteView.findViewById(R.id.closeWindow);
                bodyContainer = (ScrollView) noteView.findViewById(R.id.bodyContainer);
                header = (LinearLayout) noteView.findViewById(R.id.header);
                noteContainer = (LinearLayout) noteView.findViewById(R.id.noteContainer);
                contactPhoto = (RoundImageView) noteView.findViewById(R.id.contactPhoto);
                bottomBar = (RelativeLayout) noteView.findViewById(R.id.bottomBar);
                chatHeadPhoto = (RoundImageView) chatHead.findViewById(R.id.chatHead);

                // Collapses the card into the chat head; both views stay attached and only their
                // visibility swaps.
                expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatHead.setVisibility(View.VISIBLE);
                        noteView.setVisibility(View.GONE);
                    }
                });
                // Reopens the card from the chat head by swapping visibility back.
                chatHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatHead.setVisibility(View.GONE);
                        noteView.setVisibility(View.VISIBLE);
                    }
                });
                // Closing the card stops the service, and onDestroy then saves positions and
                // removes every window.
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopSelf();
                    }
                });
                // Opens the editor for an extra note on this number and contact, closes the
                // overlay, and may switch on the speakerphone so the call can continue while
                // typing.
                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newNote = new Intent(CallNoteService.this, EditCallScreenNote.class);
                        newNote.putExtra("additional_note", true);
                        newNote.putExtra("phone_number", phoneNumber);
                        newNote.putExtra("contact_id", contactId);
                        newNote.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newNote);
                        stopSelf();
                        turnOnSpeakerPhone();
                    }
                });
                // Only flags isScrolling for moves over 60 px; it returns false for moves so the
                // ScrollView still scrolls, but consumes ACTION_UP.
                bodyContainer.setOnTouchListener(new View.OnTouchListener() {

                    private float initialTouchX;
                    private float initialTouchY;

                    public boolean onTouch(View view, MotionEvent event) {
                        boolean handled = true;
                        Log.d("ixlavan", "Action " + event.getAction());
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - initialTouchX);
                                int dy = (int) (event.getRawY() - initialTouchY);
                                if (dx > 60 || dy > 60 || dx < -60 || dy < -60) {
                                    isScrolling = true;
                                }
                                handled = false;
                                break;
                            default:
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });
                // Drags the whole card: ACTION_DOWN records the raw finger position, ACTION_MOVE
                // places the window at its start position plus the delta, and ACTION_UP keeps the
                // new position as the start of the next drag. Example: card at (0, 200), finger
                // from raw (300, 500) to (320, 450) moves the card to (20, 150).
                noteView.setOnTouchListener(new View.OnTouchListener() {

                    private float initialTouchX;
                    private float initialTouchY;
                    boolean moved = false;

                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = true;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                moved = false;
                                break;
                            case MotionEvent.ACTION_UP:
                                noteViewInitialX = params.x;
                                noteViewInitialY = params.y;
                                moved = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - initialTouchX);
                                int dy = (int) (event.getRawY() - initialTouchY);
                                params.x = noteViewInitialX + dx;
                                params.y = noteViewInitialY + dy;
                                try {
                                    wm.updateViewLayout(noteView, params);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (dx > 0 || dy > 0) {
                                    moved = true;
                                }
                                break;
                            default:
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });
                // Chat head gesture: ACTION_DOWN shows the kill spot, a move beyond 30 px on
                // either axis turns the gesture into a drag, a release without a drag expands the
                // card, and a release after a drag tests for a drop on the kill spot.
                chatHead.setOnTouchListener(new View.OnTouchListener() {

                    private float initialTouchX;
                    private float initialTouchY;
                    boolean moved = false;

                    public boolean onTouch(View view, MotionEvent event) {
                        boolean handled = true;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                try {
                                    // The add is wrapped because the kill spot may already be
                                    // attached, in which case addView throws and the exception is
                                    // ignored.
                                    wm.addView(killSpotView, killSpotParams);
                                } catch (Exception e) {
                                }
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                moved = false;
                                Log.d("ixlavan", "Down x " + event.getRawX());
                                Log.d("ixlavan", "Down y " + event.getRawY());
                                break;
                            case MotionEvent.ACTION_UP:
                                chatHeadInitialX = chatHeadParams.x;
                                chatHeadInitialY = chatHeadParams.y;
                                if (!moved) {
                                    chatHead.setVisibility(View.GONE);
                                    noteView.setVisibility(View.VISIBLE);
                                } else {
                                    int[] locationOfChatHead = new int[2];
                                    view.getLocationOnScreen(locationOfChatHead);
                                    int chatHeadHalfWidth = view.getWidth() / 2;
                                    int chatHeadHalfHeight = view.getHeight() / 2;
                                    Log.d("ixlavan", "halfWidth " + chatHeadHalfWidth);
                                    Log.d("ixlavan", "halfHeight " + chatHeadHalfHeight);
                                    int centerOfChatHeadX = locationOfChatHead[0] + view.getWidth() / 2;
                                    int centerOfChatHeadY = locationOfChatHead[1] + view.getHeight() / 2;
                                    Log.d("ixlavan", "ViewX " + centerOfChatHeadX);
                                    Log.d("ixlavan", "ViewY " + centerOfChatHeadY);
                                    int[] killSpotLocation = new int[2];
                                    killSpotView.getLocationOnScreen(killSpotLocation);
                                    int killX = killSpotLocation[0] + killSpotView.getWidth() / 2;
                                    int killY = killSpotLocation[1] + killSpotView.getHeight() / 2;
                                    Log.d("ixlavan", "killX " + killX);
                                    Log.d("ixlavan", "killY " + killY);
                                    // Hit test on centres: horizontally within half the head's
                                    // width of the kill spot's centre, vertically within 100 px.
                                    // Example: head width 120 gives halfWidth 60; with the kill
                                    // spot centred at (540, 1800) the head's centre must lie in x
                                    // (480, 600) and y (1700, 1900).
                                    if (centerOfChatHeadX < killX + chatHeadHalfWidth && centerOfChatHeadX > killX - chatHeadHalfWidth
                                            && centerOfChatHeadY < killY + 100 && centerOfChatHeadY > killY - 100) {
                                        // Before stopping, the saved position is put back into
                                        // chatHeadParams so onDestroy stores the pre-drag position
                                        // rather than the kill spot location; with nothing saved
                                        // the dropped position is what gets stored.
                                        if (chatHead_x != Integer.MAX_VALUE || chatHead_y != Integer.MAX_VALUE) {
                                            chatHeadParams.x = chatHead_x;
                                            chatHeadParams.y = chatHead_y;
                                            chatHeadInitialX = chatHeadParams.x;
                                            chatHeadInitialY = chatHeadParams.y;
                                        }
                                        stopSelf();
                                    }
                                }
                                // The kill spot is taken down after every release, whether the
                                // head was tapped, dragged or dropped on it.
                                wm.removeView(killSpotView);
                                moved = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - initialTouchX);
                                int dy = (int) (event.getRawY() - initialTouchY);
                                chatHeadParams.x = chatHeadInitialX + dx;
                                chatHeadParams.y = chatHeadInitialY + dy;
                                wm.updateViewLayout(chatHead, chatHeadParams);
                                if (dx > 30 || dy > 30 || dx < -30 || dy < -30) {
                                    moved = true;
                                }
                                break;
                            default:
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });

                // Defaults to true, so without a stored preference past reminders are hidden.
                excludeHistory = myApp.getBoolean("exclude_history_on_call_screen", true);
                // A known contact is matched on contact_id; an unknown number falls to the else
                // branch, which scans all rows and compares stored numbers.
                contactId = Utils.getContactId(this, phoneNumber);
                if (contactId != null) {
                    String[] projection = new String[]{
                            "contact_number",
                            "contact_name",
                            "reminder_type",
                            "reminder_time",
                            "count",
                            "note",
                            "show_on_call_screen",
                    };
                    // Rows must be flagged for the call screen, carry a note and have active other
                    // than 2; the values are passed as bound arguments.
                    String selection = "contact_id=? AND show_on_call_screen=? AND note IS NOT NULL AND active!=?";
                    String[] arg = new String[]{contactId, "1", String.valueOf(2)};
                    Uri contactUri = Utils.getLookUpUri(this, phoneNumber);
                    // Name comes from the contacts lookup URI and goes on both the card and the
                    // chat head.
                    nameText.setText(Utils.getContactName(this, String.valueOf(contactUri)));
                    chatHeadName.setText(Utils.getContactName(this, String.valueOf(contactUri)));
                    // Low-resolution photo; when none can be read, placeholders and a circular
                    // background are used instead.
                    Bitmap contactPhotoBitmap = getContactPhoto(contactId, false);

                    if (contactPhotoBitmap != null) {
                        contactPhoto.setImageBitmap(contactPhotoBitmap);
                        chatHeadPhoto.setImageBitmap(contactPhotoBitmap);
                    } else {
                        contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
                        chatHeadPhoto.setBackground(ContextCompat.getDrawable(this, R.drawable.circle));
                        chatHeadPhoto.setImageResource(R.drawable.placeholder_gray);
                    }
                    // Called before the notes query, so birthday and anniversary rows are added to
                    // noteContainer first and appear above the notes.
                    checkForEvent();
                    Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, sortOrder);
                    Log.d("ixlavan", "Cursor count: " + cursor.getCount());
                    // moveToFirst positions on row one, then the loop visits getCount rows,
                    // advancing with moveToNext at the end of each pass.
                    if (cursor.moveToFirst()) {
                        for (int x = 0; x < cursor.getCount(); x++) {
                            if (!excludeHistory) {
                                addNote(
                                        cursor.getString(cursor.getColumnIndex("note")),
                                        cursor.getString(cursor.getColumnIndex("count"))
                                );
                            } else {
                                // reminder type 5 is a note without a reminder time
                                if (cursor.getInt(cursor.getColumnIndex("reminder_type")) == 5) {
                                    addNote(
                                            cursor.getString(cursor.getColumnIndex("note")),
                                            cursor.getString(cursor.getColumnIndex("count"))
                                    );
                                } else {
                                    alarmTimeCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("reminder_time")));
                                    if (alarmTimeCal.after(now)) {
                                        addNote(
                                                cursor.getString(cursor.getColumnIndex("note")),
                                                cursor.getString(cursor.getColumnIndex("count"))
                                        );
                                    }
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                    if (cursor != null)
                        cursor.close();
                } else {
                    String[] projection = new String[]{
                            "contact_number",
                            "contact_name",
                            "reminder_type",
                            "reminder_time",
                            "count",
                            "note",
                            "show_on_call_screen",
                    };
                    // Without a contact id every call-screen row is read, and the number filter is
                    // applied in Java below.
                    String selection = "show_on_call_screen=? AND note IS NOT NULL AND active!=?";
                    String[] arg = new String[]{"1", String.valueOf(2)};
                    Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, selection, arg, sortOrder);
                    if (cursor.moveToFirst()) {
                        for (int x = 0; x < cursor.getCount(); x++) {
                            String mNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
                            // Matches when either number contains the other, so a stored "1234567"
                            // matches an incoming "+11234567" and the reverse; the displayed name
                            // is taken from each matching row that adds a note, so the last such
                            // row wins.
                            if (mNumber != null && (mNumber.contains(phoneNumber) || phoneNumber.contains(mNumber))) {
                                if (!excludeHistory) {
                                    addNote(
                                            cursor.getString(cursor.getColumnIndex("note")),
                                            cursor.getString(cursor.getColumnIndex("count"))
                                    );
                                    nameText.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                    chatHeadName.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                } else {
                                    if (cursor.getInt(cursor.getColumnIndex("reminder_type")) == 5) {
                                        addNote(
                                                cursor.getString(cursor.getColumnIndex("note")),
                                                cursor.getString(cursor.getColumnIndex("count"))
                                        );
                                        nameText.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                        chatHeadName.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                    } else {
                                        alarmTimeCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("reminder_time")));
                                        if (alarmTimeCal.after(now)) {
                                            addNote(
                                                    cursor.getString(cursor.getColumnIndex("note")),
                                                    cursor.getString(cursor.getColumnIndex("count"))
                                            );
                                            nameText.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                            chatHeadName.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                                        }
                                    }
                                }
                            }
                            cursor.moveToNext();
                        }
                        // Unknown callers get placeholder images on the card and the chat head.
                        contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
                        chatHeadPhoto.setImageResource(R.drawable.placeholder_gray);
                    }
                    if (cursor != null)
                        cursor.close();
                }
                // True only if at least one note or event row was added above.
                if (showNote) {
                    // Starts collapsed when the "collapseNote" preference is on and the previous
                    // editor session did not mark a note as edited; otherwise the card opens and
                    // the edited flag is cleared, so the next call follows the preference again.
                    if (myApp.getBoolean("collapseNote", false) && !myApp.getBoolean("note_was_edited", false)) {
                        noteView.setVisibility(View.GONE);
                        chatHead.setVisibility(View.VISIBLE);
                    } else {
                        noteView.setVisibility(View.VISIBLE);
                        chatHead.setVisibility(View.GONE);
                        myApp.putBoolean("note_was_edited", false);
                    }
                    // Integer.MAX_VALUE means nothing stored; a stored position is applied when
                    // either coordinate was found.
                    chatHead_x = myApp.getInt("chat_head_x", Integer.MAX_VALUE);
                    chatHead_y = myApp.getInt("chat_head_y", Integer.MAX_VALUE);
                    noteView_x = myApp.getInt("note_view_x", Integer.MAX_VALUE);
                    noteView_y = myApp.getInt("note_view_y", Integer.MAX_VALUE);
                    // Both windows are added; the visibility chosen above decides which one the
                    // user actually sees.
                    wm.addView(noteView, params);
                    wm.addView(chatHead, chatHeadParams);
                    if (chatHead_x != Integer.MAX_VALUE || chatHead_y != Integer.MAX_VALUE) {
                        chatHeadParams.x = chatHead_x;
                        chatHeadParams.y = chatHead_y;
                        // The drag start is synced with the restored position so the first drag
                        // begins from it instead of from zero.
                        chatHeadInitialX = chatHeadParams.x;
                        chatHeadInitialY = chatHeadParams.y;
                        wm.updateViewLayout(chatHead, chatHeadParams);
                    } else {
                        wm.updateViewLayout(chatHead, chatHeadParams);
                    }
                    if (noteView_x != Integer.MAX_VALUE || noteView_y != Integer.MAX_VALUE) {
                        params.x = noteView_x;
                        params.y = noteView_y;
                        noteViewInitialX = params.x;
                        noteViewInitialY = params.y;
                        wm.updateViewLayout(noteView, params);
                    } else {
                        wm.updateViewLayout(noteView, params);
                    }
                    // "Length" is read as a string and treated as milliseconds; zero or less keeps
                    // the overlay until the user closes it.
                    int displayLength = Integer.valueOf(myApp.getString("Length", "0"));
                    if (displayLength > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopSelf();
                            }
                        }, displayLength);
                    }
                } else if (myApp.getBoolean("show_add_note_icon", true) && !phoneNumber.substring(phoneNumber.length() - 1).equals("#") && !phoneNumber.substring(phoneNumber.length() - 1).equals("*")){
                    myApp.putBoolean("showing_add_note_icon", true);
                    addNoteView = inflater.inflate(R.layout.add_note_call_screen, null);
                    addNoteIcon = (RoundImageView) addNoteView.findViewById(R.id.chatHead);
                    // Requires the icon's background to be a LayerDrawable whose R.id.shape_id
                    // layer is a GradientDrawable; that layer is tinted with the theme colour.
                    GradientDrawable gradient = (GradientDrawable) ((LayerDrawable) addNoteIcon.getBackground()).findDrawableByLayerId(R.id.shape_id);
                    gradient.setColor(myApp.getThemeColor());
                    wm.addView(addNoteView, addNoteParams);
                    // Same restore rule as for the card: a stored coordinate on either axis moves
                    // the icon there, and the drag start is synced to it.
                    addNote_x = myApp.getInt("add_note_x", Integer.MAX_VALUE);
                    addNote_y = myApp.getInt("add_note_y", Integer.MAX_VALUE);
                    noteView_x = myApp.getInt("note_view_x", Integer.MAX_VALUE);
                    noteView_y = myApp.getInt("note_view_y", Integer.MAX_VALUE);
                    if (addNote_x != Integer.MAX_VALUE || addNote_y != Integer.MAX_VALUE) {
                        addNoteParams.x = addNote_x;
                        addNoteParams.y = addNote_y;
                        addNoteInitialX = addNoteParams.x;
                        addNoteInitialY = addNoteParams.y;
                        wm.updateViewLayout(addNoteView, addNoteParams);
                    } else {
                        wm.updateViewLayout(addNoteView, addNoteParams);
                    }

                    // Same drag pattern as the chat head with a 30 px threshold; a tap opens the
                    // editor for a new note on this number instead of expanding anything.
                    addNoteView.setOnTouchListener(new View.OnTouchListener() {

                        private float initialTouchX;
                        private float initialTouchY;
                        boolean moved = false;

                        public boolean onTouch(View view, MotionEvent event) {
                            boolean handled = true;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    try {
                                        wm.addView(killSpotView, killSpotParams);
                                    } catch (Exception e) {
                                    }
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                    moved = false;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    addNoteInitialX = addNoteParams.x;
                                    addNoteInitialY = addNoteParams.y;
                                    if (!moved) {
                                        Intent newNote = new Intent(CallNoteService.this, EditCallScreenNote.class);
                                        newNote.putExtra("new_note", true);
                                        newNote.putExtra("phone_number", phoneNumber);
                                        newNote.putExtra("contact_id", contactId);
                                        newNote.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(newNote);
                                        // The overlay is closed right after starting the editor,
                                        // and the speakerphone may be turned on for the duration
                                        // of the edit.
                                        stopSelf();
                                        turnOnSpeakerPhone();
                                    } else {
                                        int[] locationOfCallNote = new int[2];
                                        view.getLocationOnScreen(locationOfCallNote);
                                        int[] killSpotLocation = new int[2];
                                        killSpotView.getLocationOnScreen(killSpotLocation);
                                        // Compares top-left corners: the icon must be between 160
                                        // px before and 130 px past the kill spot's corner on each
                                        // axis. Example: kill spot at (480, 1700) accepts icon x
                                        // in (320, 610) and y in (1540, 1830).
                                        if (locationOfCallNote[0] > killSpotLocation[0] - 160 && locationOfCallNote[0] < killSpotLocation[0] + 130 &&
                                                locationOfCallNote[1] > killSpotLocation[1] - 160 && locationOfCallNote[1] < killSpotLocation[1] + 130) {
                                            // Restores the saved position so onDestroy stores that
                                            // instead of the drop point.
                                            if (addNote_x != Integer.MAX_VALUE || addNote_y != Integer.MAX_VALUE) {
                                                addNoteParams.x = addNote_x;
                                                addNoteParams.y = addNote_y;
                                                addNoteInitialX = addNoteParams.x;
                                                addNoteInitialY = addNoteParams.y;
                                            }
                                            //restore saved position and close add note view
                                            stopSelf();
                                        }
                                    }
                                    try {
                                        wm.removeView(killSpotView);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    moved = false;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int x = (int) (event.getRawX() - initialTouchX);
                                    int y = (int) (event.getRawY() - initialTouchY);
                                    addNoteParams.x = addNoteInitialX + x;
                                    addNoteParams.y = addNoteInitialY + y;
                                    try {
                                        wm.updateViewLayout(addNoteView, addNoteParams);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (x > 30 || y > 30 || x < -30 || y < -30) {
                                        moved = true;
                                    }
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }
                            return handled;
                        }
                    });
                } else {
                    // No qualifying rows and no add-note icon allowed, so nothing is shown.
                    stopSelf();
                }
            } else {
                // Number too short or missing, so the service ends without creating any windows.
                stopSelf();
            }
        }
        // If the process is killed the system restarts the service and redelivers the last intent,
        // so the phone number is available again.
        return Service.START_REDELIVER_INTENT;
    }

    private void turnOnSpeakerPhone() {
        // Runs only when the preference is on (default true) and neither an A2DP device nor a
        // wired headset is active.
        if (myApp.getBoolean("speakerphone_on_while_editing", true)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn()) {
                Log.d("ixlavan", "bluetooth not connected");
                // Records in "speakerphone_already_on" whether the speaker was on before this
                // call, and switches it on only if it was off.
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                    myApp.putBoolean("speakerphone_already_on", false);
                    Log.d("ixlavan", "not on");
                } else {
                    myApp.putBoolean("speakerphone_already_on", true);
                    Log.d("ixlavan", "on");
                }
            }
        }
    }

    // type 6 is a birthday row, type 7 an anniversary row
    private void addEvent(String text, int type) {
        // Marks the card as worth showing even when no note rows exist; checkForEvent only passes
        // 6 or 7.
        showNote = true;
        switch (type) {
            case 6:
                phoneRow = inflater.inflate(R.layout.call_note_birthday_view_row, noteContainer, false);
                break;
            case 7:
                phoneRow = inflater.inflate(R.layout.call_note_anniversary_view_row, noteContainer, false);
                break;
        }
        TextView noteText = (TextView) phoneRow.findViewById(R.id.noteText);
        // Event text is always black, in both the themed and plain card.
        noteText.setTextColor(ContextCompat.getColor(this, R.color.black));
        noteText.setText(text);
        noteContainer.addView(phoneRow);
    }

    private void addNote(String note, String count) {
        // Null or empty notes add nothing and leave showNote unchanged.
        if (note != null && !note.isEmpty()) {
            showNote = true;
            phoneRow = inflater.inflate(R.layout.call_note_view_row, noteContainer, false);
            // The row's "count" value is kept as its tag and passed to the editor on long press to
            // identify which note to edit.
            phoneRow.setTag(count);
            TextView noteText = (TextView) phoneRow.findViewById(R.id.noteText);
            if (myApp.getBoolean("theme_call_note", false)) {
                noteText.setTextColor(ContextCompat.getColor(this, R.color.off_white));
            } else {
                noteText.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            noteText.setText(note);
            noteContainer.addView(phoneRow);
            // Defaults to true; when off, rows neither open the editor nor drag the card.
            if (myApp.getBoolean("long_press_edit_call_note", true)) {
                phoneRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press after the card was dragged or the body scrolled beyond 60
                        // px is ignored and reported as not handled.
                        if (!noteMoved && !isScrolling) {
                            // Editing needs the pro flag; otherwise only a toast is shown and the
                            // overlay stays.
                            if (myApp.isPro()) {
                                Intent edit = new Intent(CallNoteService.this, EditCallScreenNote.class);
                                edit.putExtra("count", view.getTag().toString());
                                edit.putExtra("phone_number",phoneNumber);
                                edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(edit);
                                stopSelf();
                                turnOnSpeakerPhone();
                            } else {
                                myApp.shortToast(getString(R.string.premium_feature_editing_notes));
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // Rows drag the card too: ACTION_DOWN returns false so long-press detection still
                // runs and resets both flags for the new gesture, ACTION_MOVE moves the card and
                // consumes the event, ACTION_UP keeps the new position as the next drag start.
                phoneRow.setOnTouchListener(new View.OnTouchListener() {

                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                isScrolling = false;
                                noteMoved = false;
                                break;
                            case MotionEvent.ACTION_UP:
                                noteViewInitialX = params.x;
                                noteViewInitialY = params.y;
                                noteMoved = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int) (event.getRawX() - initialTouchX);
                                int dy = (int) (event.getRawY() - initialTouchY);
                                params.x = noteViewInitialX + dx;
                                params.y = noteViewInitialY + dy;
                                wm.updateViewLayout(noteView, params);
                                if (dx > 60 || dy > 60 || dx < -60 || dy < -60) {
                                    noteMoved = true;
                                }
                                handled = true;
                                break;
                            default:
                                handled = true;
                                break;
                        }
                        return handled;
                    }
                });
            }
        }
    }

    /**
     * Reads the contact's Event data rows and adds a greeting row for each birthday or anniversary
     * whose month and day equal today's; contactId must be non-null, which holds at its only call
     * site.
     */
    private void checkForEvent() {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Event.START_DATE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Event.LABEL,
        };
        String where = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                contactId
        };
        String sortOrder = null;

        Cursor cursor = getContentResolver().query(uri, projection, where, selectionArgs, sortOrder);
        if (cursor.moveToFirst()) {
            for (int x = 0; x < cursor.getCount(); x++) {
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                // With hyphens removed, eight digits are read as year, month, day and four digits
                // as month, day; the year stays the current one, so only month and day matter.
                // Example: "1990-05-17" becomes "19900517", giving month index 4 and day 17.
                String date = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)).replace("-", "");
                Calendar cal = Calendar.getInstance();
                if (date.length() == 8) {
                    cal.set(Calendar.MONTH, Integer.valueOf(date.substring(4, 6)) - 1);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date.substring(6, 8)));
                } else if (date.length() == 4) {
                    cal.set(Calendar.MONTH, Integer.valueOf(date.substring(0, 2)) - 1);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date.substring(2, 4)));
                } else {
                    // unknown date format, move it away from today
                    cal.add(Calendar.DATE, 5);
                }
                // Event types other than birthday and anniversary add nothing even when dated
                // today.
                if (DateUtils.isToday(cal.getTimeInMillis())) {
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                            addEvent(getString(R.string.happy_birthday), 6);
                            break;
                        case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                            addEvent(getString(R.string.happy_anniversary), 7);
                            break;
                    }
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Returns null when contactId is null, the contact has no photo, or anything throws while
     * opening or decoding, such as a non-numeric id; highRes selects the full-size photo over the
     * thumbnail.
     */
    private Bitmap getContactPhoto(String contactId, boolean highRes) {
        Bitmap contactPhotoBitmap = null;
        try {
            if (contactId != null) {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), highRes);
                if (inputStream != null) {
                    contactPhotoBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactPhotoBitmap;
    }

    /**
     * Plays the right_to_left_in animation on the view and makes it visible at the same time.
     */
    private void animateInLeft(View view) {
        Animation animation = AnimationUtils.loadAnimation(CallNoteService.this, R.anim.right_to_left_in);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }
}
