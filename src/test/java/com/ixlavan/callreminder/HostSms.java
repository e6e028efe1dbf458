package com.ixlavan.callreminder;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS service, which Robolectric doesn't have: divideMessage throws
 * "Sms is not supported" there, where a phone splits the text into the parts one SMS carries
 * (160 characters, or 153 each when a text needs several). Robolectric's ShadowSmsManager still
 * records what is sent. Registered for every run in robolectric.properties, since
 * SmsManager.getDefault() is one instance for the whole run and keeps the shadow it was made with.
 */
@Implements(SmsManager.class)
public class HostSms extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }
}
