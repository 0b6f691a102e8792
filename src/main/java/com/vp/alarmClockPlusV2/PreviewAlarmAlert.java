package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Preview of the alarm alert screen.
 */
public class PreviewAlarmAlert extends Activity {

	/**
	 * Both behaviors come from string preferences; a value that is not an integer makes onCreate
	 * throw.
	 */
	private int mEnterBehavior;
	private int mVolumeBehavior;


	private static final String DEFAULT_VOLUME_BEHAVIOR = "1";
	private static final String DEFAULT_ENTER_BEHAVIOR = "1";
	private boolean useMath;


	private static TextView titleM;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		try
		{
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
			String lang_switch = prefs.getString("acp_language", "system");
			if (!lang_switch.equals("system")) {
				Locale locale = new Locale(lang_switch);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
		}
		catch (Exception e){}


		useMath = getIntent().getBooleanExtra("useMathAlert", false);

		//set orientation
		String orientation = PreferenceManager.getDefaultSharedPreferences(this).getString("alert_orientation", "sensor");
		if (orientation.equals("wide"))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("tall"))
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		//otherwise it's sensor 

		// ---- read the user preference for what the behavior on volume button
		// presses shall be
		SharedPreferences prefs
		= PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored value other than 1 or 2 makes volume and camera keys do nothing except be
		// consumed.
		mVolumeBehavior = Integer.parseInt(prefs.getString
				("volume_button_setting", DEFAULT_VOLUME_BEHAVIOR));
		mEnterBehavior =  Integer.parseInt(prefs.getString
				("enter_button_setting", DEFAULT_ENTER_BEHAVIOR));

		// ---- get window parameters and allow the alarm alert over the
		// lock screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets the preview show over the lock screen and turn the screen on, as a real alert
		// would.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs after requestWindowFeature because window features must be requested before content
		// is set.
		updateLayout(); 


	}

	private void setTitle() {

		TextView titleV = findViewById(R.id.alertTitle);
		titleV.setText("Title");

	}	

	/**
	 * Inflates appropriate layout based on useMath preference.
	 * @param inflater
	 * @return the inflated view.
	 */
	protected View inflateView(LayoutInflater inflater) {
		// Four layouts are possible. Without math, big_snooze picks between two; with math,
		// small_math_alert does. Any failure reading a preference falls back to the default of
		// that branch.
		if (!useMath)
			try
		{
				SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
				boolean big_snooze = prefs.getBoolean("big_snooze", true);
				if (big_snooze)
				{ return inflater.inflate(R.layout.alarm_alert_big_snooze, null);
				} else
				{
					return inflater.inflate(R.layout.alarm_alert_no_math, null);
				}
		}catch (Exception e)
		{
			return inflater.inflate(R.layout.alarm_alert_big_snooze, null);
		}

		else
		{
			SharedPreferences prefs;
			try {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				boolean small_math_alert = prefs.getBoolean("small_math_alert", false);
				if (small_math_alert)
				{
					return inflater.inflate(R.layout.alarm_alert_small, null);
				} else
				{
					return inflater.inflate(R.layout.alarm_alert, null);
				}
			} catch (Exception e) {
				return inflater.inflate(R.layout.alarm_alert, null);
			}


		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try
		{
			SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
			String lang_switch = prefs.getString("acp_language", "system");
			if (!lang_switch.equals("system")) {
				Locale locale = new Locale(lang_switch);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
		}
		catch (Exception e){}


		// Inflates the layout again so a new orientation or language takes effect; every layout
		// must contain the snooze, dismiss and math views that updateLayout looks up.
		updateLayout();
	}

	private void updateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);

		setContentView(inflateView(inflater));

		// Enable the dismiss and snooze buttons.
		final Button snooze = findViewById(R.id.snooze);
		snooze.requestFocus();
		snooze.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button dismissButton = findViewById(R.id.dismiss);
		dismissButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		setTitle();
		titleM = findViewById(R.id.alertMathProblem);
		// The math problem is fixed sample text, since this is only a preview.
		titleM.setTextSize(28F);
		titleM.setText("1+2+3");
		// The math area is present in every layout and is only hidden when math is off.
		if (!useMath)
		{
			findViewById(R.id.mathLayout).setVisibility(View.GONE);
		} 
		else {
			findViewById(R.id.entireMathLayout).setBackgroundResource(R.drawable.black_background);
			findViewById(R.id.mathLayout).setVisibility(View.VISIBLE);
		}

	}

	// Attempt to snooze this alert.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Do this on key up to handle the case where the key opens the
		// keyguard.  Since the user noticed the alarm enough to press
		// the key, they've probably dealt with the keyguard as well.
		// If the alarm is quiet, then volume keys dismiss the
		// keyguard and then subsequent presses will dismiss the alarm.
		boolean buttonPressed = event.getAction() == KeyEvent.ACTION_UP;
		// Volume, focus and camera keys are always consumed so they never change the volume during
		// the preview.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (buttonPressed) {
				switch (mVolumeBehavior) {
				case 1:
					finish();
					break;
				case 2:
					finish();
					break;
				default:
					break;
				}
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (buttonPressed) {
				try {
					finish();
				} catch (Exception e) {
					// If finish throws, the system handles back; otherwise back also goes through
					// the enter handling below.
					return super.dispatchKeyEvent(event);
				}
			}
			// falls through to the enter handling
		case KeyEvent.KEYCODE_ENTER:
			if (buttonPressed) {
				switch (mEnterBehavior) {
				case 1:
					finish();
					break;
				case 2:
					finish();
					break;
				default:
					break;
				}
			}
			return true;
		default:
			// Let the system handle all other key events on the alarm alert.
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("onResume called");
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void onDestroy() {
		super.onDestroy();

	}
}
