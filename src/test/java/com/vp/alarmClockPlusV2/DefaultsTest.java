/*
 * Checks that the defaults screen and the nap screen store their choices and that these reach new
 * alarms. addAlarm copies the defaults, and HandleSetAlarm answers the standard SET_ALARM intent
 * by creating or re-enabling an alarm. NapActivity makes a one-shot alarm the chosen number of
 * minutes ahead, using the nap defaults.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DefaultsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private Intent setAlarmIntent() {
        // The standard AlarmClock extras for 6:15 with the message "Call".
        return new Intent("android.intent.action.SET_ALARM")
                .putExtra("android.intent.extra.alarm.HOUR", 6)
                .putExtra("android.intent.extra.alarm.MINUTES", 15)
                .putExtra("android.intent.extra.alarm.MESSAGE", "Call");
    }

    @Test
    public void defaultsScreenFeedsNewAlarmsAndSetAlarmIntents() {
        ActivityController<SetDefaultAlarm> screen = Robolectric.buildActivity(SetDefaultAlarm.class).setup();
        SetDefaultAlarm.MySettingsFragment settings = (SetDefaultAlarm.MySettingsFragment)
                screen.get().getSupportFragmentManager().findFragmentById(R.id.setAlarmDefaults);
        // Entry 19 of the snooze list stores 20 minutes, as asserted below.
        Screens.choose(settings, "DEF_snoozeLength", 19);
        settings.findPreference("DEF_useMath").performClick();
        // Entry 2 of the difficulty list is "medium".
        Screens.choose(settings, "DEF_mathDifficulty", 2);
        // The click flips the vibrate box, and new alarms come out with vibrate off.
        settings.findPreference("DEF_vibrate").performClick();
        ((DefaultAlarmVolumePreference) settings.findPreference("DEF_volume")).setVolume(3);
        // Opened a second time, the screen shows the saved choices in a fragment of its own.
        ActivityController<SetDefaultAlarm> second = Robolectric.buildActivity(SetDefaultAlarm.class).setup();
        SetDefaultAlarm.MySettingsFragment secondSettings = (SetDefaultAlarm.MySettingsFragment)
                second.get().getSupportFragmentManager().findFragmentById(R.id.setAlarmDefaults);
        // The new activity has its own fragment, so the ticked box below comes from the stored
        // value, not from shared state.
        assertTrue(secondSettings != settings);
        assertTrue(((androidx.preference.CheckBoxPreference) secondSettings.findPreference("DEF_useMath")).isChecked());
        screen.pause().stop().destroy();

        // This alarm is added after the screen is gone and must carry each default chosen above.
        Alarm added = Alarms.getAlarm(context.getContentResolver(),
                Integer.parseInt(Alarms.addAlarm(context, context.getContentResolver()).getLastPathSegment()));
        assertEquals(20, added.snoozeLength);
        assertTrue(added.useMath);
        assertEquals("medium", added.mathDifficulty);
        assertFalse(added.vibrate);
        assertEquals(3, added.volume);

        // The manifest routes SET_ALARM to HandleSetAlarm.
        assertTrue(context.getPackageManager().resolveActivity(setAlarmIntent(), 0).activityInfo.name
                .endsWith("HandleSetAlarm"));
        Robolectric.buildActivity(HandleSetAlarm.class, setAlarmIntent()).create();
        // There are two rows: the alarm added above and the one the intent created.
        assertEquals(2, AlarmsTest.rows(context, Alarm.Columns.CONTENT_URI));
        // The intent's message is stored as the label in the message column, which is how the new
        // row is found.
        Cursor c = context.getContentResolver().query(Alarm.Columns.CONTENT_URI, null, "message='Call'", null, null);
        c.moveToFirst();
        Alarm set = new Alarm(c);
        c.close();
        assertEquals(6, set.hour);
        assertEquals(15, set.minutes);
        assertTrue(set.enabled);
        // The alarm made by the intent also takes the stored defaults.
        assertEquals(20, set.snoozeLength);
        assertEquals(3, set.volume);
        assertFalse(set.vibrate);
        // It is enabled and scheduled at its stored time.
        assertEquals(set.time, AlarmsTest.scheduled(context).triggerAtTime);

        // With the matching alarm disabled, the same intent adds no row but turns that alarm back
        // on.
        Alarms.enableAlarm(context, set.id, false, false);
        Robolectric.buildActivity(HandleSetAlarm.class, setAlarmIntent()).create();
        assertEquals(2, AlarmsTest.rows(context, Alarm.Columns.CONTENT_URI));
        assertTrue(Alarms.getAlarm(context.getContentResolver(), set.id).enabled);
    }

    @Test
    public void napAlarmGoesOffInTheChosenMinutesWithNapDefaults() {
        ActivityController<SetNapAlarm> screen = Robolectric.buildActivity(SetNapAlarm.class).setup();
        SetNapAlarm.MySettingsFragment settings = (SetNapAlarm.MySettingsFragment)
                screen.get().getSupportFragmentManager().findFragmentById(R.id.setAlarmDefaults);
        // Entry 1 of the nap snooze-count list gives two snoozes, as asserted below.
        Screens.choose(settings, "NAP_numSnoozes", 1);
        screen.pause().stop().destroy();
        // Opened a second time, the screen has a fragment of its own.
        screen = Robolectric.buildActivity(SetNapAlarm.class).setup();
        SetNapAlarm.MySettingsFragment again = (SetNapAlarm.MySettingsFragment)
                screen.get().getSupportFragmentManager().findFragmentById(R.id.setAlarmDefaults);
        // Opened again, the screen builds a new fragment rather than reusing the old one.
        assertTrue(again != settings);
        screen.pause().stop().destroy();

        NapActivity nap = Robolectric.buildActivity(NapActivity.class).setup().get();
        ListView list = nap.getListView();
        // Position 29 lists "30 minutes", so the positions start at 1 minute.
        assertEquals("30 minutes", list.getItemAtPosition(29));
        shadowOf(list).performItemClick(29);
        // The clock read before the save and the one read after it bound when the nap was worked
        // out, so its time must lie 30 minutes past that span.
        long before = System.currentTimeMillis();
        nap.findViewById(R.id.napButtonSave).performClick();
        assertTrue(nap.isFinishing());

        // A nap is stored with the label "*NAP*".
        Cursor c = context.getContentResolver().query(Alarm.Columns.CONTENT_URI, null, "message='*NAP*'", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Alarm alarm = new Alarm(c);
        c.close();
        assertTrue(alarm.enabled);
        assertEquals(2, alarm.numSnoozes);
        // No days are set, so the nap is one-shot.
        assertEquals(0, alarm.daysOfWeek.getCoded());
        assertTrue(alarm.time >= before + 30 * 60000L && alarm.time <= System.currentTimeMillis() + 30 * 60000L);
        assertEquals(alarm.time, AlarmsTest.scheduled(context).triggerAtTime);
    }
}
