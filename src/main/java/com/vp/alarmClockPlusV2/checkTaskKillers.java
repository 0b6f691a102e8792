/*
 * Runs one check per start command. When the checkTaskKillers preference is on (its default) and
 * an installed app's package name or label contains one of the task-killer words, it posts a
 * minimum-importance notice whose tap opens TaskKillerActivity. The service then stops itself
 * whatever the check found.
 */
package com.vp.alarmClockPlusV2;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * Looks once for an installed task killer, which can stop alarms, and posts notification 7777
 * opening TaskKillerActivity when it finds one; off once checkTaskKillers is false.
 */
public class checkTaskKillers extends Service {

    /**
     * These are matched as substrings of lower-cased text, so each word must itself be lower case.
     */
    private static final String[] KILLER_WORDS = {"taskkiller", "task killer", "taskmanager", "task manager"};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkTaskKillers", true) && killerInstalled()) {
            String channelId = ChimeNotifications.createNotificationChannel(this, "taskkillers", "Task killers", "Task killer notice", NotificationManagerCompat.IMPORTANCE_MIN, false, NotificationCompat.VISIBILITY_PUBLIC);
            // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0 and refreshes
            // its extras.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, TaskKillerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            // With the fixed id, a later run replaces the earlier notice instead of adding a
            // second one.
            NotificationManagerCompat.from(this).notify(7777, new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("A task killer can stop your alarms")
                    .setSmallIcon(R.drawable.stat_notify_alarm)
                    .setContentIntent(open)
                    .build());
        }
        // Stopping here ends the service after one check, and START_NOT_STICKY keeps the system
        // from restarting it if it is killed first.
        stopSelf();
        return START_NOT_STICKY;
    }

    private boolean killerInstalled() {
        PackageManager pm = getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // Joining the package name and the label lets one contains call search both. Locale.US
            // keeps the lower-casing independent of the device language, for example the Turkish
            // dotless i.
            String names = (app.packageName + " " + pm.getApplicationLabel(app)).toLowerCase(Locale.US);
            for (String word : KILLER_WORDS) {
                if (names.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works only through start commands.
        return null;
    }
}
