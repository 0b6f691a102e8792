/*
 * Edits one stored alarm through a settings screen. The activity reads the alarm id from the
 * launching intent, loads that record and hands it to a preference fragment, which copies each
 * field into a preference widget. The fragment keeps the edited time, sound Uri and app list in
 * its own fields. It updates summaries and enabled states as the user edits, and it launches
 * pickers whose results return through onActivityResult. The save button, save copy, back
 * navigation and the test item all read the widgets back and pass them to Alarms.setAlarm. The
 * fragment and the package manager sit in static fields that onResume fills before committing the
 * fragment, so onCreatePreferences finds both already set.
 */
package com.vp.alarmClockPlusV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Manages each alarm
 */

public class SetAlarm extends AppCompatActivity {

    /**
     * Id taken from the intent extra "alarm_id", which defaults to -1; deleteAlarm removes the
     * record with this id.
     */
    private int mId;
    /**
     * Added in onCreateOptionsMenu; onOptionsItemSelected recognises the selected item by
     * comparing references with this field.
     */
    private MenuItem mTestAlarmItem;
    /**
     * Shared by the activity, its button handlers and onBackPressed. onCreate clears it so that
     * the next onResume builds a fresh fragment for this instance.
     */
    public static MySettingsFragment mysettings;
    /**
     * Filled in onResume before the fragment is committed, and read by the fragment's loadApps
     * whenever an app-based sound mode is shown or picked.
     */
    private static PackageManager pm;

    /**
     * Preference fragment that mirrors one Alarm. onCreatePreferences copies the record into the
     * widgets, onPreferenceChange keeps summaries and enabled states in step with edits, and the
     * save methods read the widgets back into Alarms.setAlarm.
     */
    public static class MySettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        private CheckBoxPreference mEnabledPref;
        private EditTextPreference mLabel;
        private TimePreference mTimePref;
        private RepeatPreference mRepeatPref;
        private Preference mAlarmPref;
        private Preference mMusicAlarmPref;
        private ListPreference mAppAlarmPref;
        private CheckBoxPreference mVibratePref;
        private ListPreference mUseMusicPref;
        private CheckBoxPreference mUseMathPref;
        private CheckBoxPreference mUseMathSnoozePref;
        private CheckBoxPreference mAllowSnoozePref;
        private ListPreference mMathDifficultyPref;
        private ListPreference mNumberCorrect;
        private ListPreference mNumberCorrectSnooze;
        private CheckBoxPreference mNewProblems;
        private ListPreference mFadeTimePref;
        private ListPreference mSnoozeLengthPref;
        private ListPreference mNumSnoozesPref;
        private CheckBoxPreference mAutoDismiss;
        private CheckBoxPreference mAutoSnooze;
        private CheckBoxPreference mOverrideRing;
        private CheckBoxPreference mIndVolume;
        private AlarmVolumePreference mVolume;
        private CheckBoxPreference mSkipAlarm;
        private ListPreference mFlashLight;
        private Preference mTestAlarmPref;

        /**
         * Edited time, kept apart from alarm.hour and alarm.minutes so that the time dialog can
         * change it. The save methods write these values, not the record's.
         */
        private int mHour;
        private int mMinutes;
        /**
         * Chosen ringtone or music Uri. The save methods turn it into the alert string, using
         * "silent" when it is null.
         */
        private Uri mAlertUri;
        /**
         * appName and pkgName are parallel arrays filled by loadApps. Index i of each describes
         * the same app, and they become the app list's entries and entry values.
         */
        private CharSequence[] appName;
        private CharSequence[] pkgName;
        /**
         * Progress dialog shown while loadApps runs; the worker thread dismisses it when it ends.
         */
        private ProgressDialog dialog = null;
        /**
         * Record being edited. setAlarm must supply it before the fragment is created, because
         * onCreatePreferences reads its fields without a null check.
         */
        private Alarm alarm;

        public Alarm getAlarm() {
            return alarm;
        }

        public void setAlarm(Alarm alarm) {
            this.alarm = alarm;
        }

