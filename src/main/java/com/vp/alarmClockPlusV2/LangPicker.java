package com.vp.alarmClockPlusV2;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks the app's language, stored as acp_language: "system" follows the device, otherwise one of
 * the languages the app has strings for.
 */
public class LangPicker extends ListActivity {

    /**
     * NAMES and CODES match by index: the list position picked chooses the code. Both arrays must
     * keep the same length and order.
     */
    private static final String[] NAMES = {"System", "English"};
    private static final String[] CODES = {"system", "en"};

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, NAMES));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // commit() writes before finish(), so the next screen reads the new language.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("acp_language", CODES[position]).commit();
        finish();
    }
}
