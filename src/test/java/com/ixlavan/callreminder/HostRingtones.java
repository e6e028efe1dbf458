package com.ixlavan.callreminder;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's ringtones, which Robolectric doesn't have (getRingtone answers null
 * there, where a device gives a Ringtone for any sound address). A ringtone here is titled by the
 * last segment of its address. Registered for every run in robolectric.properties.
 */
public class HostRingtones {

    @Implements(RingtoneManager.class)
    public static class ShadowRingtoneManager {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
            Ringtone ringtone = Shadow.newInstanceOf(Ringtone.class);
            ((ShadowRingtone) Shadow.extract(ringtone)).uri = ringtoneUri;
            return ringtone;
        }
    }

    @Implements(Ringtone.class)
    public static class ShadowRingtone {
        Uri uri;

        @Implementation
        protected String getTitle(Context context) {
            return uri.getLastPathSegment();
        }
    }
}
