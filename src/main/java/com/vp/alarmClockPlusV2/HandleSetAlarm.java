/*
 * Turns the platform's set-alarm intent into a stored, enabled alarm and then closes without a
 * screen of its own. If the intent has no hour extra, it opens the main AlarmClock screen instead.
 * Otherwise it reads hour, minutes and message, computes a non-repeating trigger time, and queries
 * the alarm provider for a row with the same hour, minutes, zero days and message. A match is
 * re-enabled; with no match, a new row is filled from the user's default options in shared
 * preferences and inserted. Either way a toast shows the trigger time.
 */
package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class HandleSetAlarm extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Any other action, or a null intent, just finishes the activity.
		if (intent != null && "android.intent.action.SET_ALARM".equals(intent.getAction())) {

			 // If no alarm values, then open AlarmClock with no selected alarm
			 if (!intent.hasExtra("android.intent.extra.alarm.HOUR")) {
				 startActivity(new Intent(HandleSetAlarm.this, AlarmClock.class));
				 finish();
				 return;
			 }

			// Use current time as default values for missing extras.
			 Calendar c = Calendar.getInstance();
			 // The clock is only a fallback. For example, at 14:05 an intent with HOUR=7 and no
			 // MINUTES gives an alarm at 7:05.
			 c.setTimeInMillis(System.currentTimeMillis());
			 int hour = intent.getIntExtra("android.intent.extra.alarm.HOUR", c.get(Calendar.HOUR_OF_DAY));
			 int minutes = intent.getIntExtra("android.intent.extra.alarm.MINUTES", c.get(Calendar.MINUTE));
			 String message = intent.getStringExtra("android.intent.extra.alarm.MESSAGE");
			 if (message == null) {
				 message = "";
			 }
			 // Days value 0 means no repeat days. The resulting millis feed both the toast and the
			 // stored alarmtime column.
			 Calendar alarmTime = Alarms.calculateAlarm(hour, minutes, new Alarm.DaysOfWeek(0));
			 long alarmTimeInMillis = alarmTime.getTimeInMillis();

			 // Hour and minutes are ints, so they are concatenated into the selection. The
			 // free-text message goes in as a bound argument.
			 Cursor cursor = null; 
			 try
			 { 
				 // Query the DB to look for any existing row.
				 cursor = getContentResolver().query(
						 Alarm.Columns.CONTENT_URI,
						 new String[]{ "_id" },
						 "hour=" + hour + " AND " +
						 "minutes=" + minutes + " AND " +
						 "daysofweek=0" + " AND " +
						 "message=?",
						 new String[]{ message }, null);

				 // If there is already a row, then enable the alarm
				 if (cursor != null && cursor.moveToFirst()) {
					 // Pass false for popToast because we pop the toast below.
					 Alarms.enableAlarm(this, cursor.getInt(0), true, false /*popToast*/);
					 SetAlarm.popAlarmSetToast(this, alarmTimeInMillis);
					 finish();
					 return;
				 }
			 } finally {
				 // Runs on both the early return and the fall-through, so the cursor is closed
				 // before the insert below.
				 if (cursor != null)
					 cursor.close();
			 }

			 // This is a new alarm, so it gets the default options from Preferences
			 try {

				 // Fill in default options
				 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				 // These six columns match the query above, so a repeated identical intent finds
				 // this row and enables it instead of adding a duplicate.
				 ContentValues alarmOptions = new ContentValues();
				 alarmOptions.put("hour", hour);
				 alarmOptions.put("minutes", minutes);
				 alarmOptions.put("message", message);
				 alarmOptions.put("enabled", 1);
				 alarmOptions.put("daysofweek", 0);
				 alarmOptions.put("alarmtime", alarmTimeInMillis);

				 alarmOptions.put("usemusic", preferences.getString("DEF_useMusic", "2"));
				 alarmOptions.put("alert", preferences.getString("DEF_alarmUri", "content://settings/system/alarm_alert"));
				 alarmOptions.put("vibrate", preferences.getBoolean("DEF_vibrate", true));
				 alarmOptions.put("overridering", preferences.getBoolean("DEF_overrideRing", true));
				 alarmOptions.put("volume", preferences.getInt("DEF_alarmVolumeInt", 7));
				 // A stored value that is not numeric makes parseInt throw here; the catch at 111
				 // then skips the insert.
				 alarmOptions.put("fadetime", Integer.parseInt(preferences.getString("DEF_fadeTime", "10")));
	
				 alarmOptions.put("allowsnooze", preferences.getBoolean("DEF_allowSnooze", true));
				 alarmOptions.put("snoozelength", Integer.parseInt(preferences.getString("DEF_snoozeLength", "10")));
				 alarmOptions.put("numsnoozes", Integer.parseInt(preferences.getString("DEF_numSnoozes", "10")));
				 alarmOptions.put("autodismiss", preferences.getBoolean("DEF_autoDismiss", false));
				 alarmOptions.put("autosnooze", preferences.getBoolean("DEF_autoSnooze", true));

				 alarmOptions.put("usemath", preferences.getBoolean("DEF_useMath", false));
				 alarmOptions.put("usemathsnooze", preferences.getBoolean("DEF_useMathSnooze", false));
				 alarmOptions.put("mathdifficulty", preferences.getString("DEF_mathDifficulty", "veryeasy"));
				 alarmOptions.put("numbercorrect", Integer.parseInt(preferences.getString("DEF_numberCorrect", "1")));
				 alarmOptions.put("numbercorrectsnooze", Integer.parseInt(preferences.getString("DEF_numberCorrectSnooze", "1")));
				 alarmOptions.put("newproblems", preferences.getBoolean("DEF_newProblems", true));
				 alarmOptions.put("flashlight", preferences.getString("DEF_flashLight", "disabled") );				
				
				 // Add the new alarm to the database.
				 Uri uri = getContentResolver().insert(Alarm.Columns.CONTENT_URI, alarmOptions);
				 // A null uri means nothing was inserted, so no toast is shown and nothing is
				 // scheduled. setNextAlert runs after the insert so that the new row can be taken
				 // into account.
				 if (uri != null) {
					 SetAlarm.popAlarmSetToast(this, alarmTimeInMillis);
					 Alarms.setNextAlert(this);
				 }
			 } catch (Exception e) {
				 // Uses the package's own Log wrapper, which logs under its fixed tag.
				 Log.e("Couldn't add alarm: "+e);
			 }
			 finish();
		} else {
			finish();
		}
	}
}
