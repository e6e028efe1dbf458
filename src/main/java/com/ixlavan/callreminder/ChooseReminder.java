/*
 * Shows the start menu, tinted with the user's theme color, where each tile opens one reminder or
 * note editor, or the settings screen. Each tile finishes this menu after starting its screen, so
 * going back does not return here. The floating button opens the system dialer with no number
 * filled in and also closes the menu.
 */
package com.ixlavan.callreminder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.LinearLayout;

public class ChooseReminder extends BaseActivity {

    LinearLayout background, callReminder, miscReminder, smsReminder, emailReminder, callNote, settings;

    FloatingActionButton dialerBtn;

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView(R.layout.activity_choose_reminder);

        background = (LinearLayout) findViewById ( R.id.background );
        // The background uses the theme color kept by myApp, which ColorPicker lets the user
        // change.
        background.setBackgroundColor ( myApp.getThemeColor () );

        callReminder = (LinearLayout) findViewById ( R.id.callReminder );
        smsReminder = (LinearLayout) findViewById ( R.id.smsReminder );
        miscReminder = (LinearLayout) findViewById ( R.id.miscReminder );
        emailReminder = (LinearLayout) findViewById ( R.id.emailReminder );
        callNote = (LinearLayout) findViewById ( R.id.callNote );
        settings = (LinearLayout) findViewById ( R.id.settings );
        dialerBtn = (FloatingActionButton) findViewById ( R.id.fabBtn );

        callReminder.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, CreateCallReminder.class ) );
                // Finishing right after starting the next screen removes this menu from the back
                // stack; every tile below does the same.
                finish ();
            }
        } );

        smsReminder.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, CreateSmsReminder.class ) );
                finish ();
            }
        } );

        miscReminder.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, CreateMiscReminder.class ) );
                finish ();
            }
        } );

        emailReminder.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, CreateEmailReminder.class ) );
                finish ();
            }
        } );

        callNote.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, CreateCallNote.class ) );
                finish ();
            }
        } );

        settings.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                startActivity ( new Intent ( ChooseReminder.this, SettingsActivity.class ) );
                finish ();
            }
        } );

        dialerBtn.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                Intent dial = new Intent ( Intent.ACTION_DIAL );
                // A bare "tel:" URI opens the dialer with an empty number field.
                dial.setData ( Uri.parse ( "tel:" ) );
                startActivity ( dial );
                finish ();
            }
        } );
    }


}
