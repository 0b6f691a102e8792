/*
 * Tests the Alarms helper against the alarm content provider and Robolectric's AlarmManager. The
 * cases cover creating an alarm from stored defaults; saving, enabling and deleting it; and how
 * calculateAlarm picks the next time for one-shot and repeating alarms. They also cover the
 * skip-next flag, snoozes, and moving on a stored time that has passed. The static helpers here
 * are also called by the other test classes.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * addAlarm returns the new row's URI, and its second path segment is parsed as the row id.
     */
    static int newAlarm(Context context) {
        Uri uri = Alarms.addAlarm(context, context.getContentResolver());
        return Integer.parseInt(uri.getPathSegments().get(1));
    }

    /** Saves an alarm at hour:minute with the given days, skip flag and label, other values plain. */
    static long save(Context context, int id, boolean enabled, int hour, int minute, int days, boolean skip, String label) {
        // Every setting not given as a parameter is a fixed test value; the asserts later show,
        // for example, that the "2" lands in numberCorrect and the 7 in snoozeLength. The returned
        // long is the alarm time setAlarm worked out, which tests compare with the schedule and
        // the stored row.
        return Alarms.setAlarm(context, id, enabled, hour, minute, new Alarm.DaysOfWeek(days), true, 0,
                false, false, true, "easy", "2", "1", true, label, "content://settings/system/alarm_alert",
                5, 10, 7, 3, false, true, true, skip, "disabled", true, false);
    }

    /** The number of rows in the table. */
    static int rows(Context context, Uri table) {
        // A query over the whole table with no filter; the cursor is closed here because callers
        // need only the count.
        Cursor c = context.getContentResolver().query(table, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static ShadowAlarmManager.ScheduledAlarm scheduled(Context context) {
        // Returns the alarm Robolectric reports as next pending, or null when nothing is
        // scheduled; this is how the tests see what Alarms handed to the AlarmManager.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The calendar now plus the given minutes, cut to the minute. */
    static Calendar minutesFromNow(int minutes) {
        // Seconds and milliseconds are cleared so the calendar can equal calculateAlarm's
        // whole-minute result exactly.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void addSetEnableDeleteRoundTrip() {
        // These defaults are stored before the alarm is added, so addAlarm has to read them; the
        // snooze length "15" is stored as a string and comes back as the int 15.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEF_snoozeLength", "15").putString("DEF_label", "Work").commit();
        int id = newAlarm(context);
        Alarm added = Alarms.getAlarm(context.getContentResolver(), id);
        assertFalse(added.enabled);
        assertEquals(15, added.snoozeLength);
        assertEquals("Work", added.label);
        // No difficulty default was stored, so "veryeasy" is addAlarm's own fallback.
        assertEquals("veryeasy", added.mathDifficulty);

        // 0x1f sets bits 0 to 4, which is Monday to Friday in the bit order noted in
        // repeatingAlarmWaitsForAnAllowedDay.
        save(context, id, false, 6, 45, 0x1f, false, "Weekdays");
        Alarm saved = Alarms.getAlarm(context.getContentResolver(), id);
        assertEquals(6, saved.hour);
        assertEquals(45, saved.minutes);
        assertEquals(0x1f, saved.daysOfWeek.getCoded());
        assertEquals("Weekdays", saved.label);
        assertEquals("2", saved.numberCorrect);
        assertEquals(7, saved.snoozeLength);
        assertEquals(Uri.parse("content://settings/system/alarm_alert"), saved.alert);
        // The alarm was saved disabled, so nothing is scheduled yet.
        assertNull(scheduled(context));

        Alarms.enableAlarm(context, id, true, false);
        assertTrue(Alarms.getAlarm(context.getContentResolver(), id).enabled);
        // Enabling alone schedules the system alarm for the next weekday 6:45.
        assertEquals(Alarms.calculateAlarm(6, 45, new Alarm.DaysOfWeek(0x1f)).getTimeInMillis(), scheduled(context).triggerAtTime);

        Alarms.deleteAlarm(context, id);
        assertNull(Alarms.getAlarm(context.getContentResolver(), id));
        // After the delete, nothing is left scheduled.
        assertNull(scheduled(context));
    }

    @Test
    public void appAlarmKeepsThePackageInTheAlertColumn() {
        int id = newAlarm(context);
        // Here the alert position holds a package name, and getAlarm returns it as useApp.
        Alarms.setAlarm(context, id, false, 7, 0, new Alarm.DaysOfWeek(0), false, 4, false, false, true,
                "easy", "1", "1", true, "", "com.example.radio", 5, 10, 10, 3, false, true, true, false,
                "disabled", true, false);
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        assertEquals("com.example.radio", alarm.useApp);
        // An empty label still falls back to "Alarm" when an app is set.
        assertEquals("Alarm", alarm.getLabelOrDefault(context));
    }

    @Test
    public void oneShotGoesOffTodayWhenAheadElseTomorrow() {
        Calendar ahead = minutesFromNow(2);
        // Two minutes ahead on the same day, a one-shot alarm fires today at exactly that minute.
        assertEquals(ahead.getTimeInMillis(), Alarms.calculateAlarm(ahead.get(Calendar.HOUR_OF_DAY),
                ahead.get(Calendar.MINUTE), new Alarm.DaysOfWeek(0)).getTimeInMillis());

        Calendar behind = minutesFromNow(-2);
        Calendar expected = (Calendar) behind.clone();
        expected.add(Calendar.DAY_OF_YEAR, 1);
        // Two minutes behind, the one-shot alarm moves to the same minute tomorrow; at 08:00, an
        // alarm for 07:58 fires at 07:58 the next day.
        assertEquals(expected.getTimeInMillis(), Alarms.calculateAlarm(behind.get(Calendar.HOUR_OF_DAY),
                behind.get(Calendar.MINUTE), new Alarm.DaysOfWeek(0)).getTimeInMillis());
    }

    @Test
    public void repeatingAlarmWaitsForAnAllowedDay() {
        // The only allowed day is three days ahead, so calculateAlarm must pass over the nearer
        // days even where noon on them is still ahead.
        Calendar target = minutesFromNow(0);
        target.add(Calendar.DAY_OF_YEAR, 3);
        target.set(Calendar.HOUR_OF_DAY, 12);
        target.set(Calendar.MINUTE, 0);
        // Bit 0 is Monday; Calendar counts Sunday as 1.
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(1 << ((target.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // (DAY_OF_WEEK + 5) % 7 turns Calendar's Monday = 2 into bit 0 and Sunday = 1 into bit 6;
        // a Thursday, 5, gives (5 + 5) % 7 = bit 3.
        assertEquals(target.getTimeInMillis(), Alarms.calculateAlarm(12, 0, days).getTimeInMillis());
    }

    @Test
    public void skipNextMovesToTheFollowingOccurrence() {
        Calendar behind = minutesFromNow(-2);
        int id = newAlarm(context);
        // 0x7f allows every day and skip is on. Today's time two minutes ago has passed and
        // tomorrow's occurrence is skipped, so the alarm lands two days on.
        long time = save(context, id, true, behind.get(Calendar.HOUR_OF_DAY), behind.get(Calendar.MINUTE), 0x7f, true, "");
        behind.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(behind.getTimeInMillis(), time);
        // The returned time, the schedule and the stored row must all agree.
        assertEquals(time, scheduled(context).triggerAtTime);
        assertEquals(time, Alarms.getAlarm(context.getContentResolver(), id).time);
    }

    @Test
    public void earlierSnoozeWinsAndClearingItRestoresTheAlarm() {
        Calendar behind = minutesFromNow(-2);
        int id = newAlarm(context);
        long time = save(context, id, true, behind.get(Calendar.HOUR_OF_DAY), behind.get(Calendar.MINUTE), 0, false, "");
        // The alarm itself is due tomorrow, so a snooze ten minutes out is earlier and must take
        // the schedule.
        long snooze = System.currentTimeMillis() + 10 * 60 * 1000;
        Alarms.saveSnoozeAlert(context, id, snooze);
        ShadowAlarmManager.ScheduledAlarm next = scheduled(context);
        assertEquals(snooze, next.triggerAtTime);
        // The scheduled PendingIntent carries the snoozed alarm's id and the alert action.
        assertEquals(id, shadowOf(next.operation).getSavedIntent().getIntExtra(Alarms.ALARM_ID, -1));
        assertEquals(Alarms.ALARM_ALERT_ACTION, shadowOf(next.operation).getSavedIntent().getAction());

        // An id of -1 and a time of -1 clear the snooze, and the schedule falls back to the
        // alarm's own time.
        Alarms.saveSnoozeAlert(context, -1, -1);
        assertEquals(time, scheduled(context).triggerAtTime);
    }

    @Test
    public void noEnabledAlarmCancelsTheSchedule() {
        int id = newAlarm(context);
        // Enabling schedules something, and disabling the one enabled alarm must cancel it.
        Alarms.enableAlarm(context, id, true, false);
        assertTrue(scheduled(context) != null);
        Alarms.enableAlarm(context, id, false, false);
        assertNull(scheduled(context));
    }

    @Test
    public void passedAlarmTimeIsMovedOnWhenRescheduling() {
        int id = newAlarm(context);
        Calendar behind = minutesFromNow(-2);
        save(context, id, true, behind.get(Calendar.HOUR_OF_DAY), behind.get(Calendar.MINUTE), 0, false, "");
        // The stored alarm time is overwritten with a time two minutes in the past, as if the
        // alarm had been missed.
        android.content.ContentValues stale = new android.content.ContentValues();
        stale.put(Alarm.Columns.ALARM_TIME, behind.getTimeInMillis());
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), stale, null, null);
        // setNextAlert has to notice the passed time, move the row on to tomorrow's same minute
        // and schedule that.
        Alarms.setNextAlert(context);
        behind.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(behind.getTimeInMillis(), Alarms.getAlarm(context.getContentResolver(), id).time);
        assertEquals(behind.getTimeInMillis(), scheduled(context).triggerAtTime);
    }
}
