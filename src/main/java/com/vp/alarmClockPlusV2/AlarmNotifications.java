/*
 * Builds both notifications from one builder on the "alarms" channel made through
 * ChimeNotifications. The ringing notification is ongoing and made foreground under id 70. The
 * snooze notification is posted under id 71 with the end time that Alarms.saveSnoozeAlert stored,
 * so that save must come first. clearNotifications cancels both ids and leaves the foreground
 * state; all three entry points are synchronized on the class.
 */
package com.vp.alarmClockPlusV2;

import android.app.Notification;
import android.app.Service;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The ringing alarm's foreground notification and the snooze notification. A null service, as
 * AlarmAlert may pass before it is bound, is ignored.
 */
public class AlarmNotifications {

    private static final int ALARM_NOTIFICATION_ID = 70;
    private static final int SNOOZE_NOTIFICATION_ID = 71;

    private static NotificationCompat.Builder builder(Service service, String title, String text) {
        // The channel id comes back from ChimeNotifications and is reused for both notifications.
        String channelId = ChimeNotifications.createNotificationChannel(service, "alarms", "Alarms", "Ringing and snoozed alarms", NotificationManagerCompat.IMPORTANCE_MIN, false, NotificationCompat.VISIBILITY_PUBLIC);
        return new NotificationCompat.Builder(service, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLocalOnly(true);
    }

    synchronized static void showAlarmNotification(Service service, Alarm alarm) {
        Notification n = builder(service, alarm.getLabelOrDefault(service),
                Alarms.formatTime(service, alarm.hour, alarm.minutes, alarm.daysOfWeek))
                .setOngoing(true).build();
        // Promotes the service to the foreground with this notification, as a service started by
        // startForegroundService must do soon after it starts.
        service.startForeground(ALARM_NOTIFICATION_ID, n);
    }

    synchronized static void showSnoozeNotification(Service service, Alarm alarm) {
        if (service == null) {
            return;
        }
        long until = PreferenceManager.getDefaultSharedPreferences(service).getLong(Alarms.PREF_SNOOZE_TIME, 0);
        // Always 24-hour HH:mm, whatever the device setting.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(until));
        NotificationManagerCompat.from(service).notify(SNOOZE_NOTIFICATION_ID,
                builder(service, alarm.getLabelOrDefault(service), "Snoozing until " + time).build());
    }

    synchronized static void clearNotifications(Service service) {
        if (service == null) {
            return;
        }
        NotificationManagerCompat nmc = NotificationManagerCompat.from(service);
        nmc.cancel(ALARM_NOTIFICATION_ID);
        nmc.cancel(SNOOZE_NOTIFICATION_ID);
        // true also removes the foreground notification.
        service.stopForeground(true);
    }
}
