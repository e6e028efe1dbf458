package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.squareup.picasso.Picasso;

/**
 * Creates a call note (reminder_type 5): a contact and a note, no time and no alarm. The form is
 * EditCallNote's; saving inserts a new row instead of updating one. CallConfirmationPopup passes
 * the caller as the optional "contact_id", "contact_name" and "contact_number" extras.
 */
public class CreateCallNote extends EditCallNote {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EditCallNote loads the row named by "row_id". A new note has none, so it is given an
        // id no row has (ids start at 1) and the form opens blank.
        if (getIntent().getStringExtra("row_id") == null) {
            getIntent().putExtra("row_id", "0");
        }

        super.onCreate(savedInstanceState);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Name, number and note are all required, as in EditCallNote.
                if (!nameInput.getText().toString().isEmpty() && !numberInput.getText().toString().isEmpty()
                        && !noteInput.getText().toString().isEmpty()) {

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            count = myApp.getCount();
                            addToDatabase();

                            addNoteSuggestionToDatabase(removeApostrophe(noteInput.getText().toString()));

                            finishFancy();
                        }

                    }, 100);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateCallNote.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getString(R.string.name_number_message_required));
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });

        if (savedInstanceState == null) {
            showOnCallScreen.setChecked(true);

            contactId = getIntent().getStringExtra("contact_id");
            String name = getIntent().getStringExtra("contact_name");
            String number = getIntent().getStringExtra("contact_number");
            if (name != null && number != null) {
                loadContact(name, number);
            }
        }
    }

    /**
     * Fills name and number and shows the contact's photo, or the placeholder without a contact
     * id, as CreateCallReminder does with the same extras.
     */
    private void loadContact(String name, String number) {
        if (contactId != null) {
            photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            Picasso.with(this).load(photoUri).placeholder(R.drawable.placeholder_gray).into(contactPhoto);
        } else {
            contactPhoto.setImageResource(R.drawable.placeholder_gray);
        }
        contactPhoto.setVisibility(View.VISIBLE);

        nameInput.setText(name);
        nameInput.setSelection(name.length());
        numberInput.setText(number);
        numberInput.setSelection(number.length());
    }

    /**
     * Inserts the note with the columns EditSmsReminder writes when it turns a row into a call
     * note: created now, sort_time 0, no repeat, no snooze.
     */
    private void addToDatabase() {

        String mUri = "";
        if (photoUri != null) {
            mUri = photoUri.toString();
        }

        long currentTime = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("active", 1);
        values.put("contact_id", contactId);
        values.put("contact_number", numberInput.getText().toString().trim());
        values.put("contact_name", nameInput.getText().toString().trim());
        values.put("reminder_time", currentTime);
        values.put("reminder_type", 5);
        values.put("sort_time", 0);
        values.put("repeat_text", "");
        values.put("count", count);
        values.put("note", noteInput.getText().toString().trim());
        values.put("photo_uri", mUri);
        values.put("show_on_call_screen", showOnCallScreen.isChecked());
        values.put("created_at", currentTime);
        values.put("auto_generated_reminder", false);
        values.put("snooze_time", 0);
        values.put("is_snoozed", false);

        getContentResolver().insert(DBProvider.CONTENT_URI, values);
    }

    /**
     * No convert menu: there is no stored row to convert yet. Up still finishes the screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
