/*
 * Wraps an AndroidX seek bar preference with a 0 to 7 range and the value shown. Built from XML,
 * it persists as the base class does; a subclass that passes volumeKey redirects reads and writes
 * of the int to that key whenever persistence is on.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * An alarm volume from 0 to 7 on a seek bar. The defaults screens keep theirs as an int under
 * their own key.
 */
public class AlarmVolumePreference extends SeekBarPreference {

    private final String mVolumeKey;

    public AlarmVolumePreference(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    protected AlarmVolumePreference(Context context, AttributeSet attrs, String volumeKey) {
        super(context, attrs);
        mVolumeKey = volumeKey;
        setMax(7);
        setShowSeekBarValue(true);
    }

    public void setVolume(int volume) {
        setValue(volume);
    }

    public int getVolume() {
        return getValue();
    }

    @Override
    protected boolean persistInt(int value) {
        // With no extra key, or with persistence off, the base class handles the value, including
        // its own no-persist case.
        if (mVolumeKey == null || !shouldPersist()) {
            return super.persistInt(value);
        }
        // commit writes synchronously and returns whether the write succeeded.
        return getSharedPreferences().edit().putInt(mVolumeKey, value).commit();
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        if (mVolumeKey == null || !shouldPersist()) {
            return super.getPersistedInt(defaultReturnValue);
        }
        return getSharedPreferences().getInt(mVolumeKey, defaultReturnValue);
    }
}
