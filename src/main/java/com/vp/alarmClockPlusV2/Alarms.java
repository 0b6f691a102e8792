/*
 * Keeps the alarm table and the single AlarmManager alarm in step. Methods that change an alarm
 * write through the content provider and then call setNextAlert, which scans every enabled row and
 * the one saved snooze and schedules only the earliest, replacing whatever was scheduled before.
 * Times come from nextAfter, which finds the first hour:minute after a given instant on an allowed
 * weekday; calculateAlarm starts it from now, and nextAlarmTime can skip one occurrence. Defaults
 * for new and nap alarms are read from preferences under a prefix, and hourly chimes use their own
 * broadcast alarm.
 */
package com.vp.alarmClockPlusV2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

/**
 * The alarm table's operations and the scheduling of the next alarm and snooze.
 */
public class Alarms {

    // The ringing service listens for this action.
    public static final String ALARM_ALERT_ACTION = "com.vp.alarmClockPlusV2.ALARM_ALERT";

    // The alarm itself, as a Parcelable, between the app's components.
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

    // The alarm's id in the AlarmManager intent, which carries no Parcelable.
    public static final String ALARM_ID = "intent.extra.alarm_id";

    /**
     * Saved by saveSnoozeAlert; a missing id, read as -1, means no snooze is pending.
     */
    static final String PREF_SNOOZE_ID = "snooze_id";
    static final String PREF_SNOOZE_TIME = "snooze_time";

    /**
     * Adds a disabled alarm at the current time with the options of the new alarm defaults
     * screen, and returns its item URI.
     */
    public static Uri addAlarm(Context context, ContentResolver resolver) {
        Calendar c = Calendar.getInstance();
        ContentValues values = defaultOptions(context, "DEF_");
        // The new row starts at the current hour and minute and disabled, so nothing needs
        // scheduling, and alarmtime keeps the table default of 0.
        values.put(Alarm.Columns.HOUR, c.get(Calendar.HOUR_OF_DAY));
        values.put(Alarm.Columns.MINUTES, c.get(Calendar.MINUTE));
        values.put(Alarm.Columns.MESSAGE, PreferenceManager.getDefaultSharedPreferences(context).getString("DEF_label", ""));
        values.put(Alarm.Columns.ENABLED, 0);
        return resolver.insert(Alarm.Columns.CONTENT_URI, values);
    }

    /**
     * The options stored under prefix ("DEF_" or "NAP_") by a defaults screen, with the same
     * fallbacks HandleSetAlarm uses.
     */
    static ContentValues defaultOptions(Context context, String prefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ContentValues values = new ContentValues();
        // List preferences store strings, so numbers are parsed; a value that is not a number
        // throws NumberFormatException.
        int useMusic = Integer.parseInt(preferences.getString(prefix + "useMusic", "2"));
        values.put(Alarm.Columns.USE_MUSIC, useMusic);
        if (useMusic == 4 || useMusic == 5) {
            // The app modes keep a package name in the alert column, which Alarm.setAlert moves
            // into useApp.
            values.put(Alarm.Columns.ALERT, preferences.getString(prefix + "app_alarm", null));
        } else {
            values.put(Alarm.Columns.ALERT, preferences.getString(prefix + "alarmUri", "content://settings/system/alarm_alert"));
        }
        // Booleans go in as Boolean; SQLite stores them as 1 or 0, which Alarm reads with == 1.
        values.put(Alarm.Columns.VIBRATE, preferences.getBoolean(prefix + "vibrate", true));
        values.put(Alarm.Columns.OVERRIDE_RING, preferences.getBoolean(prefix + "overrideRing", true));
        values.put(Alarm.Columns.VOLUME, preferences.getInt(prefix + "alarmVolumeInt", 7));
        values.put(Alarm.Columns.IND_VOLUME, preferences.getBoolean(prefix + "indVolume", true));
        values.put(Alarm.Columns.FADE_TIME, Integer.parseInt(preferences.getString(prefix + "fadeTime", "10")));
        values.put(Alarm.Columns.ALLOW_SNOOZE, preferences.getBoolean(prefix + "allowSnooze", true));
        values.put(Alarm.Columns.SNOOZE_LENGTH, Integer.parseInt(preferences.getString(prefix + "snoozeLength", "10")));
        values.put(Alarm.Columns.NUM_SNOOZES, Integer.parseInt(preferences.getString(prefix + "numSnoozes", "10")));
        values.put(Alarm.Columns.AUTO_DISMISS, preferences.getBoolean(prefix + "autoDismiss", false));
        values.put(Alarm.Columns.AUTO_SNOOZE, preferences.getBoolean(prefix + "autoSnooze", true));
        values.put(Alarm.Columns.USE_MATH, preferences.getBoolean(prefix + "useMath", false));
        values.put(Alarm.Columns.USE_MATH_SNOOZE, preferences.getBoolean(prefix + "useMathSnooze", false));
        values.put(Alarm.Columns.MATH_DIFFICULTY, preferences.getString(prefix + "mathDifficulty", "veryeasy"));
        values.put(Alarm.Columns.NUMBER_CORRECT, Integer.parseInt(preferences.getString(prefix + "numberCorrect", "1")));
        values.put(Alarm.Columns.NUMBER_CORRECT_SNOOZE, Integer.parseInt(preferences.getString(prefix + "numberCorrectSnooze", "1")));
        values.put(Alarm.Columns.NEW_PROBLEMS, preferences.getBoolean(prefix + "newProblems", true));
        values.put(Alarm.Columns.FLASHLIGHT, preferences.getString(prefix + "flashLight", "disabled"));
        return values;
    }

