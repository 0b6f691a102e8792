/*
 * Presents the nap alarm's settings screen: the activity applies the saved app language, then
 * places a preference fragment that reads and writes NAP_-prefixed keys in the default shared
 * preferences. The fragment shows each list's chosen entry as its summary. It switches between a
 * ringtone picker, a music browser and an installed-app list according to the sound-source value,
 * and greys out math, snooze and volume options whose controlling checkbox is off. Sound choices
 * come back through onActivityResult under request codes 100 and 3333 and are saved as
 * NAP_alarmUri, while the app list is built on a background thread using the package manager the
 * activity stores in a static field.
 */
package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SetNapAlarm extends AppCompatActivity {

        /**
         * The fragment of the latest creation of this activity; each creation makes its own.
         */
        private static MySettingsFragment mysettings = new MySettingsFragment();
	
        /**
         * Set in onCreate and read by the static fragment class, which has no outer instance to
         * ask; it stays null if that lookup throws, and loadApps then fails inside its own catch.
         */
        private static PackageManager pm;
	/**
	 * Only delegates to the superclass and adds no behaviour.
	 */
	@Override
	public PackageManager getPackageManager() {
		return super.getPackageManager();
	}

            @Override
		protected void onCreate(Bundle savedInstanceState) {

    	    	super.onCreate(savedInstanceState);

    	    	// apply the chosen app language
    	    	try {
    	    		// The locale override runs before setContentView so the layout and fragment
    	    		// resolve strings in the chosen language; the value "system" keeps the device
    	    		// language, and any exception here is ignored with the device language left in
    	    		// place.
    	    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	    		String pref = settings.getString("acp_language", "system");
    	    		if (!pref.equals("system")) {
    	    			// The stored value is taken as a language code and becomes both the
    	    			// process default locale and the resources' locale.
    	    			Locale locale = new Locale(pref); 
    	    			Locale.setDefault(locale);
    	    			Configuration config = new Configuration();  
    	    			config.locale = locale;  
    	    			getBaseContext().getResources().updateConfiguration(config, null);  
    	    		}
    	    	} catch (Exception e) {
    			}	    	
        	    	
    	    	setContentView(R.layout.set_alarm_defaults);

    	    	
		try {
		    // Captured here because the fragment's app list reads it through the static field.
		    pm = getPackageManager(); 
		} catch (Exception e) {}

	        // A new fragment on each creation replaces whatever sits in the container, including
	        // one the framework restored after a configuration change.
	        mysettings = new MySettingsFragment();
	        getSupportFragmentManager().beginTransaction().replace(R.id.setAlarmDefaults, mysettings).commit();
	    }

		/**
		 * Binds each NAP_ preference and serves as the change listener for the list preferences
		 * whose summaries show their current entry; checkbox clicks go through separate click
		 * listeners that recompute which options are enabled.
		 */
		public static class MySettingsFragment extends PreferenceFragmentCompat implements OnPreferenceChangeListener {

		private Preference mAlarmPref;
		private Preference mMusicAlarmPref;
		private ListPreference mAppAlarmPref;
		private CheckBoxPreference mVibratePref;
		private ListPreference mUseMusicPref;
		private CheckBoxPreference mUseMathPref;
		private CheckBoxPreference mUseMathSnoozePref;
	        private ListPreference mMathDifficultyPref;
	        private ListPreference mNumberCorrect;
	        private ListPreference mNumberCorrectSnooze;
	    	private CheckBoxPreference mNewProblems; 
	        private ListPreference mFadeTimePref;
	        private CheckBoxPreference mAllowSnoozePref;
	        private ListPreference mSnoozeLengthPref;
	        private ListPreference mNumSnoozesPref;
		private CheckBoxPreference mAutoDismiss;
			private CheckBoxPreference mAutoSnooze;
	        /**
	         * Current nap sound; null means silent, matching the "silent" string stored under
	         * NAP_alarmUri. It is also handed to the ringtone picker as the preselected sound.
	         */
	        private Uri mAlertUri;
	        /**
	         * Parallel to pkgName once loadApps finishes: position i holds the label shown and the
	         * package name stored for the same app.
	         */
	        private CharSequence[] appName;
	        private CharSequence[] pkgName;
		private CheckBoxPreference mOverrideRing;
		private CheckBoxPreference mIndVolume;
		private DefaultNapVolumePreference mVolume;
		private ListPreference mFlashLight;
	        /**
	         * Shown while loadApps runs and dismissed by its background thread.
	         */
	        private ProgressDialog dialog = null;
	       
			@Override
			public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
				// The keys below must match those in nap_alarm_prefs, since the later steps call
				// methods on these fields without null checks.
				setPreferencesFromResource(R.xml.nap_alarm_prefs, rootKey);
				mAlarmPref = findPreference("NAP_alarm");
				mMusicAlarmPref = findPreference("NAP_music_alarm");
				mAppAlarmPref = findPreference("NAP_app_alarm");
				mVibratePref = findPreference("NAP_vibrate");
				mUseMusicPref = findPreference("NAP_useMusic");
				mUseMathPref = findPreference("NAP_useMath");
				mUseMathSnoozePref = findPreference("NAP_useMathSnooze");
				mAllowSnoozePref = findPreference("NAP_allowSnooze");
				mMathDifficultyPref = findPreference("NAP_mathDifficulty");
				mNumberCorrect = findPreference("NAP_numberCorrect");
				mNumberCorrectSnooze = findPreference("NAP_numberCorrectSnooze");
				mNewProblems = findPreference("NAP_newProblems");
				mFadeTimePref = findPreference("NAP_fadeTime");
				mSnoozeLengthPref = findPreference("NAP_snoozeLength");
				mNumSnoozesPref = findPreference("NAP_numSnoozes");
				mAutoDismiss = findPreference("NAP_autoDismiss");
				mAutoSnooze = findPreference("NAP_autoSnooze");
				mOverrideRing = findPreference("NAP_overrideRing");
				mIndVolume = findPreference("NAP_indVolume");
				mVolume = findPreference("NAP_volume");
				mFlashLight = findPreference("NAP_flashLight");	
		
			try {
						//default ring volume
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
						// Volume falls back to 7 when nothing has been saved.
						mVolume.setVolume(prefs.getInt("NAP_alarmVolumeInt", 7));

						// The saved sound, null for silent.
						String savedUri = prefs.getString("NAP_alarmUri", "content://settings/system/alarm_alert");
						// The stored "silent" marker maps back to a null URI, the same form the
						// ringtone picker returns for silence; if resolving the title throws, the
						// summary stays as defined in the XML.
						mAlertUri = savedUri.equals("silent") ? null : Uri.parse(savedUri);
				     Ringtone ringTone= RingtoneManager.getRingtone(getContext(), mAlertUri);
			               mAlarmPref.setSummary(ringTone.getTitle(getContext()));
	            			
	                } catch (Exception e) {

	                }
		
		        // Each list's stored value is turned into its position by findIndexOfValue, and
		        // that position indexes the display entries for the summary. All lists share one
		        // try, so an exception on one skips the summaries of the lists after it.
		        try {
		        	int index;
		        	if (mMathDifficultyPref.getValue() != null ) {
		        		index = mMathDifficultyPref.findIndexOfValue(mMathDifficultyPref.getValue());
		        		mMathDifficultyPref.setSummary(mMathDifficultyPref.getEntries()[index]);
		        	}
		        	if (mNumberCorrect.getValue() != null ) {
		        		index = mNumberCorrect.findIndexOfValue(mNumberCorrect.getValue());
		        		mNumberCorrect.setSummary(mNumberCorrect.getEntries()[index]);
		        	}
		        	if (mNumberCorrectSnooze.getValue() != null ) {
		        		index = mNumberCorrectSnooze.findIndexOfValue(mNumberCorrectSnooze.getValue());
		        		mNumberCorrectSnooze.setSummary(mNumberCorrectSnooze.getEntries()[index]);
		        	}
		        	if (mUseMusicPref.getValue() != null) {
		        		index = mUseMusicPref.findIndexOfValue(mUseMusicPref.getValue());
		        		mUseMusicPref.setSummary(mUseMusicPref.getEntries()[index]);
		        	}
		        	if (mFadeTimePref.getValue() != null ) {
		        		index = mFadeTimePref.findIndexOfValue(mFadeTimePref.getValue());
		        		mFadeTimePref.setSummary(mFadeTimePref.getEntries()[index]);
		        	}
		        	if (mSnoozeLengthPref.getValue() != null ) {
		        		index = mSnoozeLengthPref.findIndexOfValue(mSnoozeLengthPref.getValue());
		        		mSnoozeLengthPref.setSummary(mSnoozeLengthPref.getEntries()[index]);
		        	}
		        	if (mNumSnoozesPref.getValue() != null ) {
		        		index = mNumSnoozesPref.findIndexOfValue(mNumSnoozesPref.getValue());
		        		mNumSnoozesPref.setSummary(mNumSnoozesPref.getEntries()[index]);
	        		
		        	}
					if (mFlashLight.getValue() != null ) {
						index = mFlashLight.findIndexOfValue(mFlashLight.getValue());
						mFlashLight.setSummary(mFlashLight.getEntries()[index]);

					}
		        } catch (Exception e) {
		        }

		    		// Chooses the selectable sound source from the stored mode: "1" or "3" enable
		    		// the music browser, "4" or "5" the installed-app list, anything else the
		    		// ringtone row. For example "5" enables only the app list and starts loading
		    		// apps.
		    		if (mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
		    			mAlarmPref.setEnabled(false);
		    			mMusicAlarmPref.setEnabled(true);
				        mAppAlarmPref.setEnabled(false);
		    	    	    try {
		    	    	    	Ringtone ringTone= RingtoneManager.getRingtone(getContext(), mAlertUri);
		    	    	    	// The music row shows the title of the same saved URI the ringtone
		    	    	    	// row uses.
		    	    	    	mMusicAlarmPref.setSummary(ringTone.getTitle(getContext()));
		    	    	    } catch (Exception e) {
							}
		    		} else if (mUseMusicPref.getValue().equals("4") || mUseMusicPref.getValue().equals("5")) {
		    			mAlarmPref.setEnabled(false);
		    			mMusicAlarmPref.setEnabled(false);
		    			mAppAlarmPref.setEnabled(true);
		    			loadApps(pm);
		    		} else {
		    			mAlarmPref.setEnabled(true);
		    			mMusicAlarmPref.setEnabled(false);
		    			mAppAlarmPref.setEnabled(false);
		    		}
		        	
		        	// Fade-in is available only for modes "2", "3" and "5", so "3" enables both
		        	// the music browser and fading while "1" enables the music browser alone.
		        	if (!(mUseMusicPref.getValue().equals("2") || mUseMusicPref.getValue().equals("3") || mUseMusicPref.getValue().equals("5"))) 
			        	 mFadeTimePref.setEnabled(false);
		        	else
			        	 mFadeTimePref.setEnabled(true);
		        	
		        //enable disable options
					enableDisableOptions();

		        //listen for changes to the text
		        mUseMusicPref.setOnPreferenceChangeListener(this);
		        // Each of these routes into onPreferenceChange, which updates the summary before
		        // the new value is stored.
		        mMathDifficultyPref.setOnPreferenceChangeListener(this);
		        mNumberCorrect.setOnPreferenceChangeListener(this);
		        mNumberCorrectSnooze.setOnPreferenceChangeListener(this);
		        mFadeTimePref.setOnPreferenceChangeListener(this);
		        mSnoozeLengthPref.setOnPreferenceChangeListener(this);
		        mNumSnoozesPref.setOnPreferenceChangeListener(this);
				mFlashLight.setOnPreferenceChangeListener(this);
				mAppAlarmPref.setOnPreferenceChangeListener(this);

		        // By the time onPreferenceClick runs the checkbox has already toggled, so
		        // enableDisableOptions reads the new state.
		        mUseMathPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions();
		        			return true;
		        	}
		        });
		        
		        mAllowSnoozePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions();
		        		return true;
		        	}
		        });


		        mUseMathSnoozePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions();
						return true;
					}
				});

		        mIndVolume.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions();
						return true;
					}
				});

		        //music alarm
		            mMusicAlarmPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		                public boolean onPreferenceClick(Preference preference) {

		                	// The browser's result returns to onActivityResult under request code
		                	// 3333; the reminder summary below is set at click time and is
		                	// overwritten with the track title once one is picked.
		                	if (mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
		                	   Intent i = new Intent(getContext(), MusicBrowserActivity.class);
		                	    startActivityForResult(i,3333);
		                	}
		                	preference.setSummary("Be sure to test alarm!");

			               	   return true;
		               }
		                });   
		}
		
		@Override
		public void onDisplayPreferenceDialog(Preference preference) {

			DialogFragment dialogFragment = null;
			// Only TimePreference gets the custom dialog; other dialog preferences, such as the
			// lists, fall through to the library's default handling.
			if (preference instanceof TimePreference) {
				dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());
			}

			if (dialogFragment != null) {
				// The target fragment lets the dialog reach its preference through this fragment,
				// and the tag matches the one the preference library uses for its dialogs.
				dialogFragment.setTargetFragment(this, 0);
				dialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
			} else {
				super.onDisplayPreferenceDialog(preference);
			}
		}

            @Override
        	public boolean onPreferenceTreeClick(Preference preference) {
                    // The nap sound row is handled here rather than by a listener: it opens the
                    // system ringtone picker, and returning true ends further handling of the
                    // click.
                    if(preference.getKey().equals("NAP_alarm")) {
                    		
                    		startRingTone();
                    		return true;
                    	}
                	
                	return super.onPreferenceTreeClick(preference);
            }
			
			//listen for custom changes...
            @Override
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	                // The summary is built from newValue because the preference still holds the
	                // old value at this point; returning true at the end lets the new value be
	                // stored.
	                if(preference == mUseMusicPref) {
	                        if (newValue.equals("1") || newValue.equals("3")) {
	                        		mAlarmPref.setEnabled(false);
	                        		mMusicAlarmPref.setEnabled(true);
	                        		mAppAlarmPref.setEnabled(false);
	                	    } else if (newValue.equals("4") || newValue.equals("5")) {
					      // The warning appears, and the app list is reloaded, each time an
					      // app-based mode is chosen.
					      showWarningDialog();
		                              mAlarmPref.setEnabled(false);
		                              mMusicAlarmPref.setEnabled(false);
		                              mAppAlarmPref.setEnabled(true);
		                              loadApps(pm);
	                        } else {
	                                 // not music, enable alarm selection
	                                 mAlarmPref.setEnabled(true);
	                                 mMusicAlarmPref.setEnabled(false);
					 mAppAlarmPref.setEnabled(false);
	                        }
	                         
	                	if (newValue.equals("2") || newValue.equals("3") || newValue.equals("5"))
	                		mFadeTimePref.setEnabled(true);
	                	else
	                		mFadeTimePref.setEnabled(false);
	    	                
	                        ListPreference lp = (ListPreference) preference;
	                        // newValue is an entry value string, and its index selects the
	                        // matching display entry, so the third value shows the third entry.
	                        int index = lp.findIndexOfValue((String)newValue);
	                        lp.setSummary(lp.getEntries()[index]);
	                        
	                }  else if(preference == mMathDifficultyPref) {
	                		ListPreference lp = (ListPreference) preference;
	                		int index = lp.findIndexOfValue((String)newValue);
	                        lp.setSummary(lp.getEntries()[index]);
	                     	
	                } else if(preference == mNumberCorrect) {
	                	ListPreference lp = (ListPreference) preference; 
	                	int index = lp.findIndexOfValue((String)newValue);
	                    lp.setSummary(lp.getEntries()[index]);
	                	                        
	                } else if(preference == mNumberCorrectSnooze) {
	                	ListPreference lp = (ListPreference) preference;
	                	int index = lp.findIndexOfValue((String)newValue);
	                    lp.setSummary(lp.getEntries()[index]);
	                     
	                } else if(preference == mAppAlarmPref) {
				    	    		ListPreference lp = (ListPreference) preference;

		            		int index = lp.findIndexOfValue((String)newValue);

               	            		lp.setSummary(lp.getEntries()[index]);
	                } else if(preference == mFadeTimePref || preference == mSnoozeLengthPref || preference == mNumSnoozesPref || preference == mFlashLight) {
	                	ListPreference lp = (ListPreference) preference;
	                	int index = lp.findIndexOfValue((String)newValue);
	                    lp.setSummary(lp.getEntries()[index]);
	                     
	                }
	                
	                return true; 
	        }
	            
		//disable what you don't need. Enable what you do
        public void enableDisableOptions() {
	        //enable disable math options
            if (mUseMathPref.isChecked()) {
        		mMathDifficultyPref.setEnabled(true);	
	        	mNumberCorrect.setEnabled(true);
	        	mNewProblems.setEnabled(true);
	        	// Math-on-snooze and auto-snooze depend on snooze being allowed, and
	        	// numbers-correct-for-snooze needs math, math-on-snooze and allow-snooze all
	        	// checked.
	        	if (mAllowSnoozePref.isChecked()) {
		        	mUseMathSnoozePref.setEnabled(true);
					mAutoSnooze.setEnabled(true);
				} else {
		        	mUseMathSnoozePref.setEnabled(false);
					mAutoSnooze.setEnabled(false);
				}
	        	if (mUseMathSnoozePref.isChecked() && mAllowSnoozePref.isChecked())
	        		mNumberCorrectSnooze.setEnabled(true);
	        	else
					mNumberCorrectSnooze.setEnabled(false);
			        	
        	} else {
		        // With math off, every math option is disabled whatever the snooze settings are.
		        mUseMathSnoozePref.setEnabled(false);
		        mMathDifficultyPref.setEnabled(false);	
	        	mNumberCorrect.setEnabled(false);
	        	mNumberCorrectSnooze.setEnabled(false);
	        	mNewProblems.setEnabled(false);
        	}
        	//enable snooze options only if allow snooze is checked
	        if (mAllowSnoozePref.isChecked()) {
	        	//enable snooze length and snooze options
	        	mSnoozeLengthPref.setEnabled(true);
	        	mNumSnoozesPref.setEnabled(true);
				// This pass sets auto-snooze again from allow-snooze alone, so its final state
				// never depends on the math checkbox.
				mAutoSnooze.setEnabled(true);
	        } else {
	        	mSnoozeLengthPref.setEnabled(false);
	        	mNumSnoozesPref.setEnabled(false);
				mAutoSnooze.setEnabled(false);
	        }
			// The volume slider is usable only while individual volume is checked.
			if (mIndVolume.isChecked()) {
				mVolume.setEnabled(true);
			} else {
				mVolume.setEnabled(false);
			}
	    
        }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

                  // 3333 is the music browser's result, whose chosen track arrives as the intent's
                  // data URI.
                  if(requestCode == 3333)
                  {
                          if(resultCode == Activity.RESULT_OK)
                          {
                        	   // The result is applied only while a music mode is still selected.
                        	   if (mUseMusicPref.getValue().equals("1") || mUseMusicPref.getValue().equals("3")) {
                        	        Uri alertURI = data.getData();
                        	        Ringtone ringTone= RingtoneManager.getRingtone(getContext(), alertURI);
                        	        String title= ringTone.getTitle(getContext());
                        	        //update both to know for sure..
					mAlertUri = alertURI;  	
					// Both summaries take the title because the ringtone and music rows share the
					// one saved URI.
					mAlarmPref.setSummary(title); 
                                	mMusicAlarmPref.setSummary(title);

                           		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                           		// commit writes synchronously, so the URI is stored before this
                           		// method returns.
                           		prefs.edit().putString("NAP_alarmUri", mAlertUri.toString()).commit();
                            
                            Log.e("setting text");
                            }
                          }
                          
					//setting default alarm 	
                      } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {    
		            try {
		    	    	    // 100 is the ringtone picker started by startRingTone; a null picked
		    	    	    // URI means silent and is saved as "silent", which onCreatePreferences
		    	    	    // maps back to null.
		    	    	    Uri alertURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);                          
		    	    	    Ringtone ringTone= RingtoneManager.getRingtone(getContext(), alertURI);
		    	    	    String title= ringTone.getTitle(getContext());  
		    	    	    
		    	        //set summary, then save URI
                        	mAlarmPref.setSummary(title);
                        	mAlertUri = alertURI;  
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            settings.edit().putString("NAP_alarmUri", mAlertUri == null ? "silent" : mAlertUri.toString()).commit();		
            	            } catch (Exception e) {}
                      }
                  }

	private void showWarningDialog() {
             // Not cancelable, so it closes only through OK, whose handler adds nothing beyond the
             // default dismissal.
             final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
             builder.setMessage("WARNING!!!\n-THIS FEATURE IS BETA!!! \n-If set application requires a data connection (i.e. Pandora) one must be present to work! \n-If using this feature I recommend setting a backup alarm just in case!")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                     new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialogInterface, int i) {
                     }
                   });
            builder.create().show();
         }

	private void loadApps(PackageManager pm){
	       // Indeterminate and not cancelable, so it stays up until the thread below dismisses it.
	       dialog = ProgressDialog.show(getContext(), "Please Wait!",
	               "Loading installed applications, this will take some time and can not be stopped...", true, false);

	    	Thread thread = new Thread()   
	    	{
	    	        @Override
	    	        public void run() {
				    try{
					    // Flag 0 requests the installed applications without extra metadata; the
					    // label lookup then runs once per app.
					    List<ApplicationInfo> apps = pm.getInstalledApplications(0);

					    System.out.println("How many Applications are installed "+apps.size());
				    	CharSequence[] appName=new CharSequence[apps.size()];
				    	CharSequence[] pkgName=new CharSequence[apps.size()];
					    for (int i=0;i<apps.size();i++)
						    {

						    // When the label can't be read, the package name serves as both label
						    // and value; if even that fails, a placeholder with value "hide" fills
						    // the slot so both arrays keep one entry per app.
						    try {
							appName[i] = pm.getApplicationLabel(apps.get(i));
							pkgName[i] = apps.get(i).packageName;
						    } catch (Exception e) {
							    try {
								    Log.e("Error, could not get pkg name! " + e);
								if (apps.get(i).packageName != null) {
									appName[i] = apps.get(i).packageName;
									pkgName[i] = apps.get(i).packageName;
								} else {
									appName[i] = "z_error_getting_app";
									pkgName[i] = "hide";
								}
							} catch (Exception f) {
							    Log.e("Error, could not find pkg info! " + f);
							    appName[i] = "z_error_getting_app";
							    pkgName[i] = "hide";
							}
						   }
					    }

						// Only the copies are reordered; the original arrays keep label and
						// package at matching positions and act as the lookup table for the
						// pairing loop.
						CharSequence[] appName2 = appName.clone();
					    CharSequence[] pkgName2 = pkgName.clone();

				    	try {
					    // Sorting needs the labels to be mutually comparable; if it throws, the
					    // copy keeps install order and the pairing loop still matches each label
					    // to its package.
					    Arrays.sort(appName2);
				    	} catch (Exception e) {
					    Log.e("Exception sorting app list: " + e);
				    	}

						// match each sorted label back to its package name
						for (int i=0;i<appName2.length;i++) {
							try {
								if (appName2[i] == null || pkgName2[i] == null  ) {
									appName[i] = "z_error_getting_app";
									pkgName[i] = "hide";
									Log.e("setting app to error: " + i);
								} else {
									for (int j = 0; j < appName2.length; j++) {
										// Matching is by reference, since the sorted copy holds
										// the same label objects as the original array. A label
										// sorted to position 0 that sat at position 12 takes
										// pkgName[12]; repeated placeholder literals share one
										// reference but all map to "hide".
										if (appName2[i] == appName[j]) {
											pkgName2[i] = pkgName[j];
										}
									}
								}
							} catch (Exception e) {

							}
						}
				
	                    // The sorted labels become the list entries and the matched package names
	                    // their values, so choosing an app stores its package name.
	                    setAppName(appName2);
					    setPkgName(pkgName2);    
						
	                    } catch (Exception e) {
	                    }
	                    
	                     // Runs whether or not the list loaded, since the catch above absorbs any
	                     // failure, so the blocking dialog always goes away.
	                     if(dialog != null)
	                     {
	                     	    dialog.dismiss();
	                     }
	                }   	
	        };
	
	        thread.start(); 
	    
			}

			/**
			 * The stored labels become the visible entries of the app list preference.
			 */
			private void setAppName(CharSequence[] appName) {
				this.appName = appName;
				mAppAlarmPref.setEntries(this.appName);
			}

			/**
			 * The package names become the stored values, aligned by position with the entries set
			 * in setAppName.
			 */
			private void setPkgName(CharSequence[] pkgName) {
				this.pkgName = pkgName;
				mAppAlarmPref.setEntryValues(this.pkgName);
			}

		/**
		 * Results return with request code 100. The default is the alarm sound, the existing
		 * selection is the nap's sound, and silent is offered as a choice.
		 */
		private void startRingTone()
    	{
            // TYPE_ALL lets the picker offer ringtone, notification and alarm sounds together, and
            // a null mAlertUri preselects the silent choice.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_ALARM_ALERT_URI);
	        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlertUri);
	        startActivityForResult(intent, 100);
    	}
		}
		
}
