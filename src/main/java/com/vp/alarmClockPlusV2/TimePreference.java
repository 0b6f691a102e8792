package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The alarm time, in minutes since midnight, chosen in a TimePreferenceDialogFragmentCompat.
 */
public class TimePreference extends DialogPreference {

    /**
     * Minutes since midnight. The dialog stores hour * 60 + minute, so 7:30 is kept as 450.
     */
    private int mTime;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int minutes) {
        mTime = minutes;
    }

    public int getTime() {
        return mTime;
    }
}