    public static void deleteAlarm(Context context, int alarmId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null, null);
        // Rescheduling after the delete drops the deleted alarm from the AlarmManager; a snooze
        // saved for it is skipped because getAlarm then returns null.
        setNextAlert(context);
    }

    /**
     * Returns the alarm with that id, or null when there is none.
     */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        // The item URI makes the provider filter on _id, so at most one row comes back.
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId),
                null, null, null, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /**
     * Writes every setting of the alarm, reschedules and returns the time it goes off next. With
     * test set nothing is written: the alarm with these settings rings at once.
     */
    public static long setAlarm(Context context, int id, boolean enabled, int hour, int minute,
                                Alarm.DaysOfWeek daysOfWeek, boolean vibrate, int useMusic,
                                boolean useMath, boolean useMathSnooze, boolean allowSnooze,
                                String mathDifficulty, String numberCorrect, String numberCorrectSnooze,
                                boolean newProblems, String label, String alert, int volume, int fadeTime,
                                int snoozeLength, int numSnoozes, boolean autoDismiss, boolean autoSnooze,
                                boolean overrideRing, boolean skipAlarm, String flashLight,
                                boolean indVolume, boolean test) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.ENABLED, bit(enabled));
        values.put(Alarm.Columns.HOUR, hour);
        values.put(Alarm.Columns.MINUTES, minute);
        values.put(Alarm.Columns.DAYS_OF_WEEK, daysOfWeek.getCoded());
        values.put(Alarm.Columns.VIBRATE, bit(vibrate));
        values.put(Alarm.Columns.USE_MUSIC, useMusic);
        values.put(Alarm.Columns.USE_MATH, bit(useMath));
        values.put(Alarm.Columns.USE_MATH_SNOOZE, bit(useMathSnooze));
        values.put(Alarm.Columns.ALLOW_SNOOZE, bit(allowSnooze));
        values.put(Alarm.Columns.MATH_DIFFICULTY, mathDifficulty);
        values.put(Alarm.Columns.NUMBER_CORRECT, numberCorrect);
        values.put(Alarm.Columns.NUMBER_CORRECT_SNOOZE, numberCorrectSnooze);
        values.put(Alarm.Columns.NEW_PROBLEMS, bit(newProblems));
        values.put(Alarm.Columns.MESSAGE, label);
        values.put(Alarm.Columns.ALERT, alert);
        values.put(Alarm.Columns.VOLUME, volume);
        values.put(Alarm.Columns.FADE_TIME, fadeTime);
        values.put(Alarm.Columns.SNOOZE_LENGTH, snoozeLength);
        values.put(Alarm.Columns.NUM_SNOOZES, numSnoozes);
        values.put(Alarm.Columns.AUTO_DISMISS, bit(autoDismiss));
        values.put(Alarm.Columns.AUTO_SNOOZE, bit(autoSnooze));
        values.put(Alarm.Columns.OVERRIDE_RING, bit(overrideRing));
        values.put(Alarm.Columns.SKIP_ALARM, bit(skipAlarm));
        values.put(Alarm.Columns.FLASHLIGHT, flashLight);
        values.put(Alarm.Columns.IND_VOLUME, bit(indVolume));

        // By this point, values holds every column Alarm(Cursor) reads except _id and alarmtime,
        // which are added here, so a one-row MatrixCursor built from it gives a complete Alarm
        // without touching the database.
        if (test) {
            values.put(Alarm.Columns._ID, id);
            values.put(Alarm.Columns.ALARM_TIME, System.currentTimeMillis());
            MatrixCursor row = new MatrixCursor(values.keySet().toArray(new String[0]));
            MatrixCursor.RowBuilder builder = row.newRow();
            // Values are added in the cursor's own column order, so each lands under its name.
            for (String column : row.getColumnNames()) {
                builder.add(values.get(column));
            }
            // Alarm(Cursor) reads the current row, so the cursor must sit on it.
            row.moveToFirst();
            Intent ring = new Intent(ALARM_ALERT_ACTION).setPackage(context.getPackageName());
            // Carrying the whole alarm marks this as a test in AlarmService, which then skips the
            // snooze and rescheduling work.
            ring.putExtra(ALARM_INTENT_EXTRA, new Alarm(row));
            // On Android 8 and later this starts the service in foreground mode; AlarmService then
            // calls startForeground through AlarmNotifications.
            ContextCompat.startForegroundService(context, ring);
            return System.currentTimeMillis();
        }

        // Computed only for real saves; with skipAlarm set, the next occurrence is passed over.
        long time = nextAlarmTime(hour, minute, daysOfWeek, skipAlarm);
        values.put(Alarm.Columns.ALARM_TIME, time);
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), values, null, null);
        setNextAlert(context);
        return time;
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Turns an alarm on or off, and reschedules.
     */
    public static void enableAlarm(Context context, int id, boolean enabled, boolean popToast) {
        ContentValues values = new ContentValues(2);
        values.put(Alarm.Columns.ENABLED, bit(enabled));
        // Disabling leaves alarmtime unchanged; this 0 is never shown, because the toast runs only
        // when enabling.
        long time = 0;
        if (enabled) {
            Alarm alarm = getAlarm(context.getContentResolver(), id);
            if (alarm == null) {
                // With no row for that id, nothing is written or rescheduled.
                return;
            }
            time = nextAlarmTime(alarm.hour, alarm.minutes, alarm.daysOfWeek, alarm.skipAlarm);
            values.put(Alarm.Columns.ALARM_TIME, time);
        }
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), values, null, null);
        setNextAlert(context);
        if (popToast && enabled) {
            SetAlarm.popAlarmSetToast(context, time);
        }
    }

    /**
     * Keeps one pending snooze: the alarm with that id rings again at time. An id of -1 clears
     * it.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // -1 removes both keys, which then read back as no snooze.
        if (id == -1) {
            editor.remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME);
        } else {
            editor.putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time);
        }
        // commit finishes the write before setNextAlert reads the same preferences.
        editor.commit();
        setNextAlert(context);
    }

    /**
     * Sets the AlarmManager for the earliest of the enabled alarms and the pending snooze, or
     * cancels it when there is none. An alarm whose stored time has passed gets its next one.
     */
    public static void setNextAlert(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long now = System.currentTimeMillis();
        long nextTime = Long.MAX_VALUE;
        int nextId = -1;
        // There is no sort order, so rows come in whatever order SQLite returns.
        Cursor cursor = resolver.query(Alarm.Columns.CONTENT_URI, null, Alarm.Columns.ENABLED + "=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                long time = alarm.time;
                // A stored time that has passed is recomputed from now and written back; for
                // example, a one-shot 07:00 stored for yesterday becomes today's 07:00 if it is
                // not yet 07:00, otherwise tomorrow's.
                if (time <= now) {
                    time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
                    ContentValues values = new ContentValues(1);
                    values.put(Alarm.Columns.ALARM_TIME, time);
                    resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id), values, null, null);
                }
                // Strict less-than: of two alarms with the same time, the first row read wins.
                if (time < nextTime) {
                    nextTime = time;
                    nextId = alarm.id;
                }
            }
            cursor.close();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, -1);
        // The snooze wins only if it is still ahead, strictly earlier than the earliest alarm, and
        // its row still exists; with an alarm at 08:00 and a snooze until 07:40, 07:40 is
        // scheduled under the snooze id.
        if (snoozeId != -1 && snoozeTime > now && snoozeTime < nextTime && getAlarm(resolver, snoozeId) != null) {
            nextTime = snoozeTime;
            nextId = snoozeId;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code and intent are the same each time, and extras do not count in
        // PendingIntent matching, so FLAG_UPDATE_CURRENT replaces the id extra and cancel finds
        // the alarm set before.
        PendingIntent sender = alertIntent(context, nextId);
        if (nextId == -1) {
            am.cancel(sender);
        } else {
            // RTC_WAKEUP uses wall-clock time and wakes the device; setExact asks for delivery at
            // that moment.
            am.setExact(AlarmManager.RTC_WAKEUP, nextTime, sender);
        }
    }

    /**
     * Sets an exact alarm for the next full hour that broadcasts to ChimeReceiver. userTurnedOn is
     * true when the user has just turned chimes on and false when the receiver reschedules; the
     * next full hour is the same either way.
     */
    public static void scheduleHourlyChimes(Context context, boolean userTurnedOn) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(System.currentTimeMillis());
        // Worked: at 14:37:20, adding an hour gives 15:37:20, and zeroing minutes, seconds and
        // milliseconds gives 15:00:00.000.
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), chimeIntent(context));
    }

    public static void unscheduleHourlyChimes(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(chimeIntent(context));
    }

    private static PendingIntent chimeIntent(Context context) {
        // A broadcast to ChimeReceiver by component, so it never matches the alert PendingIntent,
        // even though both use request code 0.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ChimeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent alertIntent(Context context, int id) {
        Intent intent = new Intent(ALARM_ALERT_ACTION).setPackage(context.getPackageName());
        intent.putExtra(ALARM_ID, id);
        // From Android 8, starting a service from the background is restricted, so the alarm
        // starts this one as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The next time the alarm goes off; with skip set, the occurrence after that.
     */
    static long nextAlarmTime(int hour, int minute, Alarm.DaysOfWeek daysOfWeek, boolean skip) {
        Calendar c = calculateAlarm(hour, minute, daysOfWeek);
        if (skip) {
            // The first occurrence sits exactly on hour:minute, so nextAfter treats that minute as
            // passed and moves on at least a day; a daily 07:00 alarm set on Monday at 22:00 rings
            // on Tuesday without skip and on Wednesday with it.
            c = nextAfter(c.getTimeInMillis(), hour, minute, daysOfWeek);
        }
        return c.getTimeInMillis();
    }

    /**
     * The next hour:minute on an allowed day; a one-shot alarm goes off today if that time is
     * still ahead, else tomorrow.
     */
    static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        return nextAfter(System.currentTimeMillis(), hour, minute, daysOfWeek);
    }

    /**
     * Returns the first hour:minute strictly after from's minute on an allowed weekday.
     */
    private static Calendar nextAfter(long from, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // The current minute counts as passed: from 07:00:30, an alarm at 07:00 goes to tomorrow.
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            // Adding to DAY_OF_YEAR carries into the next month and year.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Steps from the candidate day to the next allowed weekday; a Monday-only 07:00 alarm
        // computed on Wednesday at 08:00 gets Thursday as the candidate, index 3, scans 3, 4, 5, 6
        // and 0, and adds 4 days to land on Monday.
        c.add(Calendar.DAY_OF_YEAR, daysOfWeek.getNextAlarm(c));
        return c;
    }

    /**
     * The time in the device's 12 or 24 hour format, then the repeat days when there are any.
     */
    static String formatTime(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The device's 24-hour setting picks kk:mm; otherwise h:mm with the am/pm marker is used.
        String time = DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa", c).toString();
        String days = daysOfWeek.toString(context, false);
        // One-shot alarms have no days, and toString with showNever false returns an empty string,
        // so only the time is shown.
        return days.length() == 0 ? time : time + " " + days;
    }
}
