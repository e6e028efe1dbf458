package com.ixlavan.callreminder;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose numeric entry values are stored as ints, for the keys the code reads with
 * getInt (a plain ListPreference stores strings, and getInt on those throws).
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.valueOf(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (getSharedPreferences().contains(getKey())) {
            return String.valueOf(getPersistedInt(0));
        }
        return defaultReturnValue;
    }
}
