package com.vp.alarmClockPlusV2;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Started when an alarm is due (action com.vp.alarmClockPlusV2.ALARM_ALERT): goes foreground,
 * starts the sound (AlarmKlaxon) and the alert screen (AlarmAlert), then moves the alarm on.
 */
public class AlarmService extends Service {

    private final IBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        AlarmService getService() {
            return AlarmService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A test alarm carries itself; a scheduled one only its id.
        Alarm alarm = intent == null ? null : intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        // The Parcelable comes from setAlarm's test path. For a test alarm, nothing in the table
        // or the schedule changes.
        boolean test = alarm != null;
        if (alarm == null && intent != null) {
            alarm = Alarms.getAlarm(getContentResolver(), intent.getIntExtra(Alarms.ALARM_ID, -1));
        }
        // No alarm at all, or a deleted one: stop without ringing.
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Runs first, because the service was started as a foreground service and must call
        // startForeground promptly.
        AlarmNotifications.showAlarmNotification(this, alarm);
        startService(new Intent(this, AlarmKlaxon.class).putExtra(Alarms.ALARM_INTENT_EXTRA, alarm));
        startActivity(new Intent(this, AlarmAlert.class).putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));

        if (!test) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The pending snooze rang if it is this alarm's and came before its next occurrence.
            boolean snoozeRang = prefs.getInt(Alarms.PREF_SNOOZE_ID, -1) == alarm.id
                    && (!alarm.enabled || prefs.getLong(Alarms.PREF_SNOOZE_TIME, -1) <= alarm.time);
            if (snoozeRang) {
                // The snooze is used up. saveSnoozeAlert also reschedules.
                Alarms.saveSnoozeAlert(this, -1, -1);
            } else {
                if (alarm.skipAlarm) {
                    // The skipped occurrence has passed: this one rings.
                    ContentValues values = new ContentValues(1);
                    values.put(Alarm.Columns.SKIP_ALARM, 0);
                    getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id), values, null, null);
                }
                // A repeating alarm's stored time has now passed, so setNextAlert computes and
                // stores its next one. A one-shot alarm is turned off instead, which also
                // reschedules.
                if (alarm.daysOfWeek.isRepeatSet()) {
                    Alarms.setNextAlert(this);
                } else {
                    Alarms.enableAlarm(this, alarm.id, false, false);
                }
            }
        }
        return START_NOT_STICKY;
    }
}
