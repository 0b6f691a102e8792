/*
 * Builds a settings screen for choosing which installed app each dock button opens, what happens
 * when the device is plugged in, and the plug-in start and stop times. onCreate applies the saved
 * language, shows a blocking progress dialog and scans installed apps on a background thread. That
 * thread builds label and package arrays sorted by label and hands them to setAppName and
 * setPkgName, which fill the static lists and their auto-run copies; it then dismisses the dialog
 * and builds the screen. createPreferenceHierarchy reads those arrays, so it runs only after they
 * are set. The plug-in times live in shared preferences and in static fields that updateTime
 * reloads and the time pickers write back.
 */
package com.vp.alarmClockPlusV2;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnPreferenceChangeListener so each list preference can show the chosen entry's label
 * as its summary.
 */
public class DockSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Sorted app labels shared by the music, media and home lists; static, so they outlive one
	 * activity instance and are replaced on each scan.
	 */
	private static CharSequence[] appName = null;
	/**
	 * Package names aligned index by index with appName; these are the values stored under each
	 * list's key.
	 */
	private static CharSequence[] pkgName = null;
	private ProgressDialog dialog;
	/**
	 * Keys for the three button app choices; each stores a package name, "default" or "hide".
	 */
	static final String SELECTED_MUSIC_APP = "music_app";
	static final String SELECTED_MEDIA_APP = "media_app";
	static final String SELECTED_HOME_APP = "home_app";
	
	static final String AUTO_RUN_APP = "auto_run_app";
	/**
	 * Copies of appName and pkgName whose first two slots createPreferenceHierarchy overwrites, so
	 * the auto-run list can differ from the button lists without changing them.
	 */
	private static CharSequence[] autoRunAppNames = null;
	private static CharSequence[] autoRunAppPkgs = null;
	
	/**
	 * Plug-in window as 24-hour hour and minute; updateTime reloads these from shared preferences
	 * and the time pickers overwrite them before saving.
	 */
	static private int plugInStartHour, plugInStartMinute, plugInStopHour, plugInStopMinute;
	
	private CheckBoxPreference usePlugInTimes;
	/**
	 * Plain rows that store nothing themselves; clicks reach onPreferenceTreeClick, which opens a
	 * time picker, and their summaries show the formatted time.
	 */
	private Preference plugInStartTimePref, plugInStopTimePref;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		//Set the language!
		try {
			// Any value other than "system" is taken as a language code and applied to this
			// context's resources before any string is loaded, so the dialog text below already
			// uses it; if anything throws, the system language stays.
			String prefLanguage = PreferenceManager.getDefaultSharedPreferences(DockSettingsActivity.this).getString("acp_language", "system");
	        if(!prefLanguage.equals("system"))
	        {
	        	Locale locale = new Locale(prefLanguage); 
	        	Locale.setDefault(locale);
	        	Configuration config = new Configuration();
	        	config.locale = locale;
	        	getBaseContext().getResources().updateConfiguration(config, null);
	        }
		} catch(Exception e)
		{
		}
        
        // Indeterminate, non-cancelable dialog shown while the app list loads; the worker thread
        // dismisses it.
        dialog = ProgressDialog.show(DockSettingsActivity.this, getString(R.string.Please_wait), getString(R.string.Loading_installed), true, false);
        
        // The package scan runs on a separate thread so the dialog can appear while it works.
        new Thread() {
            public void run() {
            	
            	try {
            		PackageManager pm = getPackageManager();
            		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
            		// set aside two extra slots for "stock behavior"
            		CharSequence names[] = new CharSequence[apps.size()+2];
            		// With 40 installed apps both arrays hold 42 entries, and app i lands at index
            		// i+2.
            		CharSequence pkgs[] = new CharSequence[apps.size()+2];
            		// Add two options before the app list:
            		// stock behavior, and don't launch anything
            		names[0] = "(default)";
            		pkgs[0] = "default";
            		names[1] = "(hide button)";
            		pkgs[1] = "hide";
            		for(int i=0;i<apps.size();i++) {
            			// offset by the extra slots to make room for default and hide
            			int o = i+2;
            			// try/catch block so one bad app name won't skip the rest
            			try {
            				names[o] = pm.getApplicationLabel(apps.get(i));
            				pkgs[o] = apps.get(i).packageName;
            			}catch(Exception ep) {
            				// If the label lookup throws, the package name stands in for both
            				// label and value; if even that is null the entry becomes the error
            				// label with value "hide".
            				Log.e("com.vp.alarmClockPlusV2", "Error, could not get pkg name! " + ep);
            				try {
            					if(apps.get(i).packageName != null)
            					{
            						names[o] = apps.get(i).packageName;
            						pkgs[o] = apps.get(i).packageName;
            					}
            					else {
                					names[o] = "z_error_getting_app";
                					pkgs[o] = "hide";            							
            					}
            				}catch(Exception e){
    	    					Log.e("com.vp.alarmClockPlusV2", "Error, could not find pkg info! " + e);
            					names[o] = "z_error_getting_app";
            					pkgs[o] = "hide";
            				}
            			}
            		}
	            	// clone from names to keep sorted list and unsorted with package names
	            	// the second list never gets sorted, but shares order with the first list
	            	CharSequence[] appsSorted = names.clone();
	            	// names and pkgs stay unsorted so each sorted label can be traced back to its
	            	// original slot and package.
	            	CharSequence[] pkgSorted = pkgs.clone();

	            	// Sorts by the labels' natural order; a null label, or labels of types that
	            	// cannot be compared with each other, make sort throw and can leave appsSorted
	            	// partly or wholly in scan order. The identity match below still pairs each
	            	// label with its own package either way.
	            	try {
	            		Arrays.sort(appsSorted);
	            	} catch (Exception e) {
	            		// sort didn't work! do nothing. can handle it.
	            		Log.e("com.vp.alarmClockPlusV2", "Exception sorting app list: "+e);
	            	}
	            	
	            	// Find the pkg name that matches each sorted label and record it
	            	for(int i=0;i<appsSorted.length;i++) {
	            		try {
		            		// Example: names ["(default)", "(hide button)", "Zeta", "Alpha"] with
		            		// pkgs ["default", "hide", "z.pkg", "a.pkg"] sort to [..., "Alpha",
		            		// "Zeta"]; for i = 2 the inner loop finds "Alpha" at names[3] and sets
		            		// pkgSorted[2] to "a.pkg". The inner loop does not stop early, so when
		            		// one object sits in several slots the last match wins.
		            		if(appsSorted[i] != null && pkgSorted[i] != null)
		            		{
			            		// The comparison uses ==. Sorting only moves the same object
			            		// references, so identity finds the exact slot each label came
			            		// from in names.
			            		for(int j=0;j<appsSorted.length;j++) {
			            			// find the matching label from the original list
			            			if(appsSorted[i] == names[j]) {
			            				// set the corresponding pkg name
			            				pkgSorted[i] = pkgs[j];
			            			}
			            		}
			            		
		            		}
		            		else { // if the label is null OR pkg is null, set to error.
		            			// Null slots get the same placeholder as a failed lookup, so every
		            			// list entry has both a label and a value.
		            			appsSorted[i] = "z_error_getting_app";
		            			pkgSorted[i] = "hide";
            					Log.e("com.vp.alarmClockPlusV2", "setting app to error: " + i);
		            		}
	            		}catch(Exception e) {
	    					Log.e("com.vp.AlarmClockPlusV2", "Error getting application! " + e);
	            		}
	            	}
	            	
	            	// store the sorted arrays for the preference lists
	            	setAppName(appsSorted);
	            	// Both setters also make the auto-run copies, so they must run before the
	            	// screen is built.
	            	setPkgName(pkgSorted);
            	} catch(Exception e){
            		// A failure here leaves appName and pkgName as they were before this scan, yet
            		// the screen is still built below.
            		Log.e("com.vp.alarmClockPlusV2", "General Exception: " + e);
            	}
        		
        		// Dismissal and screen building run whether or not the scan succeeded.
        		if(dialog != null)
        			dialog.dismiss();
        		setPreferenceScreen(createPreferenceHierarchy());
            }
        }.start();
      
    }
    
	/**
	 * Builds the screen from the scanned arrays: one category with the three button app lists and
	 * the alarm button checkbox, then one with the plugged-in action, auto-run app, use-times
	 * checkbox and the two time rows. It ends by syncing the time rows' enabled state and
	 * summaries.
	 */
	private PreferenceScreen createPreferenceHierarchy() 
	{
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Inline preferences
		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.Choose_button_applications);
		root.addPreference(inlinePrefCat);

		// Music player application list
		ListPreference musicPref = new ListPreference(this);
		musicPref.setOrder(Integer.MAX_VALUE);
		// Labels and values come from arrays sorted together, so entry i's label names the package
		// stored as value i; the default "default" is the value of the fixed "(default)" entry.
		musicPref.setEntries(appName);
		musicPref.setEntryValues(pkgName);
		musicPref.setDialogTitle(R.string.Select_music_player_app);
		musicPref.setKey(SELECTED_MUSIC_APP);
		musicPref.setDefaultValue("default");
		musicPref.setSummary(R.string.Select_music_player_app);
		musicPref.setTitle(R.string.Select_music_player_app);
		musicPref.setOnPreferenceChangeListener(this);       
		inlinePrefCat.addPreference(musicPref);

		// Media application list
		ListPreference mediaPref = new ListPreference(this);
		mediaPref.setOrder(Integer.MAX_VALUE);
		mediaPref.setEntries(appName);
		mediaPref.setEntryValues(pkgName);
		mediaPref.setDialogTitle(R.string.Select_media_app);
		mediaPref.setKey(SELECTED_MEDIA_APP);
		mediaPref.setDefaultValue("default");
		mediaPref.setSummary(R.string.Select_media_app);
		mediaPref.setTitle(R.string.Select_media_app);
		mediaPref.setOnPreferenceChangeListener(this);
		inlinePrefCat.addPreference(mediaPref);
		
		// Home application list
		ListPreference homePref = new ListPreference(this);
		homePref.setOrder(Integer.MAX_VALUE);
		homePref.setEntries(appName);
		homePref.setEntryValues(pkgName);
		homePref.setDialogTitle(R.string.Select_home_app);
		homePref.setKey(SELECTED_HOME_APP);
		homePref.setDefaultValue("default");
		homePref.setSummary(R.string.Select_home_app);
		homePref.setTitle(R.string.Select_home_app);
		homePref.setOnPreferenceChangeListener(this);
		inlinePrefCat.addPreference(homePref);
		
		// Alarm button visible or hidden?
		CheckBoxPreference alarmCheckboxPref = new CheckBoxPreference(this);
		alarmCheckboxPref.setKey("show_alarmButton");
		alarmCheckboxPref.setTitle(R.string.Show_alarm_button);
		alarmCheckboxPref.setSummary(R.string.Show_alarm_button_summary);
		alarmCheckboxPref.setDefaultValue(true);
		inlinePrefCat.addPreference(alarmCheckboxPref);
		
		// more options, rarely used stuff
		inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle(R.string.More_options);
		root.addPreference(inlinePrefCat);
		
	    // Fixed three-way plugged-in action; the labels are localized, while the stored values are
	    // always "nothing", "dim" or "screensaver".
	    CharSequence labels[] = new CharSequence[3];
	    CharSequence values[] = new CharSequence[3];
	    labels[0] = getString(R.string.Do_Nothing);
	    labels[1] = getString(R.string.Dim_Screen);
	    labels[2] = getString(R.string.Launch_Screensaver);
	    values[0] = "nothing";
	    values[1] = "dim";
	    values[2] = "screensaver";
		ListPreference actionPref = new ListPreference(this);
		actionPref.setOrder(Integer.MAX_VALUE);
		actionPref.setEntries(labels);
		actionPref.setEntryValues(values);
		actionPref.setDialogTitle(R.string.Plugged_in_action_summary);
		actionPref.setKey("auto_run");
		actionPref.setDefaultValue("nothing");
		actionPref.setSummary(R.string.Plugged_in_action_summary);
		actionPref.setTitle(R.string.Plugged_in_action);
		actionPref.setOnPreferenceChangeListener(this);
		inlinePrefCat.addPreference(actionPref);

		try {
			// Replace the first two entries with "this app" and "nothing" options;
			// the string "nothing" corresponds to no action or no app.
			autoRunAppNames[0] = "This App";
			// Choosing "This App" stores this app's own package name.
			autoRunAppPkgs[0] = "com.vp.alarmClockPlusV2";
			
			// app names and pkg names started filled up with default/hide
			autoRunAppNames[1] = "Nothing";
			autoRunAppPkgs[1] = "nothing";			
		}catch(Exception e) {
			Log.e("AlarmClockPlusV2 Settings", "error setting up auto-run list! " + e);
		}
		
		// Automatically launched application
		ListPreference autoStartPref = new ListPreference(this);
		autoStartPref.setOrder(Integer.MAX_VALUE);
		autoStartPref.setEntries(autoRunAppNames);
		autoStartPref.setEntryValues(autoRunAppPkgs);
		autoStartPref.setDialogTitle("Start App when Plugged In");
		autoStartPref.setKey(AUTO_RUN_APP);
		// The default "nothing" matches the value written into slot 1 above.
		autoStartPref.setDefaultValue("nothing");
		autoStartPref.setSummary("Start App when Plugged In");
		autoStartPref.setTitle(R.string.Plugged_in_app);
		autoStartPref.setOnPreferenceChangeListener(this);       
		inlinePrefCat.addPreference(autoStartPref);			
		
		usePlugInTimes = new CheckBoxPreference(this);
		usePlugInTimes.setKey("use_plugInTimes");
		usePlugInTimes.setTitle(R.string.Use_plugged_in_times);
		usePlugInTimes.setSummary(R.string.Use_plugged_in_times_summary);
		usePlugInTimes.setDefaultValue(true);
		// The checkbox has already toggled when this click listener runs, so enableDisableOptions
		// sees the new state.
		usePlugInTimes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				enableDisableOptions();
				return true;
			}
		});
		inlinePrefCat.addPreference(usePlugInTimes);
		
		plugInStartTimePref = new Preference(this);
		plugInStartTimePref.setTitle(R.string.Plugged_in_start_time);
		inlinePrefCat.addPreference(plugInStartTimePref);

		plugInStopTimePref = new Preference(this);
		plugInStopTimePref.setTitle(R.string.Plugged_in_stop_time);
		inlinePrefCat.addPreference(plugInStopTimePref);
		
		// click checkbox. enable or disable these options as appropriate.
		enableDisableOptions();
		
		// Loads the stored times into the static fields and shows them as summaries; the pickers
		// start from those fields.
		updateTime();

		return root;
	}

	  /**
	   * Runs before a list's new value is saved: finds the index of the chosen value and shows
	   * that entry's label as the summary, and returning true lets the value be stored. Only list
	   * preferences register this listener, so the cast holds.
	   */
	  public boolean onPreferenceChange(Preference preference, Object newValue)
	  {
	    ListPreference listPreference = (ListPreference) preference;
	    int index = listPreference.findIndexOfValue((String)newValue);
	    listPreference.setSummary(listPreference.getEntries()[index]);
	    return true;
	  }
	
	/**
	 * Identity checks against the two time rows pick which dialog to open, seeded with the current
	 * static hour and minute and the device's 12- or 24-hour setting; every click still goes on to
	 * the superclass.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// check to see if we selected a time preference, and if so, show the time picker
		if (preference == plugInStartTimePref) {
			TimePickerDialog d = new TimePickerDialog(this, new startTimePickerListener(),
					plugInStartHour, plugInStartMinute, DateFormat.is24HourFormat(this));
			d.show();
		}else if (preference == plugInStopTimePref){
			TimePickerDialog d = new TimePickerDialog(this, new stopTimePickerListener(),
					plugInStopHour, plugInStopMinute, DateFormat.is24HourFormat(this));
			d.show(); 
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}	
	
	
	/**
	 * The picked time goes into the static fields, is committed by setPlugInTimes, then updateTime
	 * reloads and redisplays it; setPlugInTimes must come first, since updateTime overwrites the
	 * fields from storage.
	 */
	class startTimePickerListener implements TimePickerDialog.OnTimeSetListener {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			plugInStartHour = hourOfDay;
			plugInStartMinute = minute;

			setPlugInTimes();
			updateTime();
		}
	}
	
	/**
	 * Same flow as startTimePickerListener, for the stop time.
	 */
	class stopTimePickerListener implements TimePickerDialog.OnTimeSetListener {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			plugInStopHour = hourOfDay;
			plugInStopMinute = minute;

			setPlugInTimes();
			updateTime();
		}
	}
	
	/**
	 * Reads all four values from shared preferences, defaulting to 19:00 start and 1:00 stop, and
	 * sets each row's summary through Alarms.formatTime with a DaysOfWeek built from 0.
	 */
	private void updateTime() {
		final Alarm.DaysOfWeek weekDays = new Alarm.DaysOfWeek(0);
		plugInStartHour = PreferenceManager.getDefaultSharedPreferences(this).getInt("plugInStartHour", 19);
		plugInStartMinute = PreferenceManager.getDefaultSharedPreferences(this).getInt("plugInStartMinute", 0);
		plugInStopHour = PreferenceManager.getDefaultSharedPreferences(this).getInt("plugInStopHour", 1);
		plugInStopMinute = PreferenceManager.getDefaultSharedPreferences(this).getInt("plugInStopMinute", 0);

		plugInStartTimePref.setSummary(Alarms.formatTime(this, plugInStartHour, plugInStartMinute, weekDays));
		plugInStopTimePref.setSummary(Alarms.formatTime(this, plugInStopHour, plugInStopMinute, weekDays));
	}	

	/**
	 * Both time rows are enabled only while the use-times checkbox is checked.
	 */
	private void enableDisableOptions() {
		if(usePlugInTimes.isChecked()) {
			plugInStartTimePref.setEnabled(true);
	    	plugInStopTimePref.setEnabled(true);
		}
		else {
			plugInStartTimePref.setEnabled(false);
	    	plugInStopTimePref.setEnabled(false);
			
		}
			
	}
	
	/**
	 * Stores the array in the static field and keeps a separate clone for the auto-run list, whose
	 * first two slots are overwritten later.
	 */
	public void setAppName(CharSequence[] appName) {
		this.appName = appName;
		autoRunAppNames = appName.clone();
	}

	/**
	 * Same as setAppName, for the package values.
	 */
	public void setPkgName(CharSequence[] pkgName) {
		this.pkgName = pkgName;
		autoRunAppPkgs = pkgName.clone();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		dialog.dismiss();
	}

	/**
	 * Writes all four fields, each in its own committed edit, under the keys updateTime reads.
	 */
	private void setPlugInTimes() {
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("plugInStartHour", plugInStartHour).commit();
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("plugInStartMinute", plugInStartMinute).commit();
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("plugInStopHour", plugInStopHour).commit();
    	PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("plugInStopMinute", plugInStopMinute).commit();
	}
    
}
