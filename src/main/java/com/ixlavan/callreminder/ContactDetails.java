/*
 * Shows one contact's detail screen from the "contact_id", "contact_name" and "contact_number"
 * intent extras, under a header built from the contact's thumbnail photo and above two tabbed
 * pages. loadBackdrop reads the photo through getContactPhoto. If a photo is found, it shows the
 * photo round, shows a blurred copy from BlurImage as the header, and lets setVibrantColor tint
 * the tabs and status bar from the photo's colors. Without a photo, it hides those views and
 * applies the app's theme colors instead. onCreate must bind every view and set up the tab layout
 * before calling loadBackdrop, because both of its branches use the toolbar and the tab layout.
 */
package com.ixlavan.callreminder;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlavan.callreminder.drawable.RoundImageView;

import java.io.InputStream;
import java.util.Locale;

public class ContactDetails extends AppCompatActivity {
    String contactName;
    String contactNumber;
    /**
     * Holds a contact row id as text; getContactPhoto parses it as a long, so a non-numeric or
     * absent value means no photo.
     */
    String contactId;
    Toolbar toolbar;
    RoundImageView contactPhoto;
    TextView nameText;
    ImageView headerImage;
    TabLayout tabLayout;
    /**
     * Supplies the theme color, the status bar color and the "theme_status_bar" preference used
     * when there is no photo.
     */
    MyApplication myApp;
    SectionsPagerAdapter mSectionsPagerAdapter;
    CustomViewPager pager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        myApp = (MyApplication)getApplication();

        // getStringExtra returns null for a missing extra; a null id leads loadBackdrop into its
        // no-photo branch, and a null name leaves nameText as the layout sets it.
        contactId = getIntent().getStringExtra("contact_id");
        contactName = getIntent().getStringExtra("contact_name");
        contactNumber = getIntent().getStringExtra("contact_number");

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        contactPhoto = (RoundImageView)findViewById(R.id.contactPhoto);
        nameText = (TextView)findViewById(R.id.nameText);
        headerImage = (ImageView)findViewById(R.id.headerImage);
        pager = (CustomViewPager)findViewById(R.id.pager);

        setSupportActionBar(toolbar);
        // The title stays empty while the photo header shows the name; the no-photo branch sets
        // the toolbar title to the contact name instead.
        getSupportActionBar().setTitle("");

        if(contactName != null) {
            nameText.setText(contactName);
        }
        if(contactId == null) {

        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(mSectionsPagerAdapter);
        // With a limit of 2 and only two pages, neither page fragment is torn down when the user
        // swipes between them.
        pager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Must come after tabLayout is assigned, since both the photo and no-photo paths set its
        // background color.
        loadBackdrop(contactId);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager on the same index as the tapped tab.
                pager.setCurrentItem(tab.getPosition());
                int c = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Picks between two looks depending on whether getContactPhoto finds a thumbnail for the id.
     */
    private void loadBackdrop(String id) {
        Bitmap bitmap = getContactPhoto(id, false);
        if(bitmap != null) {
            setVibrantColor(bitmap);
            contactPhoto.setImageBitmap(bitmap);
            headerImage.setImageBitmap(BlurImage(bitmap));
        }
        else {
            //set colors and toolbar title when no contact photo is set
            contactPhoto.setVisibility(View.GONE);
            headerImage.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            // nameText has just been hidden, so the toolbar title is now the only place the name
            // appears.
            toolbar.setTitle(contactName);
            tabLayout.setBackgroundColor(myApp.getThemeColor());
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myApp.getThemeColor()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // The window must draw system bar backgrounds and must not be translucent,
                // otherwise the status bar color set below has no visible effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // When the "theme_status_bar" preference is on, the status bar matches the theme
                // color; it defaults to off and then uses the app's separate status bar color.
                if(myApp.getBoolean("theme_status_bar", false)) {
                    window.setStatusBarColor(myApp.getThemeColor());
                }
                else {
                    window.setStatusBarColor(myApp.getStatusBarColor());
                }

            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setVibrantColor(Bitmap bitmap) {
        // Palette computes the swatches asynchronously and calls back on the main thread, so the
        // tab and status bar tint appear shortly after the photo is shown.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onGenerated(Palette palette) {
                // If no dark vibrant swatch exists, this returns PrimaryColor; that equality then
                // triggers the fallback to the muted swatch, which also defaults to PrimaryColor.
                int vibrantcolor = palette.getDarkVibrantColor(ContextCompat.getColor(ContactDetails.this, R.color.PrimaryColor));
                if(vibrantcolor == ContextCompat.getColor(ContactDetails.this, R.color.PrimaryColor)) {
                    vibrantcolor = palette.getMutedColor(ContextCompat.getColor(ContactDetails.this, R.color.PrimaryColor));
                }
                tabLayout.setBackgroundColor(vibrantcolor);
                // @TargetApi only silences lint, so this runtime check is what keeps the window
                // calls off devices older than Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(vibrantcolor);
                }
            }
        });
    }


    /**
     * With highres false, it asks for the contact's thumbnail, not the full-size photo; it returns
     * null when the id is null, no photo exists, or anything fails.
     */
    private Bitmap getContactPhoto(String contactId, boolean highres) {
        Bitmap bitmap = null;
        try{
            if(contactId != null) {
                // new Long throws NumberFormatException for a non-numeric id, which the catch
                // below turns into a null result.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)), highres);
                if(inputStream !=null) {
                    Bitmap photo = BitmapFactory.decodeStream(inputStream);
                    bitmap = photo;
                    inputStream.close();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Runs a RenderScript Gaussian blur over a same-sized ARGB_8888 copy and returns it, leaving
     * the input bitmap unchanged.
     */
    Bitmap BlurImage(Bitmap input)
    {
        RenderScript rsScript;
        Bitmap output;
        try
        {
            rsScript = RenderScript.create(getApplicationContext());
            Allocation alloc = Allocation.createFromBitmap(rsScript, input);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rsScript, Element.U8_4(rsScript));
            // ScriptIntrinsicBlur accepts radii only up to 25, so 21 is close to the strongest
            // blur it allows.
            blur.setRadius(21.f);
            blur.setInput(alloc);
            output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation outAlloc = Allocation.createFromBitmap(rsScript, output);
            blur.forEach(outAlloc);
            outAlloc.copyTo(output);
            rsScript.destroy();
        }
        catch(Exception ex)
        {
            // Any RenderScript failure falls back to showing the sharp photo as the header.
            return input;
        }

        return output;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed here without further action; every other item, such as Up
        // navigation, goes to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two pages of the detail screen; FragmentPagerAdapter calls getItem only when no
     * fragment exists yet for a position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ContactDetailsFragment fragment;
            switch(position) {
                case 0:
                    fragment = new ContactDetailsFragment();
                    break;
                case 1:
                    fragment = new ContactDetailsFragment();
                    break;
                default:
                    fragment = new ContactDetailsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale, so the casing follows that
            // language's rules.
            Locale l = Locale.getDefault();
            String name = null;
            switch (position) {
                case 0:
                    name =  ContactDetails.this.getString(R.string.details).toUpperCase(l);
                    break;
                case 1:
                    name = ContactDetails.this.getString(R.string.call_log).toUpperCase(l);
                    break;
                case 2:
                    name =  ContactDetails.this.getString(R.string.details).toUpperCase(l);
                    break;
            }
            // Any position not listed in the switch gets a null title.
            return name;
        }
    }



}
