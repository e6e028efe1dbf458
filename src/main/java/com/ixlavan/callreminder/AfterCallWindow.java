package com.ixlavan.callreminder;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavan.callreminder.drawable.RoundImageView;

import java.util.ArrayList;

/**
 * Dimmed window shown after a call for the "phone_number" extra (from IncomingCallReceiver when
 * the call ends, or from the quick-reminder notification). It shows the caller and offers a call
 * reminder, an SMS reminder or a call note for that number. With "hasIndex" the number is entry
 * "callLogIndex" of the newest 35 call log entries (QuickActionClickReceiver), and previous/next
 * step through them the same way (previous is older, a higher index). With "start_timer" the
 * window closes itself after the "Dismiss" time, unless the user touches it first.
 */
public class AfterCallWindow extends AppCompatActivity {

    private final int CONTACT_DETAILS = 105;

    MyApplication myApp;

    RoundImageView contactPhoto;
    TextView nameText, numberText, dateText, callReminder, smsReminder, callNote, previous, next, close;
    LinearLayout contactContainer;

    String phoneNumber, contactId, contactName;

    boolean hasIndex;
    int callLogIndex;

    ArrayList<String> logNumbers = new ArrayList<String>();
    ArrayList<Long> callLogTimes = new ArrayList<Long>();

    Handler dismissHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_call_window);

        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        myApp = (MyApplication) getApplication();

        phoneNumber = getIntent().getStringExtra("phone_number");
        hasIndex = getIntent().getBooleanExtra("hasIndex", false);
        callLogIndex = getIntent().getIntExtra("callLogIndex", 0);

        contactPhoto = (RoundImageView) findViewById(R.id.contactPhoto);
        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        dateText = (TextView) findViewById(R.id.date);
        callReminder = (TextView) findViewById(R.id.callReminder);
        smsReminder = (TextView) findViewById(R.id.smsReminder);
        callNote = (TextView) findViewById(R.id.callNote);
        previous = (TextView) findViewById(R.id.previous);
        next = (TextView) findViewById(R.id.next);
        close = (TextView) findViewById(R.id.closeWindow);
        contactContainer = (LinearLayout) findViewById(R.id.contactContainer);

        contactContainer.setBackgroundColor(myApp.getThemeColor());

        if (hasIndex) {
            getCallDetails();
            if (logNumbers.isEmpty()) {
                hasIndex = false;
            }
        }
        if (!hasIndex) {
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallLogEntry(callLogIndex + 1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallLogEntry(callLogIndex - 1);
            }
        });

        // Opens the caller's reminders; ContactDetails returns the new contact_id when a contact
        // was added from there.
        contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(AfterCallWindow.this, ContactDetails.class);
                details.putExtra("contact_id", contactId);
                details.putExtra("contact_name", contactName);
                details.putExtra("contact_number", phoneNumber);
                startActivityForResult(details, CONTACT_DETAILS);
            }
        });

        callReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setReminder = new Intent(AfterCallWindow.this, CreateCallReminder.class);
                setReminder.putExtra("contact_id", contactId);
                setReminder.putExtra("contact_name", contactName);
                setReminder.putExtra("contact_number", phoneNumber);
                startActivity(setReminder);
                finish();
            }
        });
        smsReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsReminder = new Intent(AfterCallWindow.this, CreateSmsReminder.class);
                smsReminder.putExtra("contact_name", contactName);
                smsReminder.putExtra("contact_number", phoneNumber);
                startActivity(smsReminder);
                finish();
            }
        });
        callNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent note = new Intent(AfterCallWindow.this, CreateCallNote.class);
                note.putExtra("contact_id", contactId);
                note.putExtra("contact_name", contactName);
                note.putExtra("contact_number", phoneNumber);
                startActivity(note);
                finish();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (hasIndex) {
            showCallLogEntry(callLogIndex);
        } else {
            showCaller();
        }

        // "Dismiss" is the after-call dismiss time in ms (default 60000); 0 or less keeps the
        // window open.
        if (getIntent().getBooleanExtra("start_timer", false)) {
            int dismissTime = Integer.valueOf(myApp.getString("Dismiss", "60000"));
            if (dismissTime > 0) {
                dismissHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, dismissTime);
            }
        }
    }

    /**
     * Any touch or key press stops the auto-close timer.
     */
    @Override
    public void onUserInteraction() {
        dismissHandler.removeCallbacksAndMessages(null);
        super.onUserInteraction();
    }

    @Override
    protected void onDestroy() {
        dismissHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONTACT_DETAILS && resultCode == RESULT_OK && data != null) {
            String newContactId = data.getStringExtra("contact_id");
            if (newContactId != null) {
                contactId = newContactId;
                String name = Utils.getContactName(this, Utils.getLookUpUri(Long.valueOf(contactId)).toString());
                if (name != null) {
                    contactName = name;
                }
                showContact();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the number up in the contacts, as the quick-reminder notification does; without a
     * contact the number is shown as the name.
     */
    private void showCaller() {
        contactId = Utils.getContactId(this, phoneNumber);
        contactName = null;
        if (contactId != null) {
            Uri contactUri = Utils.getLookUpUri(this, phoneNumber);
            if (contactUri != null) {
                contactName = Utils.getContactName(this, String.valueOf(contactUri));
            }
        }
        if (contactName == null) {
            contactName = phoneNumber;
        }
        showContact();
    }

    private void showContact() {
        nameText.setText(contactName);
        numberText.setText(phoneNumber);
        Bitmap photo = Utils.getContactPhoto(this, contactId);
        if (photo != null) {
            contactPhoto.setImageBitmap(photo);
        } else {
            contactPhoto.setImageResource(R.drawable.placeholder_no_contact_photo);
        }
    }

    /**
     * Shows call log entry i, held at either end as in QuickActionClickReceiver. Previous is
     * offered while an older entry exists, next while a newer one does.
     */
    private void showCallLogEntry(int i) {
        if (i > logNumbers.size() - 1) {
            i = logNumbers.size() - 1;
        }
        if (i < 0) {
            i = 0;
        }
        callLogIndex = i;
        phoneNumber = logNumbers.get(i);
        showCaller();

        dateText.setText(DateUtils.getRelativeDateTimeString(this,
                callLogTimes.get(i),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS, 0).toString());
        dateText.setVisibility(View.VISIBLE);

        previous.setEnabled(i < logNumbers.size() - 1);
        next.setEnabled(i > 0);
    }

    /**
     * The newest 35 calls, the same list QuickActionClickReceiver indexes.
     */
    private void getCallDetails() {
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, CallLog.Calls.DATE + " DESC LIMIT 35");
        if (cursor != null) {
            int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int date = cursor.getColumnIndex(CallLog.Calls.DATE);
            while (cursor.moveToNext()) {
                logNumbers.add(cursor.getString(number));
                callLogTimes.add(cursor.getLong(date));
            }
            cursor.close();
        }
    }
}