        /**
         * Inflates the preference XML and caches every preference by key. It then fills them from
         * alarm, sets list summaries by hand, applies which options are enabled and registers the
         * change and click listeners. updateTime runs last, once the time fields and the repeat
         * days are loaded.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.alarm_prefs, rootKey);

            // Get each preference object
            mLabel = findPreference("label");
            // The label has its own listener. It copies the typed text into the summary and
            // returns true so that the text is stored.
            mLabel.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.setSummary((String)newValue);
                        return true;
                    }
                }
            );

            mEnabledPref = findPreference("enabled");
            mTimePref = findPreference("time");
            mAlarmPref = findPreference("alarm");
            mMusicAlarmPref = findPreference("music_alarm");
            mAppAlarmPref = findPreference("app_alarm");
            mVibratePref = findPreference("vibrate");
            mUseMusicPref = findPreference("useMusic");
            mUseMathPref = findPreference("useMath");
            mUseMathSnoozePref = findPreference("useMathSnooze");
            mAllowSnoozePref = findPreference("allowSnooze");
            mMathDifficultyPref = findPreference("mathDifficulty");
            mNumberCorrect = findPreference("numberCorrect");
            mNumberCorrectSnooze = findPreference("numberCorrectSnooze");
            mNewProblems = findPreference("newProblems");
            mRepeatPref = findPreference("setRepeat");
            mFadeTimePref = findPreference("fadeTime");
            mSnoozeLengthPref = findPreference("snoozeLength");
            mNumSnoozesPref = findPreference("numSnoozes");
            mAutoDismiss = findPreference("autoDismiss");
            mAutoSnooze = findPreference("autoSnooze");
            mOverrideRing = findPreference("overrideRing");
            mIndVolume = findPreference("indVolume");
            mVolume = findPreference("volume");
            mSkipAlarm = findPreference("skipAlarm");
            mFlashLight = findPreference("flashLight");
            mTestAlarmPref = findPreference("test_alarm_pref");


            Log.e("Trying to get alarm status!");
            mEnabledPref.setChecked(alarm.enabled);
            Log.e("Alarm is " + alarm.enabled);
  
            // Set the summaries

            mLabel.setText(alarm.label);
            mLabel.setSummary(alarm.label);

            // Copied into fields rather than read from the record later, because the time dialog
            // changes them through onPreferenceChange.
            mHour = alarm.hour;
            mMinutes = alarm.minutes;


            mRepeatPref.setDaysOfWeek(alarm.daysOfWeek);
            mVibratePref.setChecked(alarm.vibrate);
            // The record stores the sound mode as a number, but list values are strings, hence the
            // "" concatenation; useMusic 3 becomes "3".
            mUseMusicPref.setDefaultValue(alarm.useMusic+"");
            mUseMusicPref.setValue(alarm.useMusic + "");

            mUseMathPref.setChecked(alarm.useMath);
            mUseMathSnoozePref.setChecked(alarm.useMathSnooze);
            mAllowSnoozePref.setChecked(alarm.allowSnooze);
            mMathDifficultyPref.setDefaultValue("easy");
            mMathDifficultyPref.setValue(alarm.mathDifficulty);
            mNumberCorrect.setDefaultValue("1");
            mNumberCorrect.setValue(alarm.numberCorrect);
            mNumberCorrectSnooze.setDefaultValue("1");
            mNumberCorrectSnooze.setValue(alarm.numberCorrectSnooze);
            mNewProblems.setChecked(alarm.newProblems);
            mFadeTimePref.setValue(alarm.fadeTime + "");
            mSnoozeLengthPref.setValue(alarm.snoozeLength + "");
            mNumSnoozesPref.setValue( alarm.numSnoozes + "");
            mAutoDismiss.setChecked(alarm.autoDismiss);
            mAutoSnooze.setChecked(alarm.autoSnooze);
            mOverrideRing.setChecked(alarm.overrideRing);
            mIndVolume.setChecked(alarm.indVolume);
            mSkipAlarm.setChecked(alarm.skipAlarm);
            mFlashLight.setValue(alarm.flashLight);

            // Only a click that leaves the box checked asks for confirmation, and unchecking
            // passes without a dialog. Returning true marks the click as handled either way.
            mSkipAlarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(((CheckBoxPreference)preference).isChecked()) {
                        confirmSkip();
                    }
                    return true;
                }
            });

            // One try covers the volume, the repeat days and the ringtone title, so a failure in
            // any step skips the steps after it. RingtoneManager.getRingtone can return null for a
            // Uri it cannot open; that ends up in the catch and leaves the summary unset.
            try {
                mVolume.setVolume(alarm.volume);

                loadRepeatDays(alarm.daysOfWeek);
                mAlertUri = alarm.alert;
                mAlarmPref.setSummary(
                        RingtoneManager.getRingtone(
                                getContext(), mAlertUri).getTitle(getContext()));

            } catch (Exception e) {
                // Nothing to do
            }

            // Summaries are set by hand because the values were assigned in code. Each block finds
            // the stored value's index among the entry values and shows the entry label at that
            // index. A value missing from the list gives index -1, the array access throws, and
            // the catch skips every summary after that one.
            try {


                if(mMathDifficultyPref.getValue() != null) {
                    int index = mMathDifficultyPref.findIndexOfValue(mMathDifficultyPref.getValue());
                    mMathDifficultyPref.setSummary(mMathDifficultyPref.getEntries()[index]);
                }

                if(mNumberCorrect.getValue() != null) {
                    int index = mNumberCorrect.findIndexOfValue(mNumberCorrect.getValue());
                    mNumberCorrect.setSummary(mNumberCorrect.getEntries()[index]);
                }
                if(mNumberCorrectSnooze.getValue() != null) {
                    int index =
                            mNumberCorrectSnooze.findIndexOfValue(mNumberCorrectSnooze.getValue());
                    mNumberCorrectSnooze.setSummary(mNumberCorrectSnooze.getEntries()[index]);
                }

                if(mUseMusicPref.getValue() != null) {
                    int index = mUseMusicPref.findIndexOfValue(mUseMusicPref.getValue());
                    mUseMusicPref.setSummary(mUseMusicPref.getEntries()[index]);
                }

                if(mFadeTimePref.getValue() != null) {
                    int index = mFadeTimePref.findIndexOfValue(mFadeTimePref.getValue());
                    mFadeTimePref.setSummary(mFadeTimePref.getEntries()[index]);
                }
                if(mSnoozeLengthPref.getValue() != null) {
                    int index = mSnoozeLengthPref.findIndexOfValue(mSnoozeLengthPref.getValue());
                    mSnoozeLengthPref.setSummary(mSnoozeLengthPref.getEntries()[index]);

                }
                if(mNumSnoozesPref.getValue() != null) {
                    int index = mNumSnoozesPref.findIndexOfValue((mNumSnoozesPref.getValue()));
                    mNumSnoozesPref.setSummary(mNumSnoozesPref.getEntries()[index]);
                }

                if(mFlashLight.getValue() != null) {
                    int index = mFlashLight.findIndexOfValue(mFlashLight.getValue());
                    mFlashLight.setSummary(mFlashLight.getEntries()[index]);
                }
            } catch (Exception ex) {

            }

            // The sound mode decides which source picker is active. "1" and "3" use the music
            // browser, "4" and "5" the installed-app list, and any other value the ringtone
            // picker. onPreferenceChange applies the same split when the mode changes.
            if(mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
                mAlarmPref.setEnabled(false);
                mMusicAlarmPref.setEnabled(true);
                mAppAlarmPref.setEnabled(false);
                try {
                    Uri alert = mAlertUri;
                    // Resolves the saved Uri to a track name for the summary; if that fails, the
                    // summary stays as it was.
                    String musicTitle = MusicUtils.getMusicName(getContext(), alert);
                    mMusicAlarmPref.setSummary(musicTitle);
                } catch (Exception ex) {
                }
            } else if(mUseMusicPref.getValue().equals("4") || mUseMusicPref.getValue().equals("5")) {
                mAlarmPref.setEnabled(false);
                mMusicAlarmPref.setEnabled(false);
                mAppAlarmPref.setEnabled(true);
                // loadApps fills the list on a worker thread and returns at once, so the entries
                // arrive some time after this line. The stored package name is selected
                // immediately.
                loadApps(pm);
                mAppAlarmPref.setValue(alarm.useApp);
            } else {
                mAlarmPref.setEnabled(true);
                mMusicAlarmPref.setEnabled(false);
                mAppAlarmPref.setEnabled(false);
            }

            // Fade time is enabled only for modes "2", "3" and "5"; onPreferenceChange repeats the
            // same rule.
            if(mUseMusicPref.getValue().equals("2") ||
                    mUseMusicPref.getValue().equals("3") ||
                    mUseMusicPref.getValue().equals("5")) {
                mFadeTimePref.setEnabled(true);
            } else {
                mFadeTimePref.setEnabled(false);
            }

            // Applies the checkbox dependencies once, so the first screen matches the stored
            // flags.
            enableDisableOptions();

            // All the list, time and repeat preferences share this fragment's onPreferenceChange,
            // which tells them apart by reference.
            mUseMusicPref.setOnPreferenceChangeListener(this);
            mMathDifficultyPref.setOnPreferenceChangeListener(this);
            mNumberCorrect.setOnPreferenceChangeListener(this);
            mNumberCorrectSnooze.setOnPreferenceChangeListener(this);
            mFadeTimePref.setOnPreferenceChangeListener(this);
            mSnoozeLengthPref.setOnPreferenceChangeListener(this);
            mNumSnoozesPref.setOnPreferenceChangeListener(this);
            mFlashLight.setOnPreferenceChangeListener(this);
            mAppAlarmPref.setOnPreferenceChangeListener(this);
            mTimePref.setOnPreferenceChangeListener(this);
            mRepeatPref.setOnPreferenceChangeListener(this);

            // Each of these four checkboxes re-runs enableDisableOptions when clicked. A checkbox
            // has already toggled when its click listener runs, so the new state is the one
            // applied.
            mUseMathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    enableDisableOptions();
                    return true;
                }
            });

            mAllowSnoozePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    enableDisableOptions();
                    return true;
                }
            });

            mUseMathSnoozePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    enableDisableOptions();
                    return true;
                }
            });
            mIndVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    enableDisableOptions();
                    return true;
                }
            });

            // Opens the music browser with request 3333, but only in modes "1" and "3". Every
            // click switches the summary to the test-alarm warning string. onActivityResult
            // replaces it with the track name when a track comes back.
            mMusicAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if(mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
                        Intent choosMusic = new Intent(getContext(), MusicBrowserActivity.class);
                        startActivityForResult(choosMusic, 3333);
                    }
                    preference.setSummary(R.string.test_alarm_warning);
                    return true;
                }
            });

            // Any exception while building the test alarm is swallowed, so a failed test shows
            // nothing.
            mTestAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        setTestAlarm();
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        
            // Formats the time using the repeat days loaded above and stores mHour * 60 + mMinutes
            // in the time preference.
            updateTime();

        }

        /**
         * Routes a TimePreference to TimePreferenceDialogFragmentCompat, created from the
         * preference key. This fragment is set as the target so that the chosen value comes back
         * here. Every other preference type falls through to the library's own dialog handling.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            DialogFragment dialogFragment = null;
            if (preference instanceof TimePreference) {
                dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());

            }
            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(this.getFragmentManager(),
                        "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Intercepts the "alarm" preference and opens the system ringtone picker. The picker lists
         * all ringtone types, offers default and silent entries, uses the system alarm sound as
         * the default and preselects mAlertUri. Returning true marks the click as handled, and the
         * pick arrives as request 100.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if(preference.getKey().equals("alarm")) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALL);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Settings.System.DEFAULT_ALARM_ALERT_URI);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                mAlertUri);
                startActivityForResult(intent, 100);
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Every branch returns true, so each new value is stored. List preferences take their
         * summary from the entry that matches the new value, so the label follows the choice at
         * once.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if(preference == mUseMusicPref) {
                // Same source split as in onCreatePreferences. Choosing an app mode also shows the
                // warning dialog and starts a fresh load of the app list.
                if (newValue.equals("1") || newValue.equals("3")) {
                    mAlarmPref.setEnabled(false);
                    mMusicAlarmPref.setEnabled(true);
                    mAppAlarmPref.setEnabled(false);
                } else if (newValue.equals("4") || newValue.equals("5")) {
                    showWarningDialog();
                    mAlarmPref.setEnabled(false);
                    mMusicAlarmPref.setEnabled(false);
                    mAppAlarmPref.setEnabled(true);
                    loadApps(pm);
                } else {
                    mAlarmPref.setEnabled(true);
                    mMusicAlarmPref.setEnabled(false);
                    mAppAlarmPref.setEnabled(false);
                }

                if (newValue.equals("2") || newValue.equals("3") || newValue.equals("5")) {
                    mFadeTimePref.setEnabled(true);
                } else {
                    mFadeTimePref.setEnabled(false);
                }

                // If "3" sits at index 2 of the entry values, the summary becomes the entry label
                // at index 2.
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String)newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);

            } else if (preference == mMathDifficultyPref) {
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String)newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);
            } else if (preference == mNumberCorrect) {
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String)newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);

            } else if (preference == mNumberCorrectSnooze) {
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String)newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);
            } else if (preference == mAppAlarmPref) {
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String) newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);

            } else if (preference == mFadeTimePref || preference == mSnoozeLengthPref ||
                    preference == mNumSnoozesPref || preference == mFlashLight) {
                ListPreference lPreference = (ListPreference) preference;
                int index = lPreference.findIndexOfValue((String) newValue);
                lPreference.setSummary(lPreference.getEntries()[index]);

            } else if (preference == mTimePref) {
                // The time dialog reports minutes since midnight: 450 gives mHour 7 and mMinutes
                // 30. Setting a time also checks the enabled box.
                Integer pref = (Integer) newValue;

                if (pref != null) {
                    mHour = pref / 60;
                    mMinutes = pref % 60;
                    setTime();
                    mEnabledPref.setChecked(true);
                }
            } else if (preference == mRepeatPref) {
                // The repeat preference returns a set of day names, which convertRepeatDays turns
                // into a DaysOfWeek.
                HashSet h = (HashSet) newValue;
                convertRepeatDays(h);
            }
            return true;
        }

        /**
         * Starts from a DaysOfWeek built from 0 and maps "Mon" through "Sun" to indexes 0 through
         * 6. Any other name is ignored. {"Mon", "Fri"} sets indexes 0 and 4.
         */
        private void convertRepeatDays(HashSet selected) {
            Alarm.DaysOfWeek newDays = new Alarm.DaysOfWeek(0);
            if(selected.contains("Mon")){
                newDays.set(0, true);
            }
            if(selected.contains("Tue")){
                newDays.set(1, true);
            }
            if(selected.contains("Wed")){
                newDays.set(2, true);
            }
            if(selected.contains("Thu")){
                newDays.set(3, true);
            }
            if(selected.contains("Fri")){
                newDays.set(4, true);
            }
            if(selected.contains("Sat")){
                newDays.set(5, true);
            }
            if(selected.contains("Sun")){
                newDays.set(6, true);
            }
            mRepeatPref.setDaysOfWeek(newDays);
        }


