/*
 * Helpers that drive two kinds of preference screens under Robolectric. The first kind is androidx
 * PreferenceFragmentCompat screens, whose dialogs live in a DialogFragment. The second kind is
 * framework PreferenceActivity screens, whose preferences sit in a ListView. Each helper that taps
 * something then idles the main looper, so posted work such as showing a dialog or running a click
 * handler has run before it returns. choose builds on open and ok, and setTime builds on titled
 * and click, so every lookup happens before its tap.
 */
package com.vp.alarmClockPlusV2;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives preference screens as a user would: taps preferences, finds a dialog's views and presses
 * its buttons.
 */
class Screens {

    /**
     * Depth-first search that returns the first view, root included, that is an instance of type.
     * Children are searched in index order, and null comes back when nothing in the tree matches,
     * so callers must check the result.
     */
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
        // findPreference gives null for an unknown key, so a wrong key fails on the next line with
        // a NullPointerException.
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        // The dialog fragment is shown through a fragment transaction that runs later, so the
        // looper is idled before the fragment is looked up by tag.
        ShadowLooper.idleMainLooper();
        // This tag is the one the androidx preference fragment gives its dialog fragment, and the
        // cast to AlertDialog below assumes that dialog type.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Presses the positive button, then idles the looper so the dialog's listener and its
     * dismissal have run before the caller checks results.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entries at these positions of a list preference's dialog (several for a multi-select list). */
    static void choose(PreferenceFragmentCompat fragment, String key, int... positions) {
        AlertDialog dialog = open(fragment, key);
        ListView list = dialog.getListView();
        for (int position : positions) {
            // A null view with the position doubling as the id is enough to fire the list's
            // item-click listener.
            list.performItemClick(null, position, position);
        }
        // A single-choice list closes its dialog on the first click, so OK is pressed only when
        // the dialog is still showing, as it is for a multi-select list.
        if (dialog.isShowing()) {
            ok(dialog);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps a preference in a PreferenceActivity's list. */
    static void click(PreferenceActivity activity, android.preference.Preference preference) {
        // Idling first lets the activity finish binding its list before the adapter is read.
        ShadowLooper.idleMainLooper();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching is by identity, not equals, so the argument must be the very object the
            // adapter holds, such as one returned by findPreference or titled.
            if (adapter.getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A preference that isn't listed fails the test here instead of being silently skipped.
        throw new AssertionError("not listed: " + preference.getKey());
    }

    /** The listed preference with this title, categories left out. */
    static android.preference.Preference titled(PreferenceActivity activity, String title) {
        ShadowLooper.idleMainLooper();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Categories are skipped so a category header with the same title can't be returned.
            // getTitle is a CharSequence, and String.valueOf turns it into a String, giving "null"
            // for a missing title.
            if (item instanceof android.preference.Preference && !(item instanceof PreferenceCategory)
                    && title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                return (android.preference.Preference) item;
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    /** Taps the time preference with this title and sets hour:minute in the picker it opens. */
    static void setTime(PreferenceActivity activity, String title, int hour, int minute) {
        click(activity, titled(activity, title));
        // The latest dialog is whatever was shown last, so this relies on the tap having opened a
        // TimePickerDialog; any other dialog makes the cast throw ClassCastException.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is in 24-hour form, 0 to 23.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
