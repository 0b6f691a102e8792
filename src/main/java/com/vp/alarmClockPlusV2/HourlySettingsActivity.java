/*
 * Builds, in code, a preference screen for hourly chimes. It has an on/off switch that schedules
 * or unschedules chimes, a chime-while-silent option, a mode list, ringtone and music pickers, and
 * an optional start/stop time window. enableDisableOptions works out which rows are usable from
 * the switch, the mode and the window box, and runs again after each of them changes. Picking a
 * mode also starts a preview through the single mMediaPlayer field, which is released on
 * completion, error, replacement and destroy. The window times sit in static fields loaded from
 * and saved to default shared preferences.
 */
package com.vp.alarmClockPlusV2;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Locale;

public class HourlySettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, MediaPlayer.OnCompletionListener {

	MediaPlayer mMediaPlayer;
	CheckBoxPreference hourlyChime, chimeWhileMuted;
	ListPreference chimeListPref;
	private Preference mMusicAlarmPref, chimeStartTimePref, chimeStopTimePref;			
	private AlarmPreference ringtonePref;
	private CheckBoxPreference useChimeTimes;
	/**
	 * These are static, so they outlive a single instance. updateTime loads them from preferences,
	 * the pickers change them, and setchimeTimes writes them back.
	 */
	private static int chimeStartHour;
	private static int chimeStartMinute;
	private static int chimeStopHour;
	private static int chimeStopMinute;
	/**
	 * The static block below runs once when the class loads. Any Throwable from the check,
	 * including a class-loading error, leaves speech marked unavailable, which relabels the speech
	 * modes at 246.
	 */
	private static boolean mTTSClassAvailable = false; 
	static {
		try {
			WrapTTS.checkAvailable();
			mTTSClassAvailable = true;
		} catch (Throwable e) {
			mTTSClassAvailable = false;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {   
			// The value "system" keeps the device locale. Any other value is applied before the
			// screen is built, so the getString calls below use that language. Exceptions are
			// ignored and the screen is built anyway.
			String sLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString("acp_language","system");
			if (!sLanguage.equals("system")) {
				Locale locale = new Locale(sLanguage);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
		} catch (Exception e) { }

		setPreferenceScreen(createPreferenceHierarchy());      
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig){
	}


	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);


		//
		// Hourly Chime Settings
		//
		PreferenceCategory hourlyChimeCat = new PreferenceCategory(this);
		hourlyChimeCat.setTitle(R.string.Hourly_Chime_Settings);
		root.addPreference(hourlyChimeCat);


		//* Use hourly settings
		hourlyChime = new CheckBoxPreference(this);
		// The key ties the checkbox to the "hourly_chime" entry in default shared preferences.
		hourlyChime.setKey("hourly_chime");
		hourlyChime.setTitle(R.string.Use_hourly_chime);
		hourlyChime.setDefaultValue(false);
		hourlyChime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				enableDisableOptions();
				// The click listener runs after the box has toggled, so isChecked already holds
				// the new state.
				if (hourlyChime.isChecked()) {
					Alarms.scheduleHourlyChimes(HourlySettingsActivity.this, true);
				} else {
					Alarms.unscheduleHourlyChimes(HourlySettingsActivity.this);
				}
				return true;
			}
		});
		hourlyChimeCat.addPreference(hourlyChime);

		//* Allow if silent
		chimeWhileMuted = new CheckBoxPreference(this);
		chimeWhileMuted.setKey("chime_in_silent");
		chimeWhileMuted.setTitle(R.string.Chime_in_silent_mode);
		chimeWhileMuted.setDefaultValue(true);
		hourlyChimeCat.addPreference(chimeWhileMuted);


		// Mode
		CharSequence[] entries = new CharSequence[7];
		CharSequence[] entryValues = new CharSequence[7];
		entries[0] = getString(R.string.Speak_time);
		entries[1] = getString(R.string.Speak_weather);
		entries[2] = getString(R.string.Speak_time_weather);
		entries[3] = getString(R.string.Use_ringtone);
		entries[4] = getString(R.string.Use_audio_music);
		entries[5] = "Grandfather Clock";
		entries[6] = "Big Ben";
		entryValues[0] = "time";
		entryValues[1] = "weather";
		entryValues[2] = "timeweather";
		entryValues[3] = "ringtone";
		entryValues[4] = "audio";
		entryValues[5] = "grandfather";
		entryValues[6] = "bigben";
		// Only the labels change; the values stay the same, so a saved "time" still resolves to an
		// entry.
		if (!mTTSClassAvailable) {
			entries[0] = "Speech Disabled";
			entries[1] = "Speech Disabled";
			entries[2] = "Speech Disabled";
		}

		//* Sound list
		chimeListPref = new ListPreference(this);
		chimeListPref.setEntries(entries);
		chimeListPref.setEntryValues(entryValues);
		chimeListPref.setDialogTitle(R.string.Select_an_option);
		chimeListPref.setKey("chime_value");
		chimeListPref.setDefaultValue("grandfather");
		chimeListPref.setTitle(R.string.Chime_Mode);
		chimeListPref.setOnPreferenceChangeListener(this);
		chimeListPref.setSummary(chimeListPref.getEntry());
		hourlyChimeCat.addPreference(chimeListPref);


		//* Ringtone picker
		ringtonePref = new AlarmPreference(this, null);
		ringtonePref.setKey("chime_ringtone");
		ringtonePref.setTitle("Ringtone");
		hourlyChimeCat.addPreference(ringtonePref);


		//* Music picker
		mMusicAlarmPref = new Preference(this, null);
		mMusicAlarmPref.setKey("chime_music");
		mMusicAlarmPref.setTitle(R.string.Select_music);

		mMusicAlarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(HourlySettingsActivity.this, MusicBrowserActivity.class);
				// The result arrives in onActivityResult under this request code.
				startActivityForResult(i, MUSIC_ACTIVITY_RESULT);
				return true;
			}
		});

		hourlyChimeCat.addPreference(mMusicAlarmPref);


		//* Use time window preference
		useChimeTimes = new CheckBoxPreference(this);
		useChimeTimes.setKey("use_chime_times");
		useChimeTimes.setTitle(R.string.Only_between_hours);
		useChimeTimes.setDefaultValue(false);
		useChimeTimes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				enableDisableOptions();
				return true;
			}
		});
		hourlyChimeCat.addPreference(useChimeTimes);


		// Neither time row has a key, so neither is persisted by itself. Their clicks are handled
		// in onPreferenceTreeClick, and the times are stored under separate keys by setchimeTimes.
		chimeStartTimePref = new Preference(this);
		chimeStartTimePref.setTitle(R.string.Chime_start_time);
		hourlyChimeCat.addPreference(chimeStartTimePref);

		chimeStopTimePref = new Preference(this);
		chimeStopTimePref.setTitle(R.string.Chime_stop_time);
		hourlyChimeCat.addPreference(chimeStopTimePref);


		// enable/disable prefs!
		updateTime();
		enableDisableOptions();

		// Restore ringtone url
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// chime_Uri is written in onDestroy. On first use the system alarm alert URI is the
		// default; an empty saved string leaves the preference's alert unset.
		String rt = preferences.getString("chime_Uri", "content://settings/system/alarm_alert");
		if (rt != null && !rt.equals("")) {
			ringtonePref.setAlert(Uri.parse(rt));
		}


		return root;

	}



	/**
	 * Starts from a baseline, then adjusts for the mode and the window box, and lets the master
	 * switch override everything. For example, with the switch on, mode "audio" and the window
	 * unchecked, the list, music picker, window box and silent option are enabled, while the
	 * ringtone and both time rows are disabled.
	 */
	private void enableDisableOptions(){

		chimeListPref.setEnabled(true);
		ringtonePref.setEnabled(false);
		mMusicAlarmPref.setEnabled(false);
		useChimeTimes.setEnabled(true);
		chimeStartTimePref.setEnabled(true);
		chimeStopTimePref.setEnabled(true);
		chimeWhileMuted.setEnabled(true);

		if(chimeListPref.getValue().equals("ringtone")){
			ringtonePref.setEnabled(true);
		} else if(chimeListPref.getValue().equals("audio")){
			mMusicAlarmPref.setEnabled(true);
		}

		if(useChimeTimes.isChecked()) {
			chimeStartTimePref.setEnabled(true);
			chimeStopTimePref.setEnabled(true);
		}else {
			chimeStartTimePref.setEnabled(false);
			chimeStopTimePref.setEnabled(false);
		}

		// Comes last so that an unchecked master switch disables every row, whatever was enabled
		// above.
		if (!hourlyChime.isChecked()) {
			chimeListPref.setEnabled(false);
			ringtonePref.setEnabled(false);
			mMusicAlarmPref.setEnabled(false);
			useChimeTimes.setEnabled(false);
			chimeStartTimePref.setEnabled(false);
			chimeStopTimePref.setEnabled(false);
			chimeWhileMuted.setEnabled(false);
		}

	}

	/**
	 * Registered only on chimeListPref, hence the cast. The new value is not stored yet when this
	 * runs, so enableDisableOptions still sees the old mode; the branch at 373 then sets the two
	 * pickers from newValue. Returning true lets the value be saved.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		ListPreference listPref = (ListPreference) preference;
		// The index of the value in entryValues gives the matching label in entries, which is
		// shown as the summary.
		int idx = listPref.findIndexOfValue((String)newValue);
		listPref.setSummary(listPref.getEntries()[idx]);
		enableDisableOptions();  

		doChime((String)newValue);

		if(newValue.equals("ringtone")){
			ringtonePref.setEnabled(true);
			mMusicAlarmPref.setEnabled(false);
		} else if(newValue.equals("audio")){
			ringtonePref.setEnabled(false);
			mMusicAlarmPref.setEnabled(true);
		} else {
			ringtonePref.setEnabled(false);
			mMusicAlarmPref.setEnabled(false);
		}

		return true;
	}



	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The time pickers open seeded with the current static times. Every click, handled or not,
		// is still passed to super.
		if (preference == chimeStartTimePref) {
			TimePickerDialog timePicker = new TimePickerDialog(this, new startTimePickerListener(), chimeStartHour, chimeStartMinute, DateFormat.is24HourFormat(this));
			timePicker.show();
		} else if (preference == chimeStopTimePref) {
			TimePickerDialog timePicker = new TimePickerDialog(this, new stopTimePickerListener(), chimeStopHour, chimeStopMinute, DateFormat.is24HourFormat(this));
			timePicker.show();
		} 
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}


	/**
	 * Reloads the four window fields, defaulting to 8:00 and 20:00, and shows them as summaries.
	 * DOW with value 0 supplies no repeat days to formatTime.
	 */
	private void updateTime() {
		final Alarm.DaysOfWeek DOW = new Alarm.DaysOfWeek(0);
		chimeStartHour = PreferenceManager.getDefaultSharedPreferences(this).getInt("chimeStartHour", 8);
		chimeStartMinute = PreferenceManager.getDefaultSharedPreferences(this).getInt("chimeStartMinute", 0);
		chimeStopHour = PreferenceManager.getDefaultSharedPreferences(this).getInt("chimeStopHour", 20);
		chimeStopMinute = PreferenceManager.getDefaultSharedPreferences(this).getInt("chimeStopMinute", 0);
		chimeStartTimePref.setSummary(Alarms.formatTime(this,chimeStartHour, chimeStartMinute, DOW));
		chimeStopTimePref.setSummary(Alarms.formatTime(this,chimeStopHour, chimeStopMinute, DOW));
	}

	private void setchimeTimes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each key gets its own edit and commit, so the four writes are separate.
		prefs.edit().putInt("chimeStartHour", chimeStartHour).commit();
		prefs.edit().putInt("chimeStartMinute", chimeStartMinute).commit();
		prefs.edit().putInt("chimeStopHour", chimeStopHour).commit();
		prefs.edit().putInt("chimeStopMinute", chimeStopMinute).commit();
	}


	class startTimePickerListener implements TimePickerDialog.OnTimeSetListener {
		/**
		 * Stores the picked time, saves it, then reloads through updateTime so the summary shows
		 * the saved value. For example, picking 7:30 sets the start to hour 7, minute 30.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			chimeStartHour = hourOfDay;
			chimeStartMinute = minute;
			setchimeTimes();
			updateTime();
		}
	}

	class stopTimePickerListener implements TimePickerDialog.OnTimeSetListener {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			chimeStopHour = hourOfDay;
			chimeStopMinute = minute;
			setchimeTimes();
			updateTime();
		}
	}



	// Ringtone/music picker
	static final private int RINGTONE_RESULT = 100;
	/**
	 * RINGTONE_RESULT is checked in onActivityResult; MUSIC_ACTIVITY_RESULT is sent when the music
	 * row is clicked.
	 */
	static final private int MUSIC_ACTIVITY_RESULT = 3333;

	/**
	 * Plays a short preview. Only bigben and grandfather set a data source; other values make
	 * prepare throw, which is logged, and that player is released.
	 */
	private void doChime(String chimeValue) {

		try {

			// An earlier preview player is released before this one replaces it.
			if (mMediaPlayer != null) {
				// Releasing the old player first keeps only one preview player alive at a time.
				mMediaPlayer.release();
			}
			mMediaPlayer = new MediaPlayer();

			// The handler releases the player and clears the field, so later calls do not touch a
			// released player.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mMediaPlayer = null;
					return true;
				}
			});

			if (chimeValue.equals("bigben")) {
				AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.bigben);
				if (afd != null) {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
			} else if (chimeValue.equals("grandfather")) {
				AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.grandfatherclock);
				if (afd != null) {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
			}

			mMediaPlayer.setOnCompletionListener(this);
			// The preview plays on the music stream, so its loudness follows the media volume.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
			mMediaPlayer.start();

		} catch (Exception ex) {
			// A failed setup releases the player and clears the field, leaving things as if
			// nothing had started.
			android.util.Log.w("MusicPicker", "Unable to play track", ex);
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// The identity check ignores a callback from a player that has already been replaced by a
		// newer preview.
		if (mMediaPlayer == mp) {
			mp.stop();
			mp.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Exceptions from stop or release are ignored, so onDestroy carries on.
	 */
	private void stopMediaPlayer() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception ex) {}
	}


	/**
	 * Stops any preview first, then saves the ringtone URI under chime_Uri, where
	 * createPreferenceHierarchy reads it back.
	 */
	public void onDestroy() {
		stopMediaPlayer();
		// Save ringtone url
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("chime_Uri", ringtonePref.getAlertString()).commit();
		super.onDestroy();
	}


	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode==MUSIC_ACTIVITY_RESULT) {
			if (resultCode == RESULT_OK) {
				// A null uri or Uri.EMPTY leaves the current alert unchanged; otherwise the music
				// URI replaces it in ringtonePref.
				Uri uri = data.getData();
				if (uri != null && uri != Uri.EMPTY) {
					ringtonePref.setAlert(uri);
				}
			}
		} else if (requestCode==RINGTONE_RESULT){
			if (resultCode == RESULT_OK) {
				// Any exception, such as one from null result data, is caught and the alert stays
				// as it was.
				try {
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					ringtonePref.setAlert(uri);
				}catch (Exception ex){
				}
			}
		}
	}



}
