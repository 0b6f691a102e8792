package com.vp.alarmClockPlusV2;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.shadows.ShadowLooper;

/**
 * Drives androidx preference screens as a user would: opens a preference's dialog, finds its
 * views and presses its buttons.
 */
class Screens {

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the preference and returns the dialog it opens. */
    static AlertDialog open(PreferenceFragmentCompat fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entries at these positions of a list preference's dialog (several for a multi-select list). */
    static void choose(PreferenceFragmentCompat fragment, String key, int... positions) {
        AlertDialog dialog = open(fragment, key);
        ListView list = dialog.getListView();
        for (int position : positions) {
            list.performItemClick(null, position, position);
        }
        if (dialog.isShowing()) {
            ok(dialog);
        }
        ShadowLooper.idleMainLooper();
    }
}
