/*
 * Builds and clears the chime notification and the channel it is posted on. showChimeNotification
 * puts a Service into the foreground with a notification titled with the current HH:mm time. The
 * two clear methods remove it again using the same id 69. All three are static synchronized, so
 * they lock on the class and never run at the same time.
 */
package com.vp.alarmClockPlusV2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChimeNotifications {

    synchronized static void showChimeNotification(Service owningService) {
        SimpleDateFormat dtFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date now = new Date();
        // The title is the current wall-clock time, in 24-hour HH:mm form, at the moment the chime
        // fires.
        String alarmTime = dtFormat.format(now);
        // Below API 26 this returns null, which NotificationCompat.Builder ignores on those
        // versions because channels do not exist there.
        final String channelId = createNotificationChannel(owningService, "chimes", "Chime Alerts", "Alert for chimes", NotificationManagerCompat.IMPORTANCE_MIN, false, NotificationCompat.VISIBILITY_PUBLIC);
        NotificationCompat.Builder b = new NotificationCompat.Builder(owningService, channelId)
                .setContentTitle(alarmTime)
                .setContentText("Chime!")
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setSound(Uri.parse("android.resource://com.vp.alarmClockPlusV2/" + R.raw.time_chime))
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setPriority(NotificationCompat.PRIORITY_LOW);
        } else {
            b.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        // Id 69 is the one both clear methods cancel, so it must stay in step with them.
        owningService.startForeground(69, b.build());


        Log.e("Chime notification should have fired.");
    }

    synchronized static void clearNotification(Context c) {
        Log.v("Clearing notifications for chimes");
        NotificationManagerCompat nmc = NotificationManagerCompat.from(c);
        nmc.cancel(69);
        // cancelAll removes every notification this app has posted, not only the chime.
        nmc.cancelAll();
    }

    synchronized static void clearNotifications(Service s) {
        Log.v("Clearing notifications for chime service");
        try {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(s);
            nmc.cancel(69);
            // Passing true also removes the foreground notification when the service leaves the
            // foreground.
            s.stopForeground(true);
        } catch (Exception e) {
            Log.e("Can't stopForground Service!  " + e);
        }

    }

    public static String createNotificationChannel(Context owningContext, String channelID, CharSequence name, String description, int importance, boolean showBadge, int visibility) {

        // Once a channel exists, Android keeps its sound and importance as first created; creating
        // it again with the same id only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(owningContext);
            // Default importance, the lowest at which the channel plays its chime sound.
            NotificationChannel channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(visibility);
            // A null AudioAttributes argument leaves the platform's default attributes for the
            // chime sound.
            channel.setSound(Uri.parse("android.resource://com.vp.alarmClockPlusV2/" + R.raw.time_chime), null);
            channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            channel.setBypassDnd(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
            return channelID;
        }
        // Callers on older APIs get null and must not depend on a channel id.
        return null;
    }
}
