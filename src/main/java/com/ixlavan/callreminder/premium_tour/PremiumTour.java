/*
 * Shows one screen of text on the premium features, joined from four string resources, under a
 * toolbar tinted with the app's theme colour.
 */
package com.ixlavan.callreminder.premium_tour;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixlavan.callreminder.BaseActivity;
import com.ixlavan.callreminder.R;

/**
 * Tells what the premium version adds, from the "More info" button of the premium dialogs.
 */
public class PremiumTour extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_tour);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // myApp is inherited from BaseActivity; the toolbar takes the theme colour before it
        // becomes the action bar.
        toolbar.setBackgroundColor(myApp.getThemeColor());
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.premium_tour_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text = (TextView) findViewById(R.id.text);
        // Blank lines between the four strings make each one a separate paragraph.
        text.setText(getString(R.string.free_version_edit_reminder) + "\n\n"
                + getString(R.string.premium_feature_editing_notes) + "\n\n"
                + getString(R.string.premium_feature_attach_notes_by_voice) + "\n\n"
                + getString(R.string.premium_editing_values));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes the screen, returning to the screen that opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
