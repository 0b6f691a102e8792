/*
 * Robolectric tests that walk the app's settings screens and check that each choice reaches the
 * code that uses it. They cover the hub's entries opening their screens, alarm settings changing
 * how the alert screen reacts, and widget picks being stored and removed. They also cover the
 * backup and about screens, the task-killer notice, and the dock and font pickers. Framework
 * preference lists are tapped through Screens, and results are read back from the shared default
 * preferences or the widget table. Alarms are created, and table rows counted, through AlarmsTest
 * helpers.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The settings screens write to the default shared preferences, so every assertion on a stored
     * setting reads it back through this instance.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Taps the preference with this title and returns the activity it starts. */
    private static Intent open(PreferenceActivity activity, String title) {
        Screens.click(activity, Screens.titled(activity, title));
        // getNextStartedActivity gives null when the tap started nothing, so a caller's
        // getComponent on it then throws and fails the test.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks the entry with this value in a list preference's dialog. */
    private static void choose(PreferenceActivity activity, String key, String value) {
        // The index comes from the value rather than a fixed position, so the choice follows the
        // value even if the entries are reordered; findIndexOfValue gives -1 for an unknown value.
        android.preference.ListPreference list = (android.preference.ListPreference) activity.findPreference(key);
        Screens.click(activity, list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensTheHubAndEachEntryItsScreen() {
        AlarmClock main = Robolectric.buildActivity(AlarmClock.class).setup().get();
        // Setting up the launcher starts the task-killer check service. Reading it here takes it
        // off the started-service queue.
        assertEquals(checkTaskKillers.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        // Menu item 0 is the one that starts the settings hub, as the next assertion checks.
        shadowOf(main).clickMenuItem(0);
        Intent hub = shadowOf(main).getNextStartedActivity();
        assertEquals(MainSettingsActivity.class.getName(), hub.getComponent().getClassName());
        // The hub is built from the very intent the menu started, so any extras it carries reach
        // the activity.
        PreferenceActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, hub).setup().get();
        // Each row pairs a title shown in the hub with the activity its tap must start. Titles are
        // matched exactly, so a changed string makes titled fail with "not listed".
        String[][] entries = {
                {"Alarm clock settings", SettingsActivity.class.getName()},
                {"New alarm defaults", SetDefaultAlarm.class.getName()},
                {"New nap defaults", SetNapAlarm.class.getName()},
                {"Hourly chime settings", HourlySettingsActivity.class.getName()},
                {"Buttons and auto launch settings", DockSettingsActivity.class.getName()},
                {"Customize colors and fonts", DisplaySettingsActivity.class.getName()},
                {"Backup and restore", BackupRestoreActivity.class.getName()},
                {"About this application", VerInfoActivity.class.getName()},
        };
        // Each open takes its intent off the started-activity queue, so one entry's start can't
        // satisfy the next entry's check.
        for (String[] entry : entries) {
            assertEquals(entry[1], open(settings, entry[0]).getComponent().getClassName());
        }

        // The font entries live on the display screen, not the hub, so that screen is built on its
        // own.
        PreferenceActivity display = Robolectric.buildActivity(DisplaySettingsActivity.class).setup().get();
        assertEquals(FontPickerActivity.class.getName(), open(display, "Clock font").getComponent().getClassName());
        assertEquals(FontPickerActivity2.class.getName(), open(display, "Second clock font").getComponent().getClassName());
    }

    /**
     * Builds an alert screen for a fresh alarm stored through AlarmsTest.save, with the keyguard
     * reported as locked before the screen starts.
     */
    private static ActivityController<AlarmAlert> alert(Context context) {
        int id = AlarmsTest.newAlarm(context);
        AlarmsTest.save(context, id, true, 7, 0, 0, false, "Keys");
        shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The alarm is read back from the content resolver, so the screen gets the alarm as
        // stored.
        Intent intent = new Intent(context, AlarmAlert.class)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, Alarms.getAlarm(context.getContentResolver(), id));
        return Robolectric.buildActivity(AlarmAlert.class, intent).setup();
    }

    @Test
    public void alarmSettingsReachTheAlertScreen() {
        // numSnoozesUsed is static and so outlives a single test in the same JVM; resetting it
        // keeps earlier snoozes from leaking in.
        AlarmAlert.numSnoozesUsed = 0;
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With the value "2", releasing volume-down finishes the alert, which the next three lines
        // check.
        choose(settings, "volume_button_setting", "2");
        assertEquals("2", prefs.getString("volume_button_setting", null));
        AlarmAlert keys = alert(context).get();
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(keys.isFinishing());

        // The shake threshold is set to 90, then show_snooze_alert is tapped. Reading it with a
        // default of true means the false result proves the tap wrote the value.
        choose(settings, "shake_threshold", "90");
        Screens.click(settings, settings.findPreference("show_snooze_alert"));
        assertFalse(prefs.getBoolean("show_snooze_alert", true));
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the alert screen starts, and the size check confirms
        // the screen registered exactly one listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AlarmAlert shaken = alert(context).get();
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        assertEquals(1, shadowSensors.getListeners().size());
        // A reading of 20 on x and 9.8 on z, stamped at one second, is enough at threshold 90 to
        // finish the alert and store a snooze id.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {20, 0, 9.8f}).setTimestamp(1000000000L).build());
        assertTrue(shaken.isFinishing());
        // -1 is the default for a missing key, so any other value means a snooze id was saved.
        assertTrue(prefs.getInt(Alarms.PREF_SNOOZE_ID, -1) != -1);

        // The settings activity still works after the alert screens, and its math-preview entry
        // starts PreviewAlarmAlert.
        assertEquals(PreviewAlarmAlert.class.getName(), open(settings, "Preview math alert").getComponent().getClassName());
    }

    @Test
    public void previewShowsTheMathPadOnlyForAMathAlert() {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both intents are captured before either preview is built, so each preview gets the
        // extras of its own entry.
        Intent plain = open(settings, "Preview alert");
        Intent math = open(settings, "Preview math alert");
        Activity plainPreview = Robolectric.buildActivity(PreviewAlarmAlert.class, plain).setup().get();
        // The plain preview hides the math pad and shows "Title" as its alert title.
        assertEquals(View.GONE, plainPreview.findViewById(R.id.mathLayout).getVisibility());
        assertEquals("Title", ((TextView) plainPreview.findViewById(R.id.alertTitle)).getText().toString());
        Activity mathPreview = Robolectric.buildActivity(PreviewAlarmAlert.class, math).setup().get();
        assertEquals(View.VISIBLE, mathPreview.findViewById(R.id.mathLayout).getVisibility());
        // On the math preview, dismiss finishes the screen with no answer typed.
        mathPreview.findViewById(R.id.dismiss).performClick();
        assertTrue(mathPreview.isFinishing());
    }

    /** Turns the external widget on, opens the widget picker and picks the lock-screen widget; returns its id. */
    private int pickWidget(PreferenceActivity settings) {
        // The first tap turns the external widget on, and the confirm dialog it raises is accepted
        // with its positive button.
        Screens.click(settings, settings.findPreference("use_widget"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.click(settings, Screens.titled(settings, "Pick widget"));
        // The screen starts the widget picker for a result, with the id to fill in the appWidgetId
        // extra.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        int widgetId = pick.intent.getIntExtra("appWidgetId", -1);
        // The shadow widget manager knows only widgets added to it. The picked id is therefore
        // bound to the lock-screen provider with a minimum size of 180 by 40, and the stored width
        // later echoes that 180.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, LockScreenDigitalWidgetProvider.class);
        info.minWidth = 180;
        info.minHeight = 40;
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(widgetId, info);
        // Returning RESULT_OK with the same id is what makes the screen store the widget.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", widgetId));
        return widgetId;
    }

    @Test
    public void pickedWidgetIsStoredAndRemovedWithTheExternalWidget() {
        PreferenceActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        int widgetId = pickWidget(settings);
        // One pick gives one row, whose id and width columns match the bound id and the 180
        // minimum width.
        assertEquals(1, AlarmsTest.rows(context, WidgInfo.WidgTable.CONTENT_URI));
        Cursor row = context.getContentResolver().query(WidgInfo.WidgTable.CONTENT_URI, null, null, null, null);
        row.moveToFirst();
        assertEquals(widgetId, row.getInt(row.getColumnIndex("id")));
        assertEquals(180, row.getInt(row.getColumnIndex("width")));
        row.close();

        // A second tap turns the external widget off, and the stored row goes with it.
        Screens.click(settings, settings.findPreference("use_widget"));
        assertEquals(0, AlarmsTest.rows(context, WidgInfo.WidgTable.CONTENT_URI));

        // The picker's "no widget" entry clears the widgets that a later visit finds stored.
        pickWidget(settings);
        // A fresh activity is used so the stored widgets are read on a new visit. It answers the
        // picker with custom_widget set to search_widget and the same id.
        PreferenceActivity later = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        Screens.click(later, Screens.titled(later, "Pick widget"));
        Intent pick = shadowOf(later).getNextStartedActivityForResult().intent;
        shadowOf(later).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("appWidgetId", pick.getIntExtra("appWidgetId", -1)).putExtra("custom_widget", "search_widget"));
        assertEquals(0, AlarmsTest.rows(context, WidgInfo.WidgTable.CONTENT_URI));
    }

    @Test
    public void lockScreenWidgetUpdatesItsWidgets() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, LockScreenDigitalWidgetProvider.class);
        // Binding id 5 to the provider lets the shadow manager keep the views the provider pushes
        // for it.
        shadowOf(widgets).addBoundWidget(5, info);
        // onReceive is called directly with an update naming id 5, so no broadcast delivery is
        // involved.
        new LockScreenDigitalWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {5}));
        View view = shadowOf(widgets).getViewFor(5);
        assertNotNull(view.findViewById(R.id.digitalClockLockScreenTime));
        assertTrue(view.findViewById(R.id.digitalClockLockScreenDate).hasOnClickListeners());
        // FLAG_NO_CREATE gives null unless a matching PendingIntent already exists, so a non-null
        // result shows the provider created one that starts AlarmClock.
        assertNotNull(android.app.PendingIntent.getActivity(context, 0, new Intent(context, AlarmClock.class),
                android.app.PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void backupFailsWithoutItsFilesAndRestoreWaitsForTheBox() {
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity backup = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // The restore button starts disabled, and the check box below is what enables it.
        View restore = backup.findViewById(R.id.helpButton);
        assertFalse(restore.isEnabled());
        // With the permission granted, the backup runs at once and, without its files, its text
        // ends in "Backup failed".
        backup.findViewById(R.id.guideButton).performClick();
        assertTrue(((TextView) backup.findViewById(R.id.versionText)).getText().toString().endsWith("Backup failed"));
        backup.findViewById(R.id.understoodCheckBox).performClick();
        assertTrue(restore.isEnabled());

        // Without the permission, backup asks for it, and the screen waits through the request.
        shadowOf(context).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept, not just the activity, so the test can pause and resume the
        // screen around the permission request.
        ActivityController<BackupRestoreActivity> asking = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
        asking.get().findViewById(R.id.guideButton).performClick();
        String[] asked = shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions;
        // Pausing while the request is pending must not finish the screen.
        asking.pause();
        assertFalse(asking.get().isFinishing());
        shadowOf(context).grantPermissions(asked);
        // The grant is delivered by calling onRequestPermissionsResult with request code 1
        // directly. After resuming, the backup runs and fails as before.
        asking.get().onRequestPermissionsResult(1, asked, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        asking.resume();
        assertTrue(((TextView) asking.get().findViewById(R.id.versionText)).getText().toString().endsWith("Backup failed"));
    }

    @Test
    public void aboutStoresTheVersionAndTheLanguagePickerTheLanguage() throws Exception {
        Activity about = Robolectric.buildActivity(VerInfoActivity.class).setup().get();
        // Opening the about screen stores the installed versionCode under previousVer, and the
        // check box then stores one less.
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(version, prefs.getInt("previousVer", 0));
        about.findViewById(R.id.understoodCheckBox).performClick();
        assertEquals(version - 1, prefs.getInt("previousVer", 0));

        // A device without a market app: the help button does nothing.
        shadowOf(context).checkActivities(true);
        about.findViewById(R.id.helpButton).performClick();
        shadowOf(context).checkActivities(false);

        about.findViewById(R.id.langButton).performClick();
        Intent lang = shadowOf(about).getNextStartedActivity();
        LangPicker picker = Robolectric.buildActivity(LangPicker.class, lang).setup().get();
        // Position 1 in the picker's list is English. Choosing it stores "en" under acp_language
        // and finishes the picker.
        assertEquals("English", picker.getListView().getItemAtPosition(1));
        shadowOf(picker.getListView()).performItemClick(1);
        assertEquals("en", prefs.getString("acp_language", null));
        assertTrue(picker.isFinishing());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void taskKillerNoticeAppearsOnlyWithAKillerAndItsBoxStopsIt() {
        // With no task-killer package installed, the check posts nothing under notification id
        // 7777.
        Robolectric.buildService(checkTaskKillers.class).create().startCommand(0, 1);
        assertNull(shadowOf(notifications()).getNotification(7777));

        PackageInfo killer = new PackageInfo();
        killer.packageName = "com.example.taskkiller";
        killer.applicationInfo = new ApplicationInfo();
        killer.applicationInfo.packageName = killer.packageName;
        shadowOf(context.getPackageManager()).installPackage(killer);
        // After the fake package is installed, a new run posts notice 7777, whose tap opens
        // TaskKillerActivity, and stops itself.
        checkTaskKillers service = Robolectric.buildService(checkTaskKillers.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        android.app.Notification notice = shadowOf(notifications()).getNotification(7777);
        assertEquals(TaskKillerActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(TaskKillerActivity.class).setup().get();
        // The check box cancels the notice and stores checkTaskKillers as false. After that, a new
        // run posts nothing even though the package is still installed.
        screen.findViewById(R.id.understoodCheckBox).performClick();
        assertNull(shadowOf(notifications()).getNotification(7777));
        assertFalse(prefs.getBoolean("checkTaskKillers", true));
        Robolectric.buildService(checkTaskKillers.class).create().startCommand(0, 1);
        assertNull(shadowOf(notifications()).getNotification(7777));
    }

    @Test
    public void dockTimePickersStoreThePlugInTimes() throws Exception {
        ActivityController<DockSettingsActivity> dock = Robolectric.buildActivity(DockSettingsActivity.class).setup();
        // The preference screen may not exist right after setup. The loop waits up to 100 rounds
        // of 50 ms, about five seconds, idling the looper each round.
        for (int i = 0; i < 100 && dock.get().getPreferenceScreen() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Only the stop time is set, to 5:15; the start hour still reads 19 though its picker was
        // never used.
        Screens.setTime(dock.get(), "Plugged in stop time", 5, 15);
        assertEquals(5, prefs.getInt("plugInStopHour", -1));
        assertEquals(15, prefs.getInt("plugInStopMinute", -1));
        assertEquals(19, prefs.getInt("plugInStartHour", -1));
    }

    @Test
    public void fontPickersSaveTheirOwnChoice() {
        // The first picker moves forward twice and saves, giving fontIndex1 2. The second moves
        // back once and saves, giving fontIndex2 17, so each picker writes only its own key.
        Activity first = Robolectric.buildActivity(FontPickerActivity.class).setup().get();
        first.findViewById(R.id.fontNext).performClick();
        first.findViewById(R.id.fontNext).performClick();
        first.findViewById(R.id.fontSave).performClick();
        Activity second = Robolectric.buildActivity(FontPickerActivity2.class).setup().get();
        second.findViewById(R.id.fontBack).performClick();
        second.findViewById(R.id.fontSave).performClick();
        assertEquals(2, prefs.getInt("fontIndex1", -1));
        assertEquals(17, prefs.getInt("fontIndex2", -1));
        assertTrue(second.isFinishing());
    }
}
