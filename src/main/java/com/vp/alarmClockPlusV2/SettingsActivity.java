package com.vp.alarmClockPlusV2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Alarm settings: the alert screen, its buttons and what happens while an alarm rings.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
