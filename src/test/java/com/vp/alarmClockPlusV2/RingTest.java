/*
 * Tests what happens when an alarm rings: sound, vibration, the alert screen, snoozing,
 * dismissing, math problems, app alarms, spoken time and shake detection. Most tests save an alarm
 * through the AlarmsTest helpers and then call fire. fire sends the AlarmManager's scheduled
 * intent, and start runs AlarmService and AlarmKlaxon and opens AlarmAlert the way Android would,
 * returning them in a Ringing holder. Every MediaPlayer created is recorded in players, so playing
 * can tell whether any sound is still on. setUp resets the static snooze count and fakes a locked
 * keyguard and one-minute media before each test.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the MediaPlayer create listener; tests clear it when they should see only players
     * made afterwards.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // The count is static, so it would otherwise carry over from an earlier test in the same
        // run.
        AlarmAlert.numSnoozesUsed = 0;
        // Alarms ring on a locked phone; the alert asks to dismiss the keyguard.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Every source reports a 60000 ms length and a preparation delay of 0, so players prepare
        // and start without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** What ringing started: the klaxon and the alert screen. */
    static class Ringing {
        AlarmService service;
        AlarmKlaxon klaxon;
        ActivityController<AlarmAlert> alert;

        /**
         * Casts to TextView, so use it only for ids of text views and buttons.
         */
        TextView view(int id) {
            return (TextView) alert.get().findViewById(id);
        }
    }

    /** Runs the ringing service for this intent as Android would, with what it starts. */
    static Ringing start(Context context, Intent serviceIntent) {
        Ringing ringing = new Ringing();
        // The service is created and started with the intent the alarm sent; what it and the
        // klaxon start is then read back from the application's queues, klaxon first.
        ringing.service = Robolectric.buildService(AlarmService.class, serviceIntent).create().startCommand(0, 1).get();
        Intent klaxon = shadowOf((Application) context).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
        ringing.klaxon = Robolectric.buildService(AlarmKlaxon.class, klaxon).create().startCommand(0, 1).get();
        // Registered before the alert is set up, because the alert binds to both services during
        // setup and must get these running instances back.
        bind(context, AlarmKlaxon.class, ringing.klaxon.onBind(null));
        bind(context, AlarmService.class, ringing.service.onBind(null));
        Intent alert = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
        ringing.alert = Robolectric.buildActivity(AlarmAlert.class, alert).setup();
        // Binding to the klaxon and the service counts as starting them here.
        shadowOf((Application) context).clearStartedServices();
        return ringing;
    }

    /**
     * Makes Robolectric answer a bindService for this class with the given binder.
     */
    private static void bind(Context context, Class<?> service, android.os.IBinder binder) {
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, service), new ComponentName(context, service), binder);
    }

    /** Fires the AlarmManager's next alarm. */
    static Ringing fire(Context context) throws Exception {
        // Firing the pending alarm sends its PendingIntent, which must start AlarmService with the
        // alert action.
        shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(AlarmsTest.scheduled(context));
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(Alarms.ALARM_ALERT_ACTION, service.getAction());
        return start(context, service);
    }

    /**
     * Saves a new enabled alarm for the clock time the given minutes from now, with a day mask (0
     * for a one-shot) and a label; the other save arguments are fixed by AlarmsTest.save.
     */
    private int alarmAheadBy(int minutes, int days, String label) {
        Calendar at = AlarmsTest.minutesFromNow(minutes);
        int id = AlarmsTest.newAlarm(context);
        AlarmsTest.save(context, id, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), days, false, label);
        return id;
    }

    /**
     * A released player throws IllegalStateException from isPlaying; that player counts as silent.
     */
    private boolean playing() {
        for (MediaPlayer player : players) {
            try {
                if (player.isPlaying()) {
                    return true;
                }
            } catch (IllegalStateException released) {
            }
        }
        return false;
    }

    @Test
    public void firedAlarmRingsShowsItsLabelAndTurnsAOneShotOff() throws Exception {
        // One minute ahead with no days set makes a one-shot alarm.
        int id = alarmAheadBy(1, 0, "Wake up");
        Ringing ringing = fire(context);
        assertTrue(playing());
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("Wake up", ringing.view(R.id.alertTitle).getText().toString());
        // Without math no problem line shows, with either big_snooze setting.
        assertFalse(ringing.view(R.id.alertMathProblem).isShown());
        // Setting big_snooze off and replaying a configuration change makes the alert apply the
        // other layout setting, and the problem line must still stay hidden.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("big_snooze", false).commit();
        ringing.alert.get().onConfigurationChanged(context.getResources().getConfiguration());
        assertFalse(ringing.view(R.id.alertMathProblem).isShown());
        assertTrue(ringing.view(R.id.alertTitle).isShown() && ringing.view(R.id.snooze).isShown() && ringing.view(R.id.dismiss).isShown());
        assertNotNull(shadowOf(ringing.service).getLastForegroundNotification());
        // Once it has rung, a one-shot alarm is disabled and nothing is left scheduled.
        assertFalse(Alarms.getAlarm(context.getContentResolver(), id).enabled);
        assertNull(AlarmsTest.scheduled(context));
    }

    @Test
    public void ringingClearsASkipWhoseOccurrenceHasPassed() throws Exception {
        int id = AlarmsTest.newAlarm(context);
        // Daily at 7:00 (0x7f sets all seven day bits) with skip on; firing the scheduled alarm
        // passes the skipped occurrence, so skip must be cleared while the alarm stays enabled.
        AlarmsTest.save(context, id, true, 7, 0, 0x7f, true, "Skipped");
        fire(context);
        Alarm after = Alarms.getAlarm(context.getContentResolver(), id);
        assertFalse(after.skipAlarm);
        assertTrue(after.enabled);
    }

    @Test
    public void snoozeWaitsItsLengthUpToTheNumberOfSnoozesAndDismissClearsIt() throws Exception {
        // Set for this minute, a daily alarm next goes off tomorrow, after the snooze.
        int id = alarmAheadBy(0, 0x7f, "Daily");
        // Allows just one snooze, written straight through the content resolver.
        android.content.ContentValues once = new android.content.ContentValues();
        once.put(Alarm.Columns.NUM_SNOOZES, 1);
        context.getContentResolver().update(android.content.ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), once, null, null);
        Ringing ringing = fire(context);

        // Read before the click, so the snooze time can be bounded on both sides while the clock
        // moves.
        long before = System.currentTimeMillis();
        ringing.alert.get().findViewById(R.id.snooze).performClick();
        // Snoozing opens this dialog and silences the sound, and clicking its negative button lets
        // the snooze go ahead.
        ProgressDialog prompt = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof MyProgressDialog);
        assertFalse(playing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the posted work that finishes the alert and records the snooze.
        ShadowLooper.idleMainLooper();
        assertTrue(ringing.alert.get().isFinishing());
        long snooze = PreferenceManager.getDefaultSharedPreferences(context).getLong(Alarms.PREF_SNOOZE_TIME, 0);
        // AlarmsTest.save gives a snooze length of 7 minutes.
        assertTrue(snooze >= before + 7 * 60000L && snooze <= System.currentTimeMillis() + 7 * 60000L);
        // The snooze time is what the AlarmManager now has scheduled.
        assertEquals(snooze, AlarmsTest.scheduled(context).triggerAtTime);
        assertEquals("Snoozing for 7 minutes.", ShadowToast.getTextOfLatestToast());

        // Firing again rings the snooze; the snooze id is then cleared, and with the one allowed
        // snooze used, the snooze button is gone.
        Ringing again = fire(context);
        assertTrue(playing());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt(Alarms.PREF_SNOOZE_ID, -1));
        assertEquals(View.GONE, again.alert.get().findViewById(R.id.snooze).getVisibility());
        // A volume key does not end the alert.
        again.alert.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(again.alert.get().isFinishing());

        again.alert.get().findViewById(R.id.dismiss).performClick();
        assertTrue(again.alert.get().isFinishing());
        assertFalse(playing());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // After dismissal, the daily alarm's next time, tomorrow, is scheduled again.
        assertEquals(Alarms.getAlarm(context.getContentResolver(), id).time, AlarmsTest.scheduled(context).triggerAtTime);
    }

    /**
     * Reads a problem such as "12 + 30 = ?" as 12 and 30 and returns 42; only sums of two numbers
     * are handled.
     */
    private static int answer(String problem) {
        String[] parts = problem.replace(" = ?", "").split(" \\+ ");
        return Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]);
    }

    /**
     * Clicks one key per digit, so 42 clicks the four key and then the two key; the number must
     * not be negative.
     */
    private static void type(Ringing ringing, int number) {
        int[] keys = {R.id.zeroButton, R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton,
                R.id.fiveButton, R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton};
        for (char digit : String.valueOf(number).toCharArray()) {
            ringing.alert.get().findViewById(keys[digit - '0']).performClick();
        }
    }

    @Test
    public void mathMustBeSolvedTheSetNumberOfTimes() throws Exception {
        int id = AlarmsTest.newAlarm(context);
        Calendar at = AlarmsTest.minutesFromNow(1);
        // A one-shot alarm one minute ahead, with settings that show math problems; two correct
        // answers are needed to dismiss it.
        Alarms.setAlarm(context, id, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), new Alarm.DaysOfWeek(0),
                false, 0, true, false, true, "veryeasy", "2", "1", true, "Math", null, 5, 10, 10, 3, false, true,
                true, false, "disabled", true, false);
        Ringing ringing = fire(context);
        TextView problem = ringing.view(R.id.alertMathProblem);
        assertEquals(View.VISIBLE, ringing.alert.get().findViewById(R.id.mathLayout).getVisibility());
        assertTrue(problem.isShown());

        // Types one more than the sum, a wrong answer; while answers are typed the alarm stream is
        // at volume 0.
        type(ringing, answer(problem.getText().toString()) + 1);
        assertEquals(0, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));
        ringing.alert.get().findViewById(R.id.dismiss).performClick();
        assertEquals("WRONG!", ShadowToast.getTextOfLatestToast());
        // A wrong answer brings a new problem, still ending in " = ?", and the alert stays open.
        assertTrue(problem.getText().toString().endsWith(" = ?"));
        assertFalse(ringing.alert.get().isFinishing());

        type(ringing, answer(problem.getText().toString()));
        ringing.alert.get().findViewById(R.id.dismiss).performClick();
        assertEquals("CORRECT!", ShadowToast.getTextOfLatestToast());
        // One correct answer is not enough; the second one finishes the alert and stops the sound.
        assertFalse(ringing.alert.get().isFinishing());

        type(ringing, answer(problem.getText().toString()));
        ringing.alert.get().findViewById(R.id.dismiss).performClick();
        assertTrue(ringing.alert.get().isFinishing());
        assertFalse(playing());
    }

    /** Starts the klaxon for an app alarm (mode 4 or 5) that opens the given package. */
    private void startAppAlarm(int mode, String app) {
        int id = AlarmsTest.newAlarm(context);
        Alarms.setAlarm(context, id, true, 7, 0, new Alarm.DaysOfWeek(0), false, mode, false, false, true,
                "easy", "1", "1", true, "Radio", app, 5, 10, 10, 3, false, true, true,
                false, "disabled", true, false);
        // The klaxon is started directly with the saved alarm, without AlarmService or the alert
        // screen.
        Intent klaxon = new Intent(context, AlarmKlaxon.class)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, Alarms.getAlarm(context.getContentResolver(), id));
        Robolectric.buildService(AlarmKlaxon.class, klaxon).create().startCommand(0, 1);
    }

    @Test
    public void appAlarmStartsTheAppAndRingsAfterTheFailoverMinutes() {
        // One failover minute: the sound must not start within 59 seconds and must have started by
        // 61.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("failover_alarm", "1").commit();
        for (int mode : new int[] {4, 5}) {
            // Cleared each round, so playing sees only the players of this mode's klaxon and not
            // the one still ringing from the round before.
            players.clear();
            startAppAlarm(mode, context.getPackageName());
            // The app opened is this test's own package, whose launch activity is AlarmClock.
            assertEquals(AlarmClock.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
            ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
            assertFalse(playing());
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(playing());
        }
        // An app that is gone rings the built-in ring at once, on the alarm stream.
        players.clear();
        startAppAlarm(4, "com.example.uninstalled");
        assertTrue(playing());
        assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM) > 0);
    }

    @Test
    public void backKeyWithoutMathRunsTheEnterActionOnce() throws Exception {
        // With show_snooze_alert off, back must finish the alert at once and count exactly one
        // snooze.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_snooze_alert", false).commit();
        alarmAheadBy(1, 0x7f, "Back");
        Ringing ringing = fire(context);
        ringing.alert.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(ringing.alert.get().isFinishing());
        assertEquals(1, AlarmAlert.numSnoozesUsed);
    }

    @Test
    public void napIsDeletedOnDismiss() throws Exception {
        // Adds a nap alarm, which becomes the scheduled one that fire sends; its title shows as
        // *NAP*.
        AlarmClock.addNapAlarm(context, 20);
        Ringing ringing = fire(context);
        assertEquals("*NAP*", ringing.view(R.id.alertTitle).getText().toString());
        // The nap's id is read from the alarm the alert was opened with.
        int id = ringing.alert.get().getIntent().<Alarm>getParcelableExtra(Alarms.ALARM_INTENT_EXTRA).id;
        ringing.alert.get().findViewById(R.id.dismiss).performClick();
        assertNull(Alarms.getAlarm(context.getContentResolver(), id));
    }

    @Test
    public void klaxonAutoSnoozeSnoozesTheAlert() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auto_off_time", "9901").commit();
        int id = alarmAheadBy(1, 0x7f, "Auto");
        Ringing ringing = fire(context);
        assertFalse(ringing.alert.get().isFinishing());
        // Two idle seconds let the klaxon snooze on its own; the alert then finishes and stores
        // this alarm's id as the snooze id.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(ringing.alert.get().isFinishing());
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(context).getInt(Alarms.PREF_SNOOZE_ID, -1));
    }

    @Test
    public void testAlarmFromTheEditorRingsAtOnce() {
        // Opens the editor on a newly added alarm, then clears started services so the next one
        // read is the test alarm's.
        ActivityController<AlarmClock> main = Robolectric.buildActivity(AlarmClock.class).setup();
        SetAlarm editor = EditAlarmTest.addAndOpen(main);
        int id = editor.getIntent().getIntExtra("alarm_id", -1);
        shadowOf(context).clearStartedServices();
        // Clicking the test alarm preference must start AlarmService at once with the alert
        // action.
        SetAlarm.mysettings.findPreference("test_alarm_pref").performClick();
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(Alarms.ALARM_ALERT_ACTION, service.getAction());
        Ringing ringing = start(context, service);
        assertTrue(playing());
        // The test ring shows the title Alarm and leaves the edited alarm disabled.
        assertEquals("Alarm", ringing.view(R.id.alertTitle).getText().toString());
        assertFalse(Alarms.getAlarm(context.getContentResolver(), id).enabled);
    }

    @Test
    public void speakingTheTimeComesBeforeTheSound() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("speak_time_alarm", true).commit();
        alarmAheadBy(1, 0, "Spoken");
        // Cancels the saved alarm's pending intent so that it cannot ring; only the klaxon started
        // below runs.
        AlarmsTest.scheduled(context).operation.cancel();
        Intent klaxonIntent = new Intent(context, AlarmKlaxon.class).putExtra(Alarms.ALARM_INTENT_EXTRA,
                Alarms.getAlarm(context.getContentResolver(), AlarmsTest.newAlarm(context)));
        Robolectric.buildService(AlarmKlaxon.class, klaxonIntent).create().startCommand(0, 1);
        // With speak_time_alarm on, the klaxon first starts SpeakTimeService and holds the sound
        // back.
        Intent speak = shadowOf(context).getNextStartedService();
        assertEquals(SpeakTimeService.class.getName(), speak.getComponent().getClassName());
        assertFalse(playing());

        SpeakTimeService speaker = Robolectric.buildService(SpeakTimeService.class, speak).create().startCommand(0, 1).get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports the engine as ready, which makes the service speak the time.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.getLastSpokenText().startsWith("The time is "));
        // Ten idle seconds let the speech finish; the service then stops itself and the sound
        // starts.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shadowOf(speaker).isStoppedBySelf());
        assertTrue(playing());
    }

    /**
     * An accelerometer event with the given x, z at gravity level and a timestamp in nanoseconds
     * (millis times 1000000).
     */
    private static SensorEvent movement(float x, long millis) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 9.8f}).setTimestamp(millis * 1000000).build();
    }

    @Test
    public void shakeNeedsTheSetNumberOfQuickStrongMovements() {
        int[] shakes = {0};
        ShakeEventListener listener = new ShakeEventListener();
        // Three changes of direction make one shake.
        listener.setMinDirectionChange(3);
        listener.setOnShakeListener(() -> shakes[0]++);
        float[] xs = {15, -15, 15};
        for (int i = 0; i < 3; i++) {
            // Swings one second apart are too slow to add up to a shake.
            listener.onSensorChanged(movement(xs[i], 1000 + i * 1000));
        }
        assertEquals(0, shakes[0]);
        // Weak readings of 3 and 2 trigger no shake either.
        listener.onSensorChanged(movement(3, 5000));
        listener.onSensorChanged(movement(2, 5100));
        assertEquals(0, shakes[0]);
        for (int i = 0; i < 3; i++) {
            // Three strong swings 100 ms apart, each reversing x, give exactly one shake.
            listener.onSensorChanged(movement(xs[i], 6000 + i * 100));
        }
        assertEquals(1, shakes[0]);
    }
}
