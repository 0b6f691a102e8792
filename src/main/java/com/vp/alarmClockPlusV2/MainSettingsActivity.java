/*
 * Builds the app's top-level settings screen in code and hosts third-party app widgets for the
 * desk clock. The preference tree holds category headers, rows that start other settings
 * activities, and checkboxes and lists stored in the default shared preferences. Widget ids travel
 * from the system picker through onActivityResult, addAppWidget and completeAddAppWidget. Each id
 * is stored as a row in the WidgInfo table and in parallel arrays indexed by widgCount. On create,
 * stored rows are read back and a host view is made for each. undoLastWidget clears those arrays
 * and rows again, and a stored language code overrides the locale on create and on configuration
 * change.
 */
package com.vp.alarmClockPlusV2;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own change listener, registered only on the two list preferences, so
 * onPreferenceChange can cast its argument to ListPreference.
 */
public class MainSettingsActivity extends PreferenceActivity implements
		android.preference.Preference.OnPreferenceChangeListener {

	private ListPreference forceConvertListPref;
	private ListPreference timeOutListPref;
	private Preference setWidgetPref;
	private Preference showDockSettingsActivity;
	private Preference showDisplaySettingsActivity;
	private Preference showHourlySettingsActivity;
	/**
	 * Preference fields are kept so enableDisableOptions can switch their enabled state after the
	 * tree is built.
	 */
	private CheckBoxPreference disableDeskClock;
	private CheckBoxPreference useWidgetPref;
	private CheckBoxPreference showWeatherIcon;
	private CheckBoxPreference showDate;
	private CheckBoxPreference animateScreenSaver;
	private CheckBoxPreference showWallpaperScreensaver;
	private CheckBoxPreference hardwareDim;

	/**
	 * Package-visible key under which the chosen timeout is stored as a string of minutes.
	 */
	static final String SCREEN_SAVER_TIMEOUT = "screen_saver_timeout";

	private AppWidgetHost mAppWidgetHost;
	private AppWidgetManager mAppWidgetManager;

	/**
	 * The two request codes let onActivityResult tell a picker result from a configure-activity
	 * result.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 9;
	private static final int REQUEST_CREATE_APPWIDGET = 5;
	/**
	 * widgets, widgetId and widths are parallel arrays of 16 slots, and widgCount is the next free
	 * slot in all three.
	 */
	private AppWidgetHostView[] widgets = new AppWidgetHostView[16];
	/**
	 * The same host id is used again when undoLastWidget has to recreate the host.
	 */
	static final int APPWIDGET_HOST_ID = 56610;
	private int[] widgetId = new int[16];
	private int widgCount = 0;
	private int[] widths = new int[16];
	/**
	 * currentRow, RowWidth and mRowWidth are row-width bookkeeping, which undoLastWidget rolls
	 * back one widget at a time.
	 */
	private int currentRow = 0;
	private int[] RowWidth = new int[16];
	private int mRowWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language override runs before the preference tree is built, so titles loaded from
		// string resources resolve in the chosen language; any exception leaves the system
		// language in place.
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String appLanguage = prefs.getString("acp_language", "system");
			if (!appLanguage.equals("system")) {
				Locale locale = new Locale(appLanguage);
				Locale.setDefault(locale);
				Configuration configuration = new Configuration();
				configuration.locale = locale;
				getBaseContext().getResources().updateConfiguration(
						configuration, null);
			}
		} catch (Exception e) { // fail gracefully
		}

		// widget stuff
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		// The host must exist and be listening before MakeWidgets asks it to create views for the
		// stored ids.
		mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
		mAppWidgetHost.startListening();

		// Building the tree calls enableDisableOptions while widgCount is still 0, so its
		// undoLastWidget call removes nothing; MakeWidgets then restores the stored widgets.
		setPreferenceScreen(createPreferenceHierarchy());
		MakeWidgets();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// A configuration change brings back the system configuration, so the stored language is
		// applied again using the same rule and silent fallback as onCreate.
		super.onConfigurationChanged(config);
		try {
			// re-apply the selected app language
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String appLanguage = prefs.getString("acp_language", "system");
			if (!appLanguage.equals("system")) {
				Locale locale = new Locale(appLanguage);
				Locale.setDefault(locale);
				Configuration configuration = new Configuration();
				configuration.locale = locale;
				getBaseContext().getResources().updateConfiguration(
						configuration, null);
			}

		} catch (Exception e) { // fail gracefully
		}
	}

	/**
	 * Returns a root screen with two categories: three rows opening alarm and nap settings, then
	 * the desk-clock options, backup, about and a permission helper.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// Alarms Settings
		PreferenceCategory inlineCatAlarm = new PreferenceCategory(this);
		inlineCatAlarm.setTitle(R.string.Alarm_Clock_Settings);
		root.addPreference(inlineCatAlarm);

		// show main alarm settings screen
		Preference alarmSettingsActivity = new Preference(this);
		alarmSettingsActivity.setTitle(R.string.Alarm_Clock_Settings);
		// Each navigation row starts its activity and returns true to report the click as handled.
		alarmSettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								SettingsActivity.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatAlarm.addPreference(alarmSettingsActivity);

		// show main default alarm defaults screen
		Preference defaultAlarmSettingsActivity = new Preference(this);
		defaultAlarmSettingsActivity.setTitle(R.string.New_alarm_defaults);
		defaultAlarmSettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								SetDefaultAlarm.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatAlarm.addPreference(defaultAlarmSettingsActivity);

		// show main default nap defaults screen
		Preference defaultNapSettingsActivity = new Preference(this);
		defaultNapSettingsActivity.setTitle(R.string.New_nap_defaults);
		defaultNapSettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								SetNapAlarm.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatAlarm.addPreference(defaultNapSettingsActivity);

		// Desk Clock Settings
		PreferenceCategory inlineCatDesk = new PreferenceCategory(this);
		inlineCatDesk.setTitle(R.string.Desk_Clock_Options);
		root.addPreference(inlineCatDesk);

		// Hourly chime settings
		showHourlySettingsActivity = new Preference(this);
		showHourlySettingsActivity.setTitle(R.string.Hourly_Chime_Settings);
		showHourlySettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								HourlySettingsActivity.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatDesk.addPreference(showHourlySettingsActivity);

		// show dock settings activity
		showDockSettingsActivity = new Preference(this);
		showDockSettingsActivity.setTitle(R.string.Buttons_Auto_Launch_Settings);
		showDockSettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								DockSettingsActivity.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatDesk.addPreference(showDockSettingsActivity);

		// disable deskclock completely
		disableDeskClock = new CheckBoxPreference(this);
		// Stored as a boolean under "disableDeskClock"; a click re-evaluates every dependent
		// option with no dialog.
		disableDeskClock.setKey("disableDeskClock");
		disableDeskClock.setTitle(R.string.Disable_desk_clock);
		disableDeskClock.setSummary(R.string.Disable_desk_clock_summary);
		disableDeskClock.setDefaultValue(false);
		disableDeskClock
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions(false);
						return true;
					}
				});
		inlineCatDesk.addPreference(disableDeskClock);

		// show "look settings" activity
		showDisplaySettingsActivity = new Preference(this);
		showDisplaySettingsActivity.setTitle(R.string.Customize_colors_fonts);
		showDisplaySettingsActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								DisplaySettingsActivity.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatDesk.addPreference(showDisplaySettingsActivity);

		// use an external widget (disables the built-in weather display)
		useWidgetPref = new CheckBoxPreference(this);
		// Stored under "use_widget"; passing true makes enableDisableOptions show the beta notice
		// when the box is checked after the click.
		useWidgetPref.setKey("use_widget");
		useWidgetPref.setTitle(R.string.Use_external_widget);
		useWidgetPref.setSummary(R.string.Use_external_widget_summary);
		useWidgetPref.setDefaultValue(false);
		useWidgetPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						enableDisableOptions(true);
						return true;
					}
				});
		inlineCatDesk.addPreference(useWidgetPref);

		// show widget picker
		setWidgetPref = new Preference(this);
		setWidgetPref.setTitle(R.string.Pick_widget);
		setWidgetPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Pick a widget
						android.util.Log.e("Alarm Clock Plus",
								"Pick Widget Pushed!");
						// Starts the system widget picker; the result comes back in
						// onActivityResult under REQUEST_PICK_APPWIDGET.
						doWidgetPick();
						return true;
					}
				});
		inlineCatDesk.addPreference(setWidgetPref);

		// show weather icon
		showWeatherIcon = new CheckBoxPreference(this);
		showWeatherIcon.setKey("show_weather");
		showWeatherIcon.setTitle(R.string.Show_weather);
		showWeatherIcon.setSummary(R.string.Show_weather_summary);
		showWeatherIcon.setDefaultValue(true);
		inlineCatDesk.addPreference(showWeatherIcon);

		// Forcefully convert temperatures
		String[] tTypeDisplay = new String[] { "Do Nothing", "F to C", "C to F" };
		String[] tTypeId = new String[] { "none", "f2c", "c2f" };

		forceConvertListPref = new ListPreference(this);
		forceConvertListPref.setEntries(tTypeDisplay);
		forceConvertListPref.setEntryValues(tTypeId);
		forceConvertListPref.setDialogTitle(R.string.Select_an_option);
		forceConvertListPref.setKey("convert_temp");
		forceConvertListPref.setDefaultValue("none");
		forceConvertListPref.setTitle(R.string.Force_convert_temperature);
		// The activity listener copies the chosen label into the summary.
		forceConvertListPref.setOnPreferenceChangeListener(this);
		inlineCatDesk.addPreference(forceConvertListPref);

		// show date
		showDate = new CheckBoxPreference(this);
		showDate.setKey("show_date");
		showDate.setTitle(R.string.Show_date);
		showDate.setDefaultValue(true);
		inlineCatDesk.addPreference(showDate);

		// Screen saver timeout
		String[] timeout = new String[] { "1 min", "2 min", "3 min", "4 min",
				"5 min", "6 min", "7 min", "8 min", "9 min", "10 min",
				"15 min", "20 min", "25 min", "30 min", "45 min", "60 min",
				"120 min", getString(R.string.never) };
		String[] timeoutval = new String[] { "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "10", "15", "20", "25", "30", "45", "60", "120",
				"1440" };
		timeOutListPref = new ListPreference(this);
		// The highest order value sorts this list after the siblings that take their order from
		// when they were added.
		timeOutListPref.setOrder(Integer.MAX_VALUE);
		timeOutListPref.setEntries(timeout);
		timeOutListPref.setEntryValues(timeoutval);
		timeOutListPref.setDialogTitle(R.string.Screensaver_timeout);
		timeOutListPref.setKey(SCREEN_SAVER_TIMEOUT);
		// The default "10" matches the "10 min" entry.
		String defaultTimeOut = "10";
		timeOutListPref.setDefaultValue(defaultTimeOut);
		timeOutListPref.setTitle(R.string.Screensaver_timeout);
		timeOutListPref.setOnPreferenceChangeListener(this);
		inlineCatDesk.addPreference(timeOutListPref);

		// Animate Screen Saver
		animateScreenSaver = new CheckBoxPreference(this);
		animateScreenSaver.setKey("animate_screen_saver");
		animateScreenSaver.setTitle(R.string.Animate_screensaver);
		animateScreenSaver.setSummary(R.string.Animate_screensaver_summary);
		animateScreenSaver.setDefaultValue(true);
		inlineCatDesk.addPreference(animateScreenSaver);

		// show wallpaper in screensaver
		showWallpaperScreensaver = new CheckBoxPreference(this);
		showWallpaperScreensaver.setKey("show_wallpaper_screensaver");
		showWallpaperScreensaver.setTitle(R.string.Clear_screensaver_background);
		showWallpaperScreensaver.setSummary(R.string.Clear_screensaver_background_summary);
		showWallpaperScreensaver.setDefaultValue(false);
		inlineCatDesk.addPreference(showWallpaperScreensaver);

		// hardware dim screen saver
		hardwareDim = new CheckBoxPreference(this);
		hardwareDim.setKey("hardware_dim");
		hardwareDim.setTitle("Hardware Dim");
		hardwareDim.setDefaultValue(false);
		inlineCatDesk.addPreference(hardwareDim);

		// backup and restore
		Preference backupRestoreActivity = new Preference(this);
		backupRestoreActivity.setTitle(R.string.Backup_Restore);
		backupRestoreActivity
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent settings = new Intent(MainSettingsActivity.this,
								BackupRestoreActivity.class);
						startActivity(settings);
						return true;
					}
				});
		inlineCatDesk.addPreference(backupRestoreActivity);

		Preference aboutApp = new Preference(this);
		aboutApp.setTitle(R.string.About_application);
		aboutApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent settings = new Intent(MainSettingsActivity.this,
						VerInfoActivity.class);
				startActivity(settings);
				return true;
			}
		});
		inlineCatDesk.addPreference(aboutApp);

		// ensure all proper options are enabled/disabled
		enableDisableOptions(false);

		// One click opens the write-settings screen and then asks for the phone-state permission.
		Preference fixperm = new Preference(this);
		fixperm.setTitle("Fix Permissions");
		fixperm.setOnPreferenceClickListener(
				new android.preference.Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						requestWritePerms();
						requestPhonePerms();
						return true;
					}
				});
		inlineCatDesk.addPreference(fixperm);

		return root;
	}


	/**
	 * On API 23 and later this opens the system screen where the user can let this package modify
	 * system settings; earlier versions do nothing.
	 */
	private void requestWritePerms () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent permIntent =  new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			startActivity(permIntent);
		}
	}

	/**
	 * Asks for READ_PHONE_STATE with request code 1 only when it is not yet granted; both branches
	 * make the same request, and any exception is swallowed.
	 */
	private void requestPhonePerms () {
		try {
			// Check if we already have permission
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				// no explanation is shown; the permission is requested either way
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_PHONE_STATE)) {
					ActivityCompat.requestPermissions(this,
							new String[]{
									Manifest.permission.READ_PHONE_STATE
							},
							1);
				} else {
					ActivityCompat.requestPermissions(this,
							new String[]{
									Manifest.permission.READ_PHONE_STATE
							},
							1);
				}
			}
		} catch (Exception e) {}
	}

	// shows the selected entry as the summary of list preferences
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Looks up the index of the new value and shows its label, for example new value "5" gives
		// index 4 and summary "5 min"; returning true lets the value be saved.
		ListPreference lp = (ListPreference) preference;
		int index = lp.findIndexOfValue((String) newValue);
		lp.setSummary(lp.getEntries()[index]);
		return true;
	}

	// enables/disables options based on settings
	private void enableDisableOptions(boolean complain) {

		// When the external widget is on, the picker is enabled and the weather icon is forced off
		// and locked. When it is off, every hosted widget is removed and the picker is disabled.
		if (useWidgetPref.isChecked()) {
			setWidgetPref.setEnabled(true);
			showWeatherIcon.setChecked(false);
			showWeatherIcon.setEnabled(false);
			if (complain) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"This feature is still BETA, it allows you to add any widget to the deskclock screen. Enabling this feature will disable the built in weather display.\nNo restrictions are placed on widget size, so some widgets may overlap the time.\n")
						.setCancelable(false).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									// The OK button only dismisses the non-cancelable notice.
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			undoLastWidget();
			setWidgetPref.setEnabled(false);
			showWeatherIcon.setEnabled(true);
		}

		// This block runs second, so a disabled desk clock overrides the widget block above and
		// turns off every desk option. When the desk clock is enabled, the picker and weather icon
		// keep the state the first block gave them.
		if (disableDeskClock.isChecked()) {
			useWidgetPref.setEnabled(false);
			setWidgetPref.setEnabled(false);
			showWeatherIcon.setEnabled(false);
			showDisplaySettingsActivity.setEnabled(false);
			forceConvertListPref.setEnabled(false);
			showDate.setEnabled(false);
			timeOutListPref.setEnabled(false);
			animateScreenSaver.setEnabled(false);
			showWallpaperScreensaver.setEnabled(false);
			hardwareDim.setEnabled(false);
		} else {
			useWidgetPref.setEnabled(true);
			showDisplaySettingsActivity.setEnabled(true);
			forceConvertListPref.setEnabled(true);
			showDate.setEnabled(true);
			timeOutListPref.setEnabled(true);
			animateScreenSaver.setEnabled(true);
			showWallpaperScreensaver.setEnabled(true);
			hardwareDim.setEnabled(true);
		}
	}

	/**
	 * Reads the stored widget rows in ascending _id order, so restored ids fill slots 0, 1, 2… in
	 * insertion order; managedQuery ties the cursor to the activity's lifecycle.
	 */
	private void MakeWidgets() {
		try {
			String[] projection = new String[] { "_id", "id" };
			Cursor cursor = this.managedQuery(WidgInfo.WidgTable.CONTENT_URI, projection,
					null, null, "_id ASC");
			iterate(cursor);
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error1: " + e);
		}
	}

	private void iterate(Cursor cur) {
		try {
			if (cur.moveToFirst()) {
				// The column index is looked up once and reused for every row.
				int widgIndex = cur.getColumnIndex("id");
				do {
					RepopulateWidgetView(cur.getInt(widgIndex));
				} while (cur.moveToNext());
			} else {
				// empty!
				android.util.Log.v("iterate", "empty DB");
			}
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error2: " + e);
		}
	}

	/**
	 * A fresh widget id is allocated before the picker opens. If the pick is cancelled,
	 * onActivityResult releases it.
	 */
	protected void doWidgetPick() {
		try {
			int appWidgetId = this.mAppWidgetHost.allocateAppWidgetId();
			Intent pickIntent = new Intent(
					AppWidgetManager.ACTION_APPWIDGET_PICK);
			// "appWidgetId" is the literal value of AppWidgetManager.EXTRA_APPWIDGET_ID.
			pickIntent.putExtra("appWidgetId", appWidgetId);
			ArrayList customInfo = new ArrayList();
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			// The picker's "customInfo" and "customExtras" lists add one extra entry labelled "zNo
			// Widget". Its matching bundle carries custom_widget = "search_widget", which
			// addAppWidget checks for.
			info.provider = new ComponentName(this.getPackageName(), "XXX.YYY");
			info.label = "zNo Widget";
			customInfo.add(info);
			pickIntent.putParcelableArrayListExtra("customInfo", customInfo);
			// add a none option to clear them all
			ArrayList customExtras = new ArrayList();
			Bundle b = new Bundle();
			b.putString("custom_widget", "search_widget");
			customExtras.add(b);
			pickIntent.putParcelableArrayListExtra("customExtras",
					customExtras);
			startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error3: " + e);
		}
	}

	/**
	 * A successful pick goes to addAppWidget. A successful configure first clears all hosted
	 * widgets, so the new one replaces them. A cancel that still carries data releases the
	 * allocated id; a cancel without data releases nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == REQUEST_PICK_APPWIDGET) {
					addAppWidget(data);
				} else if (requestCode == REQUEST_CREATE_APPWIDGET) {
					undoLastWidget();
					completeAddAppWidget(data);
				}
			} else if ((resultCode == RESULT_CANCELED)
					&& (data != null)
					&& ((requestCode == REQUEST_PICK_APPWIDGET) || (requestCode == REQUEST_CREATE_APPWIDGET))) {
				int appWidgetId = data.getIntExtra("appWidgetId", -1);
				if (appWidgetId != -1) {
					this.mAppWidgetHost.deleteAppWidgetId(appWidgetId);
				}
			}
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error4: " + e);
		}
	}

	/**
	 * Records the widget's minimum size and the current row in the WidgInfo table and puts the id
	 * in the next slot. It creates no view; views are only made by RepopulateWidgetView when the
	 * activity is created.
	 */
	private void completeAddAppWidget(Intent data) {
		try {
			Bundle extras = data.getExtras();
			// getExtras works for both paths because the configure result and the re-passed picker
			// intent both carry the id under "appWidgetId".
			int appWidgetId = extras.getInt("appWidgetId", -1);
			AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			int aproxWide = appWidgetInfo.minWidth;
			int aproxHigh = appWidgetInfo.minHeight;
			ContentValues values = new ContentValues();
			values.put("id", appWidgetId);
			values.put("row", currentRow);
			values.put("width", aproxWide);
			values.put("height", aproxHigh);
			getContentResolver().insert(WidgInfo.WidgTable.CONTENT_URI, values);
			widgetId[widgCount] = appWidgetId;
			widgCount += 1;
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error5: " + e);
		}
	}

	/**
	 * The id is written to its slot before the lookup, so if the provider info or view cannot be
	 * obtained, the catch can count the slot and undoLastWidget can release it. undoLastWidget
	 * then empties every slot: with two widgets restored and the third failing, slots 2, 1 and 0
	 * are released and rows 3, 2 and 1 are deleted.
	 */
	private void RepopulateWidgetView(int appWidgetId) {
		try {
			widgetId[widgCount] = appWidgetId;
			AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager
					.getAppWidgetInfo(appWidgetId);
			int aproxWide = appWidgetInfo.minWidth;
			int aproxHigh = appWidgetInfo.minHeight;
			AppWidgetHostView adView = this.mAppWidgetHost.createView(this,
					appWidgetId, appWidgetInfo);
			// attachWidget records the width in the same slot as the id before widgCount moves on.
			widgets[widgCount] = attachWidget(adView, aproxWide, aproxHigh);
			widgCount += 1;
		} catch (Exception e) {
			// looks like this widget has been removed
			android.util.Log.e("Alarm Clock Plus", "error6: " + e);
			widgCount += 1;
			undoLastWidget();
		}
	}

	private AppWidgetHostView attachWidget(AppWidgetHostView newWidg,
			int aproxWide, int aproxHigh) {
		AppWidgetHostView myWid = null;
		try {
			widths[widgCount] = aproxWide;
			// View ids are 100 plus the slot number, for example slot 2 gives 102.
			newWidg.setId(100 + widgCount);
			myWid = newWidg;
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "error7: " + e);
		}
		return myWid;
	}

	/**
	 * Exposes the shared host so other code can reach the same listening instance.
	 */
	public AppWidgetHost getAppWidgetHost() {
		return this.mAppWidgetHost;
	}

	/**
	 * Handles the picker result. It either honours the "zNo Widget" entry, sends the widget to its
	 * configure activity, or finishes adding it directly.
	 */
	void addAppWidget(Intent data) {
		try {
			int appWidgetId = data.getIntExtra("appWidgetId", -1);
			android.util.Log.e("Alarm Clock Plus", "Widget id selected = "
					+ appWidgetId);
			String clearWidget = data.getStringExtra("custom_widget");
			// The "search_widget" extra is the one attached through "customExtras" in doWidgetPick
			// and marks the "zNo Widget" entry. Choosing it releases the freshly allocated id and
			// removes every widget hosted so far.
			if ("search_widget".equals(clearWidget)) {
				this.mAppWidgetHost.deleteAppWidgetId(appWidgetId);
				undoLastWidget();
			} else {
				AppWidgetProviderInfo appWidget = this.mAppWidgetManager
						.getAppWidgetInfo(appWidgetId);
				// A widget with a configure activity returns through REQUEST_CREATE_APPWIDGET;
				// without one, onActivityResult is called directly with the same intent and gives
				// the same outcome.
				if (appWidget.configure != null) {
					// Launch over to configure widget, if needed
					Intent intent = new Intent(
							AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					intent.setComponent(appWidget.configure);
					intent.putExtra("appWidgetId", appWidgetId);
					startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
				} else {
					// Otherwise, finish adding the widget
					onActivityResult(REQUEST_CREATE_APPWIDGET, RESULT_OK, data);
				}
			}
		} catch (Exception e) {
			android.util.Log.e("Alarm Clock Plus", "Exception getting widget: "
					+ e);
		}
	}

	/**
	 * Pops slots from the top until widgCount reaches 0. For each slot it rolls back the row
	 * width, releases the host id and deletes the matching table row. An exception stops the loop
	 * quietly, leaving widgCount at the slot where it failed.
	 */
	private void undoLastWidget() {
		try {
			while (widgCount > 0) {
				widgCount -= 1;
				// The manager and host are recreated if null, so removal can still run.
				if (mAppWidgetManager == null) {
					android.util.Log.v("big problem",
							"the manager is null somehow");
					mAppWidgetManager = AppWidgetManager.getInstance(this);
				}
				int aproxWide = widths[widgCount];
				// If the widget filled the whole current row and this is not row 0, step back one
				// row and restore that row's saved width. For example, mRowWidth 200, width 200
				// and currentRow 1 give currentRow 0 and mRowWidth = RowWidth[0]. Otherwise the
				// width is just subtracted.
				if ((mRowWidth == aproxWide) && (currentRow != 0)) {
					currentRow--;
					mRowWidth = RowWidth[currentRow];
				} else {
					mRowWidth -= aproxWide;
				}
				if (mAppWidgetHost == null) {
					android.util.Log.v("big problem",
							"the host is null somehow");
					mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
					mAppWidgetHost.startListening();
				}
				this.mAppWidgetHost.deleteAppWidgetId(widgetId[widgCount]);
				// The row path is the slot number plus one, so slot 0 deletes ".../1"; this
				// matches the stored rows when their _id values run 1, 2, 3….
				Uri delUri = Uri.withAppendedPath(WidgInfo.WidgTable.CONTENT_URI, "/"
						+ (widgCount + 1));
				getContentResolver().delete(delUri, null, null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Balances startListening from onCreate; only a null host is caught and logged.
			mAppWidgetHost.stopListening();
		} catch (NullPointerException ex) {
			android.util.Log.w("Alarm Clock Plus",
					"problem while stopping AppWidgetHost", ex);
		}
	}
}
