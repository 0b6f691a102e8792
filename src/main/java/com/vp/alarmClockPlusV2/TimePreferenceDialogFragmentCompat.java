/*
 * Builds a TimePicker for a TimePreference. The picker follows the device's 12/24-hour setting and
 * starts at the preference's stored minutes split into hour and minute. On OK, the hour and minute
 * are joined back into minutes since midnight and go to the preference's change listener.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * The TimePicker dialog of a TimePreference. OK hands the chosen minutes since midnight to the
 * preference's change listener, then keeps them.
 */
public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TimePicker mTimePicker;

    /**
     * The key goes under ARG_KEY, which the base class reads to find the preference that
     * getPreference returns.
     */
    public static TimePreferenceDialogFragmentCompat newInstance(String key) {
        TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        return mTimePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int time = ((TimePreference) getPreference()).getTime();
        // The stored minutes since midnight are split by 60, so 450 gives hour 7 and minute 30.
        mTimePicker.setCurrentHour(time / 60);
        mTimePicker.setCurrentMinute(time % 60);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Cancel leaves the preference unchanged; OK at 7:30 gives 7 * 60 + 30 = 450.
            int minutes = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();
            TimePreference preference = (TimePreference) getPreference();
            // A listener that returns false rejects the value, and the old time stays.
            if (preference.callChangeListener(minutes)) {
                preference.setTime(minutes);
            }
        }
    }
}