        /**
         * Inverse of convertRepeatDays: true at indexes 0 through 6 of the boolean array becomes
         * "Mon" through "Sun" in the set the preference displays. The array needs at least seven
         * entries.
         */
        private void loadRepeatDays(Alarm.DaysOfWeek newDays) {
            Set<String> selectedDays = new HashSet<>();
            // produces [false, true,....]
            boolean[] days = newDays.getBooleanArray();
            if(days[0]) {
                selectedDays.add("Mon");
            }
            if(days[1]) {
                selectedDays.add("Tue");
            }
            if(days[2]) {
                selectedDays.add("Wed");
            }
            if(days[3]) {
                selectedDays.add("Thu");
            }
            if(days[4]) {
                selectedDays.add("Fri");
            }
            if(days[5]) {
                selectedDays.add("Sat");
            }
            if(days[6]) {
                selectedDays.add("Sun");
            }
            // Changes only the displayed selection; the DaysOfWeek object itself was already
            // handed to the preference in onCreatePreferences.
            mRepeatPref.setValues(selectedDays);
        }

        /**
         * Sets which options are enabled from the math, snooze and volume checkboxes. The math
         * options need useMath. The math-on-snooze option also needs allowSnooze, and its count
         * needs both snooze boxes checked.
         */
        public void enableDisableOptions() {
            if(mUseMathPref.isChecked()) {
                mMathDifficultyPref.setEnabled(true);
                mNumberCorrect.setEnabled(true);
                mNewProblems.setEnabled(true);
                if(mAllowSnoozePref.isChecked()) {
                    mUseMathSnoozePref.setEnabled(true);
                    mAutoSnooze.setEnabled(true);
                } else {
                    mUseMathSnoozePref.setEnabled(false);
                    mAutoSnooze.setEnabled(false);
                }

                if(mUseMathSnoozePref.isChecked() && mAllowSnoozePref.isChecked()) {
                    mNumberCorrectSnooze.setEnabled(true);
                } else {
                    mNumberCorrectSnooze.setEnabled(false);
                }
            } else {
                mUseMathSnoozePref.setEnabled(false);
                mMathDifficultyPref.setEnabled(false);
                mNumberCorrect.setEnabled(false);
                mNumberCorrectSnooze.setEnabled(false);
                mNewProblems.setEnabled(false);
            }

            // Runs after the math block, so mAutoSnooze ends up following mAllowSnoozePref alone,
            // whatever the math branch set.
            if(mAllowSnoozePref.isChecked()) {
                mSnoozeLengthPref.setEnabled(true);
                mNumSnoozesPref.setEnabled(true);
                mAutoSnooze.setEnabled(true);
            } else {
                mSnoozeLengthPref.setEnabled(false);
                mNumSnoozesPref.setEnabled(false);
                mAutoSnooze.setEnabled(false);
            }

            // The volume slider is editable only while the individual-volume box is checked.
            if(mIndVolume.isChecked()) {
                mVolume.setEnabled(true);
            } else {
                mVolume.setEnabled(false);
            }
        }



