package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The volume of new alarms, kept under DEF_alarmVolumeInt.
 */
public class DefaultAlarmVolumePreference extends AlarmVolumePreference {

    public DefaultAlarmVolumePreference(Context context, AttributeSet attrs) {
        // New alarms read their volume from this key.
        super(context, attrs, "DEF_alarmVolumeInt");
    }
}
