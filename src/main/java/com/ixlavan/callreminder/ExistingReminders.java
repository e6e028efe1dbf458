/*
 * Shows one contact, passed in through intent extras, over a dimmed background. The name goes into
 * a header tinted with the application's theme color. When a contact id is given, the contact's
 * thumbnail is loaded from the contacts provider into a round image view. onCreate does the work,
 * and getContactPhoto is its only helper, which returns null instead of throwing.
 */
package com.ixlavan.callreminder;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavan.callreminder.drawable.RoundImageView;

import java.io.InputStream;

public class ExistingReminders extends AppCompatActivity {

    MyApplication myApp;
    String contactId, contactName, contactNumber;

    RoundImageView contactPhoto;
    TextView nameText;
    LinearLayout nameContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_reminders);

        // Dims whatever is behind this activity by 0.75 on the 0 to 1 scale. dimAmount only takes
        // effect once FLAG_DIM_BEHIND is added on the next line.
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The cast holds only when the manifest names MyApplication as the application class. It
        // supplies the theme color used for the header below.
        myApp = (MyApplication) getApplication();

        // Any of these extras may be missing, which leaves its field null. A null name makes the
        // TextView show empty text.
        contactId = getIntent().getStringExtra("contact_id");
        contactName = getIntent().getStringExtra("contact_name");
        contactNumber = getIntent().getStringExtra("contact_number");

        contactPhoto = (RoundImageView) findViewById(R.id.contactPhoto);
        nameText = (TextView) findViewById(R.id.name);
        nameContainer = (LinearLayout) findViewById(R.id.nameContainer);

        nameContainer.setBackgroundColor(myApp.getThemeColor());
        nameText.setText(contactName);

        // Set contact photo
        if (contactId != null && !contactId.isEmpty()){
            // Passing false asks the provider for the thumbnail rather than the high-resolution
            // photo.
            contactPhoto.setImageBitmap(getContactPhoto(contactId,false));
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_existing_reminders, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Return contact photo as Bitmap
    private Bitmap getContactPhoto(String contactId, boolean getLarge){
        // The result stays null when the id is null, the contact has no photo, or any exception is
        // thrown, so callers must accept a null bitmap.
        Bitmap photo = null;
        if (contactId!=null) {
            try {
                // The id string is parsed into a long and appended to Contacts.CONTENT_URI. A
                // non-numeric id such as "abc" throws NumberFormatException, which the catch below
                // absorbs. The provider returns a null stream for a contact without a photo.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), getLarge);
                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (Exception iofe) {
                iofe.printStackTrace();
            }
        }
        return photo;
    }



}
