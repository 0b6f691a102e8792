package com.vp.alarmClockPlusV2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Display settings: the pickers of the two clock fonts.
 */
public class DisplaySettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font pickers and their keys come from this XML.
        addPreferencesFromResource(R.xml.display_settings);
    }
}
