/*
 * Tests the hourly chime. Turning it on in HourlySettingsActivity schedules the next full hour.
 * ChimeReceiver starts ChimeService only inside the optional start/stop window but always
 * schedules the following hour. ChimeService plays the chosen sound, hands "time" to
 * SpeakTimeService, or stays quiet in silent mode, and the settings screen stores the window, the
 * chime choice and the ringtone. Media players are recorded as they are created, so the tests can
 * see what played.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// The app's classes are instrumented so that their clock reads Robolectric's, which the tests set.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vp.alarmClockPlusV2")
public class ChimeTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Holds each MediaPlayer created during a test, in creation order, added by the create
     * listener in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // Every data source reports a 3000 ms duration, so Robolectric's player accepts whatever
        // source the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static int day = 14;

    /** Robolectric's clock only moves forward: each new time is set on a later day. */
    private static void setClock(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Seconds are zeroed so the scheduled chimes fall on exact full hours.
        c.set(2026, Calendar.DECEMBER, day++, hour, minute, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    private ShadowAlarmManager alarms() {
        // Robolectric's AlarmManager, whose scheduled list the tests read and clear.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void turningChimesOnSchedulesTheNextFullHourAndAFiredChimeSounds() throws Exception {
        setClock(9, 41);
        ActivityController<HourlySettingsActivity> screen = Robolectric.buildActivity(HourlySettingsActivity.class).setup();
        PreferenceActivity activity = screen.get();
        Screens.click(activity, activity.findPreference("hourly_chime"));
        // At 9:41, the next full hour is 10:00:00.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        Calendar ten = Calendar.getInstance();
        ten.setTimeInMillis(next.triggerAtTime);
        assertEquals(10, ten.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, ten.get(Calendar.MINUTE));
        assertEquals(0, ten.get(Calendar.SECOND));

        // The clock is moved to the trigger time before firing, so the chime runs at 10:00 and the
        // next one is set for 11:00.
        SystemClock.setCurrentTimeMillis(next.triggerAtTime);
        alarms().fireAlarm(next);
        ShadowLooper.idleMainLooper();
        // Firing the alarm must lead to ChimeService being started; the service is then built from
        // that same intent to run it.
        Intent chime = shadowOf(context).getNextStartedService();
        assertEquals(ChimeService.class.getName(), chime.getComponent().getClassName());
        ChimeService service = Robolectric.buildService(ChimeService.class, chime).create().startCommand(0, 1).get();
        // The service runs in the foreground with a notice.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The notice's channel is loud enough to play its chime sound.
        assertEquals(android.app.NotificationManager.IMPORTANCE_DEFAULT,
                context.getSystemService(android.app.NotificationManager.class).getNotificationChannel("chimes").getImportance());
        // The last player created is the one the service just started.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // 11 * 60 = 660 minutes, the full hour after 10:00.
        assertEquals(11 * 60, minutesOfDay(alarms().peekNextScheduledAlarm().triggerAtTime));
        // Finishing the sound is what makes the service stop itself.
        shadowOf(player).invokeCompletionListener();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Unticking the setting removes the pending chime.
        Screens.click(activity, activity.findPreference("hourly_chime"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    private static int minutesOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Runs the receiver at hour:minute with the window start to stop; true when it started the chime. */
    private boolean chimesAt(int hour, int minute, int startHour, int startMinute, int stopHour, int stopMinute) {
        // Turns the chime and its window on with the given bounds; commit stores them before the
        // receiver reads them.
        prefs.edit().putBoolean("hourly_chime", true).putBoolean("use_chime_times", true)
                .putInt("chimeStartHour", startHour).putInt("chimeStartMinute", startMinute)
                .putInt("chimeStopHour", stopHour).putInt("chimeStopMinute", stopMinute).commit();
        setClock(hour, minute);
        // Alarms and started services left from earlier calls are cleared, so the checks below see
        // only this run.
        alarms().getScheduledAlarms().clear();
        shadowOf(context).clearStartedServices();
        new ChimeReceiver().onReceive(context, new Intent());
        // Whatever the window, the next chime is the next full hour, with 23 wrapping to 0 through
        // (hour + 1) % 24.
        assertEquals((hour + 1) % 24 * 60, minutesOfDay(alarms().peekNextScheduledAlarm().triggerAtTime));
        return shadowOf(context).getNextStartedService() != null;
    }

    @Test
    public void receiverChimesOnlyInsideTheWindowAndAlwaysReschedules() {
        assertTrue(chimesAt(12, 0, 8, 0, 20, 0));
        // The stop time itself is outside the window: 20:00 does not chime in an 8:00 to 20:00
        // window.
        assertFalse(chimesAt(20, 0, 8, 0, 20, 0));
        // 7:00 is before the start.
        assertFalse(chimesAt(7, 0, 8, 0, 20, 0));
        // The start time is inside the window, even for a half-hour window.
        assertTrue(chimesAt(8, 0, 8, 0, 8, 30));
        // 9:00 is past the 8:30 stop.
        assertFalse(chimesAt(9, 0, 8, 0, 8, 30));
        // A 22:00 to 6:00 window runs over midnight: 1:00 and 23:00 are inside and noon is not.
        assertTrue(chimesAt(1, 0, 22, 0, 6, 0));
        assertTrue(chimesAt(23, 0, 22, 0, 6, 0));
        assertFalse(chimesAt(12, 0, 22, 0, 6, 0));
        // With the chime off, the receiver starts no service.
        prefs.edit().putBoolean("hourly_chime", false).commit();
        shadowOf(context).clearStartedServices();
        new ChimeReceiver().onReceive(context, new Intent());
        assertNull(shadowOf(context).getNextStartedService());
    }

    private ChimeService chime(String value) {
        prefs.edit().putString("chime_value", value).commit();
        return Robolectric.buildService(ChimeService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void serviceSoundsTheChosenChime() {
        // The chosen sound plays from a player created here, and no other service is started.
        chime("bigben");
        assertTrue(players.get(0).isPlaying());
        assertNull(shadowOf(context).getNextStartedService());

        // The "time" choice speaks the time through SpeakTimeService, and the chime service stops
        // at once.
        ChimeService speaking = chime("time");
        assertEquals(SpeakTimeService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(speaking).isStoppedBySelf());

        // With chime_in_silent off and the ringer silent, no new player is created, so the count
        // stays at the one from "bigben", and the service stops.
        prefs.edit().putBoolean("chime_in_silent", false).commit();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ChimeService quiet = chime("grandfather");
        assertEquals(1, players.size());
        assertTrue(shadowOf(quiet).isStoppedBySelf());
    }

    @Test
    public void windowPickersAndRingtoneAreStored() {
        ActivityController<HourlySettingsActivity> screen = Robolectric.buildActivity(HourlySettingsActivity.class).setup();
        PreferenceActivity activity = screen.get();
        // The chime and then its window are switched on before the start time is picked.
        Screens.click(activity, activity.findPreference("hourly_chime"));
        Screens.click(activity, activity.findPreference("use_chime_times"));
        // The start picker is found by its title and set to 6:45; the hour and minute are stored
        // as separate ints.
        Screens.setTime(activity, activity.getString(R.string.Chime_start_time), 6, 45);
        assertEquals(6, prefs.getInt("chimeStartHour", -1));
        assertEquals(45, prefs.getInt("chimeStartMinute", -1));
        // The stop hour reads 20 though it was never picked.
        assertEquals(20, prefs.getInt("chimeStopHour", -1));

        Screens.click(activity, activity.findPreference("chime_value"));
        // Picks the fourth entry of the chime list dialog; idling lets the choice take effect.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        Screens.click(activity, activity.findPreference("chime_ringtone"));
        // The ringtone preference starts the ringtone picker for a result, with request code 100.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // Once the picked URI comes back and the screen is torn down, it is found stored as a
        // string under chime_Uri.
        screen.pause().stop().destroy();
        assertEquals(tone.toString(), prefs.getString("chime_Uri", null));
    }
}
