/*
 * Screen for editing the default alarm settings, which are kept in the default SharedPreferences
 * under keys starting with "DEF_". The activity applies the saved language, inflates its layout,
 * stores the PackageManager in a static field and then installs a new MySettingsFragment. The
 * fragment looks up each preference by key, fills summaries from the stored values and enables or
 * disables dependent options from the alarm type and the checkbox states. It then registers itself
 * as change listener for the list preferences. Tone choices go out to the system ringtone picker
 * (request 100) or the music browser (request 3333) and come back through onActivityResult, which
 * writes "DEF_alarmUri". App alarm types fill the app list on a worker thread through loadApps,
 * which uses the static PackageManager set in onCreate.
 */
package com.vp.alarmClockPlusV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the settings fragment in the container R.id.setAlarmDefaults.
 */
public class SetDefaultAlarm extends AppCompatActivity {

	/**
	 * The fragment of the latest launch of this activity; each launch makes its own.
	 */
	private static MySettingsFragment mysettings = new MySettingsFragment();
	/**
	 * Shared with every fragment instance through loadApps; it holds the PackageManager of the
	 * most recent onCreate.
	 */
	private static PackageManager pm;
	/**
	 * Only delegates to the superclass, so callers get the normal context PackageManager.
	 */
	@Override
	public PackageManager getPackageManager() {
		return super.getPackageManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{

			// "acp_language" holds a language code, or "system" to keep the device locale
			// unchanged.
			SharedPreferences setlang = PreferenceManager.getDefaultSharedPreferences(this);
			String lang = setlang.getString("acp_language", "system");
			
			if(!lang.equals("system")){
				// The locale is replaced before setContentView so the layout and preference texts
				// inflate in the chosen language; any exception leaves the device locale in place
				// and the screen still loads.
				Locale locale = new Locale(lang); 
		        Locale.setDefault(locale);
		        Configuration config = new Configuration();
		        config.locale = locale;
		        getBaseContext().getResources().updateConfiguration(config, null);
			}
		} catch (Exception e){	}
        
		setContentView(R.layout.set_alarm_defaults);

		try {
			// Must be set before the fragment builds its preferences, because onCreatePreferences
			// and onPreferenceChange may call loadApps(pm).
			pm = this.getPackageManager();
		} catch (Exception e) {

		}
		// replace() removes any fragment already in the container, so only the new fragment stays
		// on screen.
		mysettings = new MySettingsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.setAlarmDefaults, mysettings).commit();
		
	}

	/**
	 * Acts as its own change listener for the list preferences and receives the results of the
	 * pickers it starts.
	 */
	public static class MySettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

		private ListPreference mUseMusicPref;
		private ListPreference mAppAlarmPref;
		private CheckBoxPreference mVibratePref;
		private ListPreference mFadeTimePref;
		private Preference mAlarmPref;
		private Preference mMusicAlarmPref;
		private ListPreference mSnoozeLengthPref;
		private ListPreference mNumSnoozesPref;
		private EditTextPreference mLabel;
		/**
		 * Current tone; null stands for silent. It preselects the ringtone picker and is what gets
		 * written to "DEF_alarmUri".
		 */
		private Uri mAlertUri;
		private CheckBoxPreference mUseMathPref;
		private ListPreference mMathDifficultyPref;
		private ListPreference mNumberCorrect;
		private CheckBoxPreference mNewProblems;
		private CheckBoxPreference mUseMathSnoozePref;
		private ListPreference mNumberCorrectSnooze;
		private CheckBoxPreference mOverrideRing;
		private CheckBoxPreference mAllowSnoozePref;
		/**
		 * Progress dialog shown while loadApps runs, dismissed by the worker thread.
		 */
		private ProgressDialog dialog = null;
		/**
		 * Parallel with pkgName: after loadApps, index i of each array holds one app's label and
		 * its package name.
		 */
		private CharSequence[] appName;
		private CharSequence[] pkgName;
		private CheckBoxPreference mAutoDismiss;
		private CheckBoxPreference mAutoSnooze;
		private DefaultAlarmVolumePreference mVolume;
		private CheckBoxPreference mIndVolume;
		private ListPreference mFlashLight;

		@Override
		public void onCreatePreferences(Bundle bundle, String rootKey) {
			// Every key looked up below must exist in this resource, because the later calls use
			// the fields without null checks.
			setPreferencesFromResource(R.xml.default_alarm_prefs, rootKey);

			mLabel = findPreference("DEF_label");
			
			mLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary shows the typed label; returning true lets the new text be
					// stored.
					preference.setSummary((String) newValue);
					return true;
				}
			});
			
			mAlarmPref = findPreference("DEF_alarm");
			mMusicAlarmPref = findPreference("DEF_music_alarm");
			mAppAlarmPref = findPreference("DEF_app_alarm");
			mVibratePref = findPreference("DEF_vibrate");
			mUseMusicPref = findPreference("DEF_useMusic");
			mUseMathPref = findPreference("DEF_useMath");
			mUseMathSnoozePref = findPreference("DEF_useMathSnooze");
			mAllowSnoozePref = findPreference("DEF_allowSnooze");
			mMathDifficultyPref = findPreference("DEF_mathDifficulty");
			mNumberCorrect = findPreference("DEF_numberCorrect");
			mNumberCorrectSnooze = findPreference("DEF_numberCorrectSnooze");
			mNewProblems = findPreference("DEF_newProblems");
			mFadeTimePref = findPreference("DEF_fadeTime");
			mSnoozeLengthPref = findPreference("DEF_snoozeLength");
			mNumSnoozesPref = findPreference("DEF_numSnoozes");
			mAutoDismiss = findPreference("DEF_autoDismiss");
			mAutoSnooze = findPreference("DEF_autoSnooze");
			mOverrideRing = findPreference("DEF_overrideRing");
			mIndVolume = findPreference("DEF_indVolume");
			mVolume = findPreference("DEF_volume");
			mFlashLight = findPreference("DEF_flashLight");
			

			try {
				// Load the saved default volume and show the current tone title

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

				// A volume of 7 is used when nothing has been saved yet.
				mVolume.setVolume(prefs.getInt("DEF_alarmVolumeInt",7));
				// The saved tone, null for silent. Any failure is swallowed, along with the volume
				// load above.
				String savedUri = prefs.getString("DEF_alarmUri", "content://settings/system/alarm_alert");
				// "silent" is the marker onActivityResult writes for a null picker result, so it
				// maps back to null here.
				mAlertUri = savedUri.equals("silent") ? null : Uri.parse(savedUri);
				mAlarmPref.setSummary(RingtoneManager.getRingtone(getContext(), mAlertUri).getTitle(getContext()));

			} catch (Exception e) {

			}

			// Each list shows the label of its stored value instead of the raw value. For example,
			// value "2" with entry values {"1","2","3"} gives index 1, so entries[1] becomes the
			// summary. A value missing from the entry values gives -1, and the array access
			// throws; the catch below then also skips the lists after it.
			try {
				if (mMathDifficultyPref.getValue() != null) {
					int selectedIdx = mMathDifficultyPref.findIndexOfValue(mMathDifficultyPref.getValue());
					CharSequence[] entries = mMathDifficultyPref.getEntries();
					mMathDifficultyPref.setSummary(entries[selectedIdx]);
				}

				if (mNumberCorrect.getValue() != null) {
					int selectedIdx = mNumberCorrect.findIndexOfValue(mNumberCorrect.getValue());
					CharSequence[] entries = mNumberCorrect.getEntries();
					mNumberCorrect.setSummary(entries[selectedIdx]);
				}
				
				if (mNumberCorrectSnooze.getValue() != null) {
					int selectedIdx = mNumberCorrectSnooze.findIndexOfValue(mNumberCorrectSnooze.getValue());
					CharSequence[] entries = mNumberCorrectSnooze.getEntries();
					mNumberCorrectSnooze.setSummary(entries[selectedIdx]);
				}
				if (mUseMusicPref.getValue() != null) {
					int selectedIdx = mUseMusicPref.findIndexOfValue(mUseMusicPref.getValue());
					CharSequence[] entries = mUseMusicPref.getEntries();
					mUseMusicPref.setSummary(entries[selectedIdx]);
				}
				if (mFadeTimePref.getValue() != null) {
					int selectedIdx = mFadeTimePref.findIndexOfValue(mFadeTimePref.getValue());
					CharSequence[] entries = mFadeTimePref.getEntries();
					mFadeTimePref.setSummary(entries[selectedIdx]);
				}
				if (mSnoozeLengthPref.getValue() != null) {
					int selectedIdx = mSnoozeLengthPref.findIndexOfValue(mSnoozeLengthPref.getValue());
					CharSequence[] entries = mSnoozeLengthPref.getEntries();
					mSnoozeLengthPref.setSummary(entries[selectedIdx]);
				}
				
				if (mNumSnoozesPref.getValue() != null) {
					int selectedIdx = mNumSnoozesPref.findIndexOfValue(mNumSnoozesPref.getValue());
					CharSequence[] entries = mNumSnoozesPref.getEntries();
					mNumSnoozesPref.setSummary(entries[selectedIdx]);
				}
				if (mFlashLight.getValue() != null) {
					int selectedIdx = mFlashLight.findIndexOfValue(mFlashLight.getValue());
					CharSequence[] entries = mFlashLight.getEntries();
					mFlashLight.setSummary(entries[selectedIdx]);
				}
			} catch (Exception e) {
			}

			// Alarm type "1" or "3" enables the music track choice, "4" or "5" the app list, and
			// any other value the ringtone preference. Only one tone source is enabled at a time.
			if (mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
				mAlarmPref.setEnabled(false);
				mMusicAlarmPref.setEnabled(true);
				mAppAlarmPref.setEnabled(false);
				try {
					// The music preference shows the title of the same stored URI as the ringtone
					// preference.
					mMusicAlarmPref.setSummary(RingtoneManager.getRingtone(getContext(), mAlertUri).getTitle(getContext()));
				} catch (Exception e) {

				}
			} else if (mUseMusicPref.getValue().equals("4") || mUseMusicPref.getValue().equals("5")) {
				mAlarmPref.setEnabled(false);
				mMusicAlarmPref.setEnabled(false);
				mAppAlarmPref.setEnabled(true);

					// The app list is filled at startup when an app type is already saved, so the
					// list has entries before it is opened.
					loadApps(pm);

			}else {
				mAlarmPref.setEnabled(true);
				mMusicAlarmPref.setEnabled(false);
				mAppAlarmPref.setEnabled(false);
			}
			// Fade time is enabled only for types "2", "3" and "5".
			if (mUseMusicPref.getValue().equals("2") || mUseMusicPref.getValue().equals("3")
					|| mUseMusicPref.getValue().equals("5")) {
				mFadeTimePref.setEnabled(true);
			} else
				mFadeTimePref.setEnabled(false);

			// Applies the checkbox dependencies from the saved states once, before any listener is
			// attached.
			enableDisableOptions();

			// These all go to onPreferenceChange below, which tells them apart by object identity.
			mUseMusicPref.setOnPreferenceChangeListener(this);
			mMathDifficultyPref.setOnPreferenceChangeListener(this);
			mNumberCorrect.setOnPreferenceChangeListener(this);
			mNumberCorrectSnooze.setOnPreferenceChangeListener(this);
			mFadeTimePref.setOnPreferenceChangeListener(this);
			mSnoozeLengthPref.setOnPreferenceChangeListener(this);
			mNumSnoozesPref.setOnPreferenceChangeListener(this);
			mFlashLight.setOnPreferenceChangeListener(this);
			mAppAlarmPref.setOnPreferenceChangeListener(this);
			
			// The checkbox has already toggled by the time this listener runs, so
			// enableDisableOptions sees the new state.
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
			
			// The summary is replaced with a reminder on every click, even when the alarm type is
			// not a music type and no browser opens.
			mMusicAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					 // music modes pick a single track from the music browser
					if(mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")){ 

							Intent i = new Intent(getContext(),
							com.vp.alarmClockPlusV2.MusicBrowserActivity.class); 
  
							// 3333 is the code onActivityResult uses to recognise the browser
							// result.
							startActivityForResult(i, 3333); 
					}
					
					preference.setSummary("Be sure to test alarm!");

					return true;
				}
			});
		}

		/**
		 * TimePreference entries get their own dialog fragment, built from the preference key. Any
		 * other dialog preference is handled by the library.
		 */
		@Override
		public void onDisplayPreferenceDialog(Preference preference)
		{
			DialogFragment dialogFragment = null;
			if (preference instanceof TimePreference){
				dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());
			}
			if(dialogFragment != null)
			{
				// The target fragment is how the dialog reaches back to this settings screen; the
				// tag is the one the library uses for its own preference dialogs.
				dialogFragment.setTargetFragment(this, 0);
				dialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			}
			else
			{
				super.onDisplayPreferenceDialog(preference);
			}
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {

			// The ringtone entry opens the system picker with both default and silent options; the
			// current tone is preselected. Returning true consumes the click.
			if (preference.getKey().equals("DEF_alarm")) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_ALARM_ALERT_URI);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlertUri);
				// 100 is the code onActivityResult uses to recognise the picker result.
				startActivityForResult(intent, 100);
				return (true);
			}

			return (super.onPreferenceTreeClick(preference));
		}

		/**
		 * Runs before the new value is stored, so summaries are built from newValue rather than
		 * from getValue(). Always returning true accepts every change.
		 */
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			
			if (pref == mUseMusicPref) {
				// enable the tone source that matches the chosen alarm type; app modes show a warning first
				if(newValue.equals("1") || newValue.equals("3")){
					mAlarmPref.setEnabled(false);
					mMusicAlarmPref.setEnabled(true);
					mAppAlarmPref.setEnabled(false);
				} else if( newValue.equals("4") || newValue.equals("5")){
					// The warning and the app reload run on every switch to type "4" or "5".
					// loadApps also shows its own progress dialog.
					showWarningDialog();
					mAlarmPref.setEnabled(false);
					mMusicAlarmPref.setEnabled(false);
					mAppAlarmPref.setEnabled(true);
					loadApps(pm);
				}else{
					mAlarmPref.setEnabled(true);
					mMusicAlarmPref.setEnabled(false);
					mAppAlarmPref.setEnabled(false);
				}
				
				if(newValue.equals("2") || newValue.equals("3") || newValue.equals("5"))
					mFadeTimePref.setEnabled(true);
				else
					mFadeTimePref.setEnabled(false);
				
				// Set summary to be the user-description for the selected value
				ListPreference lp = (ListPreference) pref;
				// Same label lookup as in onCreatePreferences, but using the incoming value.
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);

			} else if (pref == mMathDifficultyPref) {

				ListPreference lp = (ListPreference) pref;
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);

			} else if (pref == mNumberCorrect) {

				ListPreference lp = (ListPreference) pref;
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);

			} 
			else if (pref == mNumberCorrectSnooze) {
				
				ListPreference lp = (ListPreference) pref;
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);
				
			}
			else if(pref == mAppAlarmPref){
				// newValue is a package name; its index in the entry values picks the app label at
				// the same position in the sorted arrays built by loadApps.
				ListPreference lp = (ListPreference) pref;
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);
				
			} 
			else if (pref == mFadeTimePref || pref == mSnoozeLengthPref || pref == mNumSnoozesPref || pref == mFlashLight) {

				ListPreference lp = (ListPreference) pref;
				int selectedIdx = lp.findIndexOfValue((String) newValue);
				CharSequence[] entries = lp.getEntries();
				lp.setSummary(entries[selectedIdx]);
			
			}

			return (true);
		}

		/**
		 * The final states work out as follows. Math options follow the math checkbox. Snooze
		 * length, snooze count and auto-snooze follow allow-snooze alone, because the last block
		 * overrides the earlier auto-snooze setting. Math-for-snooze needs both math and
		 * allow-snooze. The snooze problem count needs math, math-for-snooze and allow-snooze. The
		 * volume slider follows the individual-volume checkbox.
		 */
		public void enableDisableOptions() {
			if (mUseMathPref.isChecked()) {
				mMathDifficultyPref.setEnabled(true);
				mNumberCorrect.setEnabled(true);
				mNewProblems.setEnabled(true);
				if(mAllowSnoozePref.isChecked()){
					mUseMathSnoozePref.setEnabled(true);
					mAutoSnooze.setEnabled(true);
					}
				else{
					mUseMathSnoozePref.setEnabled(false);
					mAutoSnooze.setEnabled(false);
					}
				if(mUseMathSnoozePref.isChecked() && mAllowSnoozePref.isChecked()){
					mNumberCorrectSnooze.setEnabled(true);
					}
				else{
					mNumberCorrectSnooze.setEnabled(false);
					}
			} else {
				mUseMathSnoozePref.setEnabled(false);
				mMathDifficultyPref.setEnabled(false);
				mNumberCorrect.setEnabled(false);
				mNumberCorrectSnooze.setEnabled(false);
				mNewProblems.setEnabled(false);
			}

			if (mAllowSnoozePref.isChecked()) {
				mSnoozeLengthPref.setEnabled(true);
				mNumSnoozesPref.setEnabled(true);
				mAutoSnooze.setEnabled(true);
				
			} else {
				mSnoozeLengthPref.setEnabled(false);
				mNumSnoozesPref.setEnabled(false);
				mAutoSnooze.setEnabled(false);
			}
			
			if (mIndVolume.isChecked()) {
				mVolume.setEnabled(true);
			} else {
				mVolume.setEnabled(false);
			}
		}
		
		/**
		 * Handles results from the music browser (3333) and the ringtone picker (100); other
		 * request codes are ignored.
		 */
		@Override
		  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		    if (requestCode == 3333) { // if we are getting data from music browser

		      // A browser result is kept only if the alarm type is still "1" or "3" when it
		      // arrives.
		      if (resultCode == AppCompatActivity.RESULT_OK 
		    		  && (mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3"))) {

		        Uri uri = intent.getData();

		        // The title is looked up before mAlertUri changes. Both summaries then show the
		        // new track, and commit() writes the URI at once.
		        String title = RingtoneManager.getRingtone(getContext(), uri).getTitle(getContext());
		        mAlertUri = uri;

				mAlarmPref.setSummary(title);
				mMusicAlarmPref.setSummary(title);
				Log.e("setting text");
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putString("DEF_alarmUri", mAlertUri.toString()).commit();

		      }

		    }

		    else if (requestCode == 100) {
		      // A cancelled picker leaves the previous tone. If the title lookup throws, mAlertUri
		      // and the stored value also stay unchanged, because they are set after it.
		      if (resultCode == AppCompatActivity.RESULT_OK) {
		        try {
		          // The picker returns a null URI for "silent", which is saved as "silent".
		          Uri uri = intent
		              .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		          String title = RingtoneManager.getRingtone(getContext(), uri).getTitle(getContext());
		          mAlertUri = uri;

				  mAlarmPref.setSummary(title);
					
				  // A null result is stored as "silent", which onCreatePreferences turns back into
				  // null.
				  PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				  .putString("DEF_alarmUri", mAlertUri == null ? "silent" : mAlertUri.toString()).commit();
				
		        } catch (Exception e) {

		        }

		      }

		    }

		  }
		
		/**
		 * Modal notice that cannot be cancelled; its only button just closes it.
		 */
		private void showWarningDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("WARNING!!!\n" +
                    "-THIS FEATURE IS BETA!!! \n"+
                    "-If set application requires a data connection (i.e. Pandora) one must be present to work! \n"+
                    "-If using this feature I recommend setting a backup alarm just in case!"
            )
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
		}
		
		// Fills the app list preference with sorted app labels and their package names on a background thread
		private void loadApps(final PackageManager PM) {
			
				// Indeterminate progress dialog that cannot be cancelled; the worker thread
				// dismisses it on success or when the outer try fails.
				dialog = ProgressDialog.show(getContext(), "Please Wait!",
						"Loading installed applications, this will take some time and can not be stopped...", true, false);

				new Thread() {
					public void run() {
						try {
							
						// Flags 0 request the basic ApplicationInfo of every installed app.
						List<ApplicationInfo> apps = PM.getInstalledApplications(0);

						System.out.println("How many Applications are installed " + apps.size());
						
						// Both arrays are sized to the app count, so label i and package i always
						// describe the same app.
						CharSequence[] appNameArr = new CharSequence[apps.size()];
						CharSequence[] pkgNameArr = new CharSequence[apps.size()];

						for (int i = 0; i < apps.size(); i++) {
							// If the label lookup fails, the package name stands in as the label.
							// If that is null or also fails, the pair becomes
							// "z_error_getting_app" with value "hide".
							try{
								appNameArr[i] = PM.getApplicationLabel((apps.get(i)));
								pkgNameArr[i] = apps.get(i).packageName;
								}catch (Exception e) {
									try{
										Log.e("Error, could not get pkg name! "+e);
									if(apps.get(i).packageName != null){
										appNameArr[i] = apps.get(i).packageName;
										pkgNameArr[i] = apps.get(i).packageName;
									}else{
										appNameArr[i] = "z_error_getting_app";
										pkgNameArr[i]= "hide";
									}
									}catch(Exception f){

									Log.e("Error, could not find pkg info! "+f);
								appNameArr[i] = "z_error_getting_app";
								pkgNameArr[i]= "hide";}
								}
					
						}

						// The clones are shallow, so the sorted copy holds the same label objects.
						// This lets the loop below find each label's original index by reference.
						CharSequence[] appArrClone = appNameArr.clone();
						CharSequence[] pkgNameArrClone = pkgNameArr.clone();

						try{
						// A null or non-Comparable label makes the sort throw; the exception is
						// logged and the order stays as far as the sort got.
						Arrays.sort(appArrClone);
						} catch(Exception e){Log.e("Exception sorting app list: "+e);}

						// match each sorted label back to its package name by reference
						for (int i=0; i< appArrClone.length; i++){

							try{
							if(appArrClone[i] == null || pkgNameArrClone[i] == null){
								appNameArr[i] = "z_error_getting_app";pkgNameArr[i]= "hide";
								Log.e("setting app to error: "+i);
								} else {
								// The package is matched through the label's original index. For
								// example, labels ["b","a"] with packages ["pb","pa"] sort to
								// ["a","b"]. "a" is found at j=1, giving "pa"; "b" is found at
								// j=0, giving "pb".
								for (int j=0; j < appArrClone.length; j++){
									if (appArrClone[i] == appNameArr[j]){
										pkgNameArrClone[i] = pkgNameArr[j];
									}

								}
							}
							}catch(Exception e){}

						}

							// Entries and entry values are set from arrays in the same sorted
							// order, so a selected package matches its label by index.
							setAppName(appArrClone);
							setPkgName(pkgNameArrClone);

						if (dialog!= null){
						dialog.dismiss();
						}

						}catch(Exception e)
						{
							if (dialog!= null){
								dialog.dismiss();
								}
						}
						
					}
				}.start();
				
		}
		
		
		/**
		 * Stores the labels and makes them the visible entries of the app list preference.
		 */
		private void setAppName(CharSequence[] appName) {
			this.appName = appName;
			mAppAlarmPref.setEntries(this.appName);
		}
		
		/**
		 * Stores the package names and makes them the saved values of the app list preference.
		 */
		private void setPkgName(CharSequence[] pkgName) {
			this.pkgName = pkgName;
			mAppAlarmPref.setEntryValues(this.pkgName);
		}
	}
}
