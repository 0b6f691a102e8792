/*
 * Holds the alarm's repeat days as a DaysOfWeek and shows them as the summary.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

/**
 * The repeat days, Monday to Sunday ("Mon" to "Sun"), shown as the summary.
 */
public class RepeatPreference extends MultiSelectListPreference {

    private Alarm.DaysOfWeek mDaysOfWeek = new Alarm.DaysOfWeek(0);

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDaysOfWeek(Alarm.DaysOfWeek dow) {
        // Copies through the coded value, so later changes to the caller's object don't alter the
        // days held here.
        mDaysOfWeek = new Alarm.DaysOfWeek(dow.getCoded());
        setSummary(dow.toString(getContext(), true));
    }

    public Alarm.DaysOfWeek getDaysOfWeek() {
        return mDaysOfWeek;
    }
}
