package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavan.callreminder.services.CallNoteService;

/**
 * Note editor opened from the call-screen overlay (CallNoteService), which closes itself and may
 * turn the speakerphone on first. "new_note" (the add-note bubble) and "additional_note" (the
 * note card's "add new") both store a new call note (type 5, shown on the call screen) for
 * "phone_number" and "contact_id". "count" (a String, the pro long-press edit) loads the row with
 * that count and saves its note. On closing, the speakerphone goes back off if the overlay turned
 * it on, and while the call is still in progress the overlay is started again; after a save it
 * opens expanded ("note_was_edited").
 */
public class EditCallScreenNote extends BaseActivity {

    TextView titleText, nameText, save, cancel;
    EditText noteInput;
    LinearLayout header;

    String phoneNumber, contactId, count;
    String rowId = null;
    boolean saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_call_screen_note);

        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        phoneNumber = getIntent().getStringExtra("phone_number");
        contactId = getIntent().getStringExtra("contact_id");
        count = getIntent().getStringExtra("count");

        header = (LinearLayout) findViewById(R.id.header);
        titleText = (TextView) findViewById(R.id.title);
        nameText = (TextView) findViewById(R.id.name);
        noteInput = (EditText) findViewById(R.id.noteEditText);
        save = (TextView) findViewById(R.id.save);
        cancel = (TextView) findViewById(R.id.cancel);

        header.setBackgroundColor(myApp.getThemeColor());
        save.setTextColor(myApp.getThemeColor());

        if (count != null) {
            titleText.setText(getString(R.string.edit_note));
            String[] projection = new String[]{"_id", "contact_name", "note"};
            Cursor cursor = getContentResolver().query(DBProvider.CONTENT_URI, projection, "count=?", new String[]{count}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    rowId = cursor.getString(cursor.getColumnIndex("_id"));
                    nameText.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
                    String note = cursor.getString(cursor.getColumnIndex("note"));
                    if (note != null) {
                        noteInput.setText(note);
                        noteInput.setSelection(note.length());
                    }
                }
                cursor.close();
            }
        } else {
            titleText.setText(getString(R.string.new_note));
            nameText.setText(getContactName());
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = noteInput.getText().toString().trim();
                if (!note.isEmpty()) {
                    if (count != null) {
                        if (rowId != null) {
                            ContentValues values = new ContentValues();
                            values.put("note", note);
                            getContentResolver().update(DBProvider.CONTENT_URI, values, "_id=?", new String[]{rowId});
                        }
                    } else {
                        addToDatabase(note);
                    }
                    saved = true;
                }
                close();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * The contact's name for a known contact id, else the number (as for auto reminders).
     */
    private String getContactName() {
        String name = null;
        if (contactId != null) {
            Uri contactUri = Utils.getLookUpUri(this, phoneNumber);
            if (contactUri != null) {
                name = Utils.getContactName(this, String.valueOf(contactUri));
            }
        }
        if (name == null) {
            name = phoneNumber;
        }
        return name;
    }

    /**
     * A call note row: type 5, no reminder time, shown on the call screen, with a new count.
     */
    private void addToDatabase(String note) {
        String photoUri = "";
        if (contactId != null) {
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)).toString();
        }

        ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", phoneNumber);
        values.put("contact_name", getContactName());
        values.put("reminder_type", 5);
        values.put("count", myApp.getCount());
        values.put("note", note);
        values.put("photo_uri", photoUri);
        values.put("show_on_call_screen", true);
        values.put("created_at", System.currentTimeMillis());

        getContentResolver().insert(DBProvider.CONTENT_URI, values);
    }

    /**
     * Undoes CallNoteService.turnOnSpeakerPhone ("speakerphone_already_on" false means the overlay
     * turned it on) and brings the overlay back while the call lasts, expanded after a save.
     */
    private void close() {
        if (myApp.getBoolean("speakerphone_on_while_editing", true) && !myApp.getBoolean("speakerphone_already_on", true)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
        }
        if (MyApplication.callInProgress) {
            if (saved) {
                myApp.putBoolean("note_was_edited", true);
            }
            Intent callNote = new Intent(this, CallNoteService.class);
            callNote.putExtra("phone_number", phoneNumber);
            startService(callNote);
        }
        finish();
    }
}
