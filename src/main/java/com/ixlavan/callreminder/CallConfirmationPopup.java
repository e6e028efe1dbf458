/*
 * Shows a dimmed popup asking the user to confirm a call to the number passed in the
 * "phone_number" extra, with the contact's photo and name when the number matches a contact.
 * Confirm clears the "block_call" preference and places the call through Utils.call. Cancel just
 * closes the popup. Set reminder opens a two-choice dialog that starts CreateCallReminder or
 * CreateCallNote with the contact's details. The popup closes itself after 10 seconds, unless the
 * reminder dialog is opened first, which cancels that timer.
 */
package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

public class CallConfirmationPopup extends AppCompatActivity {

    ImageView contactPhoto;

    TextView nameText, numberText, confirm, cancel, setReminder;

    String contactId, phoneNumber;

    MyApplication myApp;

    /**
     * Created on the main thread during construction; it holds the delayed auto-close task, which
     * setReminder cancels.
     */
    Handler dismissHandler = new Handler();

    /**
     * The contact's URI, not an image URI; Picasso and QuickContact both use it, and it stays null
     * when no contact id was found.
     */
    Uri photoUri;

    AlertDialog alertDialog;

    LinearLayout contactContainer;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_call_confirmation_popup );

        // dimAmount only takes effect together with FLAG_DIM_BEHIND, which darkens the screen
        // behind the popup.
        getWindow ().getAttributes ().dimAmount = 0.75f;
        getWindow ().addFlags ( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        myApp = (MyApplication) getApplication ();

        phoneNumber = getIntent ().getStringExtra ( "phone_number" );

        // May be null or empty when the number matches no contact; later steps check for both.
        contactId = Utils.getContactId ( this, phoneNumber );

        contactPhoto = (ImageView) findViewById ( R.id.contactPhoto );
        nameText = (TextView) findViewById ( R.id.name );
        numberText = (TextView) findViewById ( R.id.number );
        cancel = (TextView) findViewById ( R.id.cancel );
        confirm = (TextView) findViewById ( R.id.confirm );
        setReminder = (TextView) findViewById ( R.id.setReminder );
        contactContainer = (LinearLayout) findViewById ( R.id.contactContainer );

        contactContainer.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                // The quick contact card needs a contact URI, so a number with no matching contact
                // only shows a toast.
                if ( contactId != null && photoUri != null ) {

                    ContactsContract.QuickContact.showQuickContact ( CallConfirmationPopup.this, contactPhoto, photoUri, ContactsContract.QuickContact.MODE_SMALL, null );

                } else {
                    Toast.makeText ( CallConfirmationPopup.this, getString ( R.string.contact_not_found ), Toast.LENGTH_SHORT ).show ();
                }
            }
        } );

        confirm.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                // The preference is set to false before Utils.call runs, so it is already cleared
                // when the call is placed.
                myApp.putBoolean ( "block_call", false );
                Utils.call ( CallConfirmationPopup.this, phoneNumber );
                finish ();
            }
        } );
        cancel.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                finish ();
            }
        } );

        setReminder.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                // A null token removes every pending task, so the 10-second auto-close cannot
                // close the popup while the dialog is open.
                dismissHandler.removeCallbacksAndMessages ( null );

                String reminderOpt[] = new String[]{
                        getString ( R.string.call_reminder ),
                        getString ( R.string.call_note )
                };

                AlertDialog.Builder builder = new AlertDialog.Builder ( CallConfirmationPopup.this, R.style.AppCompatAlertDialogStyle );
                builder.setTitle ( getString ( R.string.set_reminder ) );
                builder.setItems ( reminderOpt, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        // Index 0 is the call reminder and 1 the call note, matching the order of
                        // reminderOpt; name and number are copied from the text views, so the name
                        // is whatever nameText currently shows.
                        switch ( i ) {
                            case 0:
                                Intent setReminder = new Intent ( CallConfirmationPopup.this, CreateCallReminder.class );
                                setReminder.putExtra ( "contact_id", contactId );
                                setReminder.putExtra ( "contact_name", nameText.getText ().toString () );
                                setReminder.putExtra ( "contact_number", numberText.getText ().toString () );
                                startActivity ( setReminder );

                                break;
                            case 1:
                                Intent callNote = new Intent ( CallConfirmationPopup.this, CreateCallNote.class );
                                callNote.putExtra ( "contact_id", contactId );
                                callNote.putExtra ( "contact_name", nameText.getText ().toString () );
                                callNote.putExtra ( "contact_number", numberText.getText ().toString () );
                                startActivity ( callNote );
                                break;
                        }
                        // The dialog is dismissed before the activity finishes, so it does not
                        // outlive its window.
                        alertDialog.dismiss ();
                        finish ();
                    }
                } );
                alertDialog = builder.create ();
                alertDialog.show ();
            }
        } );

        numberText.setText ( phoneNumber );

        // An empty string is excluded as well as null, because Long.valueOf cannot parse an empty
        // id.
        if ( contactId != null && !contactId.isEmpty () ) {
            photoUri = ContentUris.withAppendedId ( ContactsContract.Contacts.CONTENT_URI, Long.valueOf ( contactId ) );

            if ( photoUri != null ) {
                // If no photo can be loaded for the contact, the placeholder image is shown
                // instead.
                Picasso.with ( this ).load ( photoUri ).error ( R.drawable.placeholder_no_contact_photo ).into ( contactPhoto );
                nameText.setText ( Utils.getContactName ( this, photoUri.toString () ) );
            }
        }


        confirm.setTextColor ( myApp.getThemeColor () );

        // 10,000 ms closes the popup after 10 seconds if the user does nothing.
        dismissHandler.postDelayed ( new Runnable () {
            @Override
            public void run () {
                finish ();
            }
        }, 10000 );
    }

    @Override
    protected void onDestroy () {
        // Dismissing a still-showing dialog here stops it from leaking its window when the
        // activity is destroyed.
        if ( alertDialog != null && alertDialog.isShowing () )
            alertDialog.dismiss ();
        super.onDestroy ();
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate ( R.menu.menu_call_confirmation_popup, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId ();

        //noinspection SimplifiableIfStatement
        if ( id == R.id.action_settings ) {
            return true;
        }

        return super.onOptionsItemSelected ( item );
    }
}
