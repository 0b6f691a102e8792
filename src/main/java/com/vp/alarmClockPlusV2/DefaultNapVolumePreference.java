package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The volume of naps, kept under NAP_alarmVolumeInt.
 */
public class DefaultNapVolumePreference extends AlarmVolumePreference {

    public DefaultNapVolumePreference(Context context, AttributeSet attrs) {
        // Naps read their volume from this key.
        super(context, attrs, "NAP_alarmVolumeInt");
    }
}