        /**
         * Sets both the summary and the stored value. 7:30 is stored as 7 * 60 + 30 = 450, the
         * same unit that onPreferenceChange divides back.
         */
        private void updateTime() {
            mTimePref.setSummary(
                    Alarms.formatTime(getContext(), mHour, mMinutes,
                            mRepeatPref.getDaysOfWeek()));
            int value = (mHour * 60 + mMinutes);
            mTimePref.setTime(value);
        }

        /**
         * Refreshes only the summary, because the time preference already holds the new value from
         * its dialog.
         */
        private void setTime() {
            mTimePref.setSummary(
                    Alarms.formatTime(getContext(), mHour, mMinutes, mRepeatPref.getDaysOfWeek()));
        }

        /**
         * The dialog cannot be dismissed with back or an outside tap, so one button must be
         * chosen. Yes leaves the box checked and No unchecks it.
         */
        void confirmSkip() {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.Skip_next_occurance)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    uncheckSkip();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }

        void uncheckSkip() {
            mSkipAlarm.setChecked(false);
        }

        /**
         * Schedules the current form, enabled, at the present hour and minute under the edited
         * alarm's id. It uses days built from 127 instead of the repeat preference and passes
         * skipAlarm as false.
         */
        void setTestAlarm() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());

            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE) % 60;

            //*****************************
            //  New Settings
            //*****************************
            int useMusic = 1;
            // The mode stays 1 if the list value is missing or not a number.
            try {
                useMusic = Integer.parseInt(mUseMusicPref.getValue());
            } catch (Exception ex) {

            }

            // "error" stays as the alert only if reading the value throws, and a missing Uri is
            // silent; in app modes 4 and 5 the alert holds the package name rather than a Uri.
            String alert = "error";
            try {
                if(useMusic == 4 || useMusic == 5) {
                    alert = mAppAlarmPref.getValue();
                } else {
                    alert = mAlertUri == null ? "silent" : mAlertUri.toString();
                }
            } catch (Exception ex) {

            }
            // Volume falls back to 7 when the volume widget cannot report a value.
            int volume;
            try {
                volume = mVolume.getVolume();
            } catch (Exception ex) {
                volume = 7;
            }
            Alarm.DaysOfWeek daysOfWeek = new Alarm.DaysOfWeek(127);
            saveAlarmTest(getContext(), alarm.id, true, hour, minute, daysOfWeek,
                    mVibratePref.isChecked(), useMusic, mUseMathPref.isChecked(),
                    mUseMathSnoozePref.isChecked(), mAllowSnoozePref.isChecked(),
                    mMathDifficultyPref.getValue(), mNumberCorrect.getValue(),
                    mNumberCorrectSnooze.getValue(), mNewProblems.isChecked(),
                    mLabel.getText(), alert, volume,
                    Integer.parseInt(mFadeTimePref.getValue()),
                    Integer.parseInt(mSnoozeLengthPref.getValue()),
                    Integer.parseInt(mNumSnoozesPref.getValue()),
                    mAutoDismiss.isChecked(), mAutoSnooze.isChecked(),
                    mOverrideRing.isChecked(), false, mFlashLight.getValue(),
                    mIndVolume.isChecked());
        }

        /**
         * Writes the form back under the alarm's own id, using mHour, mMinutes and the repeat
         * preference's days. When the alarm is enabled, it then shows how long until it rings.
         * Fade, snooze length and snooze count are parsed as integers here, so those lists must
         * hold numeric values.
         */
        private void saveAlarm() {

            //*****************************
            //  New Settings
            //*****************************
            int useMusic = 1;
            try {
                useMusic = Integer.parseInt(mUseMusicPref.getValue());
            } catch (Exception ex) {

            }

            String alert = "error";
            try {
                if(useMusic == 4 || useMusic == 5) {
                    alert = mAppAlarmPref.getValue();
                } else {
                    alert = mAlertUri == null ? "silent" : mAlertUri.toString();
                }
            } catch (Exception ex) {

            }

            int volume;
            try {
                volume = mVolume.getVolume();
            } catch (Exception ex) {
                volume = 7;
            }
            Log.e("saveAlarm() TEMP VOLUME IS " + volume);

            // The returned time goes to popAlarmSetToast as timeInMillis, and formatToast measures
            // it against the current clock.
            long time = Alarms.setAlarm(getContext(), alarm.id, mEnabledPref.isChecked(),
                    mHour, mMinutes, mRepeatPref.getDaysOfWeek(),
                    mVibratePref.isChecked(), useMusic,
                    mUseMathPref.isChecked(), mUseMathSnoozePref.isChecked(),
                    mAllowSnoozePref.isChecked(),
                    mMathDifficultyPref.getValue(), mNumberCorrect.getValue(),
                    mNumberCorrectSnooze.getValue(),
                    mNewProblems.isChecked(), mLabel.getText(),
                    alert, volume,
                    Integer.parseInt(mFadeTimePref.getValue()),
                    Integer.parseInt(mSnoozeLengthPref.getValue()),
                    Integer.parseInt(mNumSnoozesPref.getValue()),
                    mAutoDismiss.isChecked(), mAutoSnooze.isChecked(),
                    mOverrideRing.isChecked(), mSkipAlarm.isChecked(), mFlashLight.getValue(),
                    mIndVolume.isChecked(), false);

            if (mEnabledPref.isChecked()) {
                SetAlarm.popAlarmSetToast(getContext(), time);
            }
        }

        /**
         * Creates a new alarm row and writes the current form into it. The edited alarm's own row
         * is not written.
         */
        private void saveAlarmCopy(Context context, ContentResolver resolver) {

            Uri copy = Alarms.addAlarm(context, resolver);

            // The new id is the second segment of the returned Uri's path; for a path /x/12 that
            // segment is "12".
            int id = Integer.parseInt(copy.getPathSegments().get(1));

            //*****************************
            //  New Settings
            //*****************************
            int useMusic = 1;
            try {
                useMusic = Integer.parseInt(mUseMusicPref.getValue());
            } catch (Exception ex) {

            }

            String alert = "error";
            try {
                if(useMusic == 4 || useMusic == 5) {
                    alert = mAppAlarmPref.getValue();
                } else {
                    alert = mAlertUri == null ? "silent" : mAlertUri.toString();
                }
            } catch (Exception ex) {

            }
            
            int volume;
            try {
                volume = mVolume.getVolume();
            } catch (Exception ex) {
                volume = 7;
                Log.e("Exception getting alarm volume " +
                        "in saveAlarmCopy()" + volume);
            }

            Log.e("saveAlarmCopy() TEMP VOLUME IS " + volume);

            // Same arguments as saveAlarm except for the id, which is the new row's.
            long time = Alarms.setAlarm(getContext(), id, mEnabledPref.isChecked(),
                    mHour, mMinutes, mRepeatPref.getDaysOfWeek(),
                    mVibratePref.isChecked(), useMusic,
                    mUseMathPref.isChecked(), mUseMathSnoozePref.isChecked(),
                    mAllowSnoozePref.isChecked(),
                    mMathDifficultyPref.getValue(), mNumberCorrect.getValue(),
                    mNumberCorrectSnooze.getValue(),
                    mNewProblems.isChecked(), mLabel.getText(),
                    alert, volume,
                    Integer.parseInt(mFadeTimePref.getValue()),
                    Integer.parseInt(mSnoozeLengthPref.getValue()),
                    Integer.parseInt(mNumSnoozesPref.getValue()),
                    mAutoDismiss.isChecked(), mAutoSnooze.isChecked(),
                    mOverrideRing.isChecked(), mSkipAlarm.isChecked(), mFlashLight.getValue(),
                    mIndVolume.isChecked(), false);

            if (mEnabledPref.isChecked()) {
                SetAlarm.popAlarmSetToast(getContext(), time);
            }
        }

        /**
         * Thin wrapper over Alarms.setAlarm that passes true as the final argument, where
         * saveAlarm and saveAlarmCopy pass false.
         */
        private void saveAlarmTest(Context context, int id, boolean enabled, int hour, int minute,
                                   Alarm.DaysOfWeek daysOfWeek, boolean vibrate, int useMusic,
                                   boolean useMath, boolean useMathSnooze, boolean allowSnooze,
                                   String mathDifficulty,
                                   String numberCorrect, String numberCorrectSnooze,
                                   boolean newProblems, String label,
                                   String alert, int volume, int fadeTime, int snoozeLength,
                                   int numSnoozes, boolean autoDismiss, boolean autoSnooze,
                                   boolean overrideRing, boolean skipAlarm, String flashLight,
                                   boolean indVolume) {
            Alarms.setAlarm(context, id, enabled, hour, minute, daysOfWeek, vibrate,
                    useMusic, useMath, useMathSnooze, allowSnooze, mathDifficulty, numberCorrect,
                    numberCorrectSnooze, newProblems, label,
                    alert, volume, fadeTime, snoozeLength, numSnoozes, autoDismiss, autoSnooze,
                    overrideRing, skipAlarm, flashLight, indVolume, true);
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request 3333 is the music browser and 100 is the ringtone picker. The chosen Uri
            // becomes mAlertUri, which is what gets saved.
            if(requestCode == 3333) {
                if(resultCode == AppCompatActivity.RESULT_OK){
                    if(mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
                        // The browser returns the track as the intent's data Uri. It replaces
                        // mAlertUri, and both summaries show its name.
                        Uri uri = data.getData();
                        String musicTitle = MusicUtils.getMusicName(getContext(), uri);
                        mAlertUri = uri;
                        mAlarmPref.setSummary(musicTitle);
                        mMusicAlarmPref.setSummary(musicTitle);
                        Log.e("setting text");
                    }
                }
            } else if (requestCode == 100 && resultCode == AppCompatActivity.RESULT_OK) {
                try {
                    // mAlertUri is assigned only after the title has been read, so a failed lookup
                    // leaves the earlier choice and summary in place.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                    String title = r.getTitle(getContext());
                    mAlertUri = uri;
                    mAlarmPref.setSummary(title);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Only informs: the OK handler does nothing, and the dialog cannot be cancelled any other
         * way.
         */
        private void showWarningDialog() {
            AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
            adb.setMessage("WARNING!!!\n" +
                    "-THIS FEATURE IS BETA!!! \n" +
                    "-If set application requires a data connection " +
                    "(i.e. Pandora) one must be present to work! \n" +
                    "-If using this feature I recommend setting a backup " +
                    "alarm just in case!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog ad = adb.create();
            ad.show();
        }

        /**
         * Lists installed applications on a worker thread behind a non-cancelable progress dialog.
         * It then fills the app list with sorted labels and the matching package names.
         */
        private void loadApps(PackageManager packageManager) {

            dialog = ProgressDialog.show(getContext(), "Please Wait!",
                    "Loading installed applications, this will take " +
                            "some time and can not be stopped...", true, false);
            new Thread() {
                public void run() {
                    try {
                        // Flags 0 requests the basic info of every installed package.
                        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
                        System.out.println("How many Applications are installed " + apps.size());

                        CharSequence[] aApp = new CharSequence[apps.size()];
                        CharSequence[] aPkg = new CharSequence[apps.size()];

                        // Each slot gets the app's label and package name. If the label lookup
                        // throws, the package name stands in for both. If the package name is null
                        // or unreadable, the slot gets the label "z_error_getting_app" and the
                        // value "hide".
                        for(int i = 0; i < apps.size(); i++) {
                            try {
                                aApp[i] = packageManager.getApplicationLabel(apps.get(i));
                                aPkg[i] = apps.get(i).packageName;
                            } catch (Exception ex) {
                                Log.e("Error, could not get pkg name! " + ex);
                                try {
                                    if (apps.get(i).packageName != null) {
                                        aApp[i] = apps.get(i).packageName;
                                        aPkg[i] = apps.get(i).packageName;
                                    } else {
                                        aApp[i] = "z_error_getting_app";
                                        aPkg[i] = "hide";
                                    }
                                } catch (Exception ex2) {
                                    Log.e("Error, could not find pkg info! " + ex2);
                                    aApp[i] = "z_error_getting_app";
                                    aPkg[i] = "hide";
                                }
                            }
                        }

                        // sort

                        CharSequence[] aAppSorted = aApp.clone();
                        // Sorting a copy keeps aApp in its original order, so each sorted label
                        // can be found there again and its package name copied across.
                        CharSequence[] aPkgSorted = aPkg.clone();

                        try {
                            Arrays.sort(aAppSorted);
                        } catch (Exception e) {
                            Log.e("Exception sorting app list: " + e);
                        }

                        for(int i = 0; i < aAppSorted.length; i++) {
                            try {
                                if (aAppSorted[i] == null || aPkgSorted[i] == null) {
                                    aApp[i] = "z_error_getting_app";
                                    aPkg[i] = "hide";
                                    Log.e("setting app to error: " + i);
                                } else {
                                    // Matches by reference, so a sorted slot takes the package
                                    // name of the very same CharSequence object. When several
                                    // slots hold one identical object, the last match wins.
                                    for (int ii = 0; ii < aAppSorted.length; ii++) {
                                        if (aAppSorted[i] == aApp[ii]) {
                                            aPkgSorted[i] = aPkg[ii];
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        setAppName(aAppSorted);
                        setPkgName(aPkgSorted);
                        // The dialog is dismissed after success and also after an exception.
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                        return;
                    } catch (Exception ex) {
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            }.start();
        }

        /**
         * Labels shown in the list. setPkgName supplies the matching values, and both arrays must
         * have the same length and order.
         */
        private void setAppName(CharSequence[] name) {
            appName = name;
            mAppAlarmPref.setEntries(name);
        }

        private void setPkgName(CharSequence[] name) {
            pkgName = name;
            mAppAlarmPref.setEntryValues(name);
        }

    }

    /**
     * Delegates to the platform; onResume stores the result in the static pm.
     */
    @Override
    public PackageManager getPackageManager() {
        return super.getPackageManager();
    }

    /**
     * Applies the saved language, clears mysettings and inflates the layout. The fragment itself
     * is built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not restored: a restored fragment would have no alarm, and onResume
        // builds this activity's own fragment with it.
        super.onCreate(null);
            try {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(this);

                // "acp_language" holds a language code or "system". Any other value becomes the
                // default locale and is applied to the base context's resources before the layout
                // inflates, so the screen uses that language.
                String language = sharedPreferences.getString("acp_language", "system");
                if(!language.equals("system")) {
                    Locale locale = new Locale(language);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, null);
                }
            } catch (Exception ignored) {}
        // Clearing the static reference makes onResume build a new fragment for this instance
        // rather than reuse one left by an earlier activity.
        mysettings = null;
        setContentView(R.layout.set_alarm);

    }

    /**
     * Asks for confirmation. OK deletes the record by mId and closes the screen; cancel only
     * dismisses the dialog.
     */
    private void deleteAlarm() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_alarm))
                .setMessage(getString(R.string.delete_alarm_confirm))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Alarms.deleteAlarm(SetAlarm.this, mId);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Display a toast that tells the user how long until the alarm
     * goes off.
     */
    static public void popAlarmSetToast(Context context, int hour, int minute,
                                        Alarm.DaysOfWeek daysOfWeek) {
        // Turns the hour, minute and repeat days into the next trigger time through
        // Alarms.calculateAlarm, then uses the millisecond overload.
        popAlarmSetToast(context, Alarms.calculateAlarm(hour, minute, daysOfWeek)
                .getTimeInMillis());
    }

    static public void popAlarmSetToast(Context context, long timeInMillis) {
        String toastText = formatToast(context, timeInMillis);
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        // The toast is passed to ToastMaster before it is shown.
        ToastMaster.setToast(toast);
        toast.show();
    }

    /**
     * format "Alarm set for 2 days 7 hours and 53 minutes from
     * now"
     */
    static String formatToast(Context context, long timeInMillis) {
        // For 55 h 53 min ahead: hours is 55, minutes 53, days 2, then hours becomes 7. Integer
        // division drops the seconds, so anything under a minute leaves all three at zero.
        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        // Zero gives empty text, one uses the singular string, and larger counts fill the plural
        // string with the number.
        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                context.getString(R.string.minutes, Long.toString(minutes));

        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                context.getString(R.string.hours, Long.toString(hours));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        // Bit flags pick the format: days 1, hours 2, minutes 4. 2 days 7 h 53 min gives 1|2|4 =
        // 7, exactly 3 h gives 2, and under a minute gives 0. The array needs eight formats, each
        // given day, hour and minute text in that order.
        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);
    }

    /**
     * Back saves the form before closing, like the save button. With no fragment it just closes.
     */
    @Override
    public void onBackPressed() {
        if(mysettings != null) {
            mysettings.saveAlarm();
        }
        finish();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Group 0, id 0, order 0; the item is recognised later by reference, not by id.
        mTestAlarmItem = menu.add(0, 0, 0, "Test Alarm!");
        return true;
    }

    /**
     * Runs a test alarm through the fragment. Any exception, including a missing fragment, returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item == mTestAlarmItem) {
            try {
                mysettings.setTestAlarm();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the fragment only while mysettings is null, which onCreate ensures for the first
     * resume. Later resumes keep the existing fragment and button handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mysettings == null) {

            mysettings = new MySettingsFragment();
            mId = getIntent().getIntExtra("alarm_id", -1);
            // The alarm must be set before the commit, because onCreatePreferences reads it.
            mysettings.setAlarm(Alarms.getAlarm(getContentResolver(), mId));
            try {
                // Also stored before the commit, because onCreatePreferences may call loadApps
                // with it.
                pm = getPackageManager();
            } catch (Exception e) {
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.setAlarm, mysettings).commit();

            // Save writes the form under the alarm's id, then closes.
            Button b = findViewById(R.id.alarm_save);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mysettings.saveAlarm();
                    finish();
                }
            });

            // Save copy writes the form into a new alarm, then closes.
            b = findViewById(R.id.alarm_save_copy);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mysettings.saveAlarmCopy(getApplicationContext(), getContentResolver());
                    finish();
                }
            });

            // Revert closes without writing, so the edits are discarded.
            b = findViewById(R.id.alarm_revert);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // Delete closes the screen only after the user confirms.
            b = findViewById(R.id.alarm_delete);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteAlarm();
                }
            });
        }
    }

    /**
     * Reloads the record from storage into the fragment's alarm field before the default handling
     * runs. The preference widgets keep their current values.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mId = getIntent().getIntExtra("alarm_id", -1);
        mysettings.setAlarm(Alarms.getAlarm(getContentResolver(), mId));

        super.onConfigurationChanged(newConfig);
    }
}
