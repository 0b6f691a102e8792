/*
 * A broadcast receiver that runs on each chime broadcast and decides whether a chime should sound
 * now. It reads the on/off switch and the optional start and stop times from default preferences,
 * and compares the current hour and minute against a window that may be same-hour, daytime, or
 * cross midnight. If the time is inside the window, it starts ChimeService. Whatever the decision,
 * it then asks Alarms to schedule the next hourly chime.
 */
package com.vp.alarmClockPlusV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class ChimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("AlarmClockPlus-ChimeReceiver" + intent.getAction());

        boolean chime = false;
        boolean chimeEnabled;
        try {
            // Chimes stay off unless the preference has been set to true.
            chimeEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hourly_chime", false);
            if (chimeEnabled) {
                // With this off, every broadcast chimes whenever chimes are enabled.
                boolean honorChimeTimes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_chime_times", false);

                if (honorChimeTimes) {
                    // Unset times default to a window of 8:00 to 20:00.
                    int startHour = PreferenceManager.getDefaultSharedPreferences(context).getInt("chimeStartHour", 8);
                    int startMinute = PreferenceManager.getDefaultSharedPreferences(context).getInt("chimeStartMinute", 0);
                    int endHour = PreferenceManager.getDefaultSharedPreferences(context).getInt("chimeStopHour", 20);
                    int endMinute = PreferenceManager.getDefaultSharedPreferences(context).getInt("chimeStopMinute", 0);

                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());
                    int nowHour = now.get(Calendar.HOUR_OF_DAY);
                    int nowMinute = now.get(Calendar.MINUTE);

                    // Same-hour window, for example 9:10 to 9:40: at 9:25 it chimes, while at
                    // 10:00 it does not, because the start minute is not after the end minute.
                    if (startHour == endHour) {
                        if (nowHour == startHour) {
                            if (nowMinute >= startMinute && nowMinute <= endMinute) {
                                chime = true;
                            } else if (startMinute >= endMinute && nowMinute <= startMinute && nowMinute <= endMinute) {
                                chime = true;
                            }
                        } else if (startMinute > endMinute) {
                            // a window that wraps the day takes in every other hour
                            chime = true;
                        }
                    } else if (startHour > endHour) {
                        // Window crossing midnight, for example 22:30 to 6:15, where the end
                        // becomes hour 30.
                        int endHourNextDay = endHour + 24;
                        // we are here for linked times that cross midnight
                        if (nowHour < startHour) {
                            // Moves early-morning hours past the start: at 3:00 nowHour becomes
                            // 27, which lies between 22 and 30, so it chimes; at 10:00 it becomes
                            // 34, which is outside.
                            nowHour += 24;
                        }

                        if (nowHour == startHour) {
                            if (nowMinute >= startMinute) {
                                chime = true;
                            }
                        } else if (nowHour > startHour && nowHour < endHourNextDay) {
                            chime = true;
                        } else if (nowHour > startHour && nowHour == endHourNextDay && nowMinute < endMinute) {
                            chime = true;
                        }


                    } else if (startHour < endHour) {
                        // pretty easy here
                        if (nowHour == startHour) {
                            // In the start hour only minutes at or after the start minute count.
                            if (nowMinute >= startMinute) {
                                chime = true;
                            }
                        } else if (nowHour > startHour && nowHour < endHour) {
                            chime = true;
                        } else if (nowHour > startHour && nowHour == endHour && nowMinute < endMinute) {
                            chime = true;
                        }

                    }
                } else {
                    chime = true;
                }
            }

        } catch (Exception ex) {
            // Any failure while reading preferences means no chime, but rescheduling below still
            // runs.
            chime = false;
        }

        if (chime) {
            try {
                Log.e("Trying to play chime!");
                // From API 26, background apps must use startForegroundService, and the started
                // service has to call startForeground within a few seconds.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent chimeServiceIntent = new Intent(context, ChimeService.class);
                    context.startService(chimeServiceIntent);
                } else {
                    Intent chimeServiceIntent = new Intent(context, ChimeService.class);
                    context.startForegroundService(chimeServiceIntent);
                }


            } catch (final Exception e) {
            }
        }

        try {
            // Runs after every broadcast, whether or not a chime played, including when chimes are
            // switched off.
            Alarms.scheduleHourlyChimes(context, false);
            android.util.Log.e("AlarmClockPlus", "Rescheduled hourly chime!");
        } catch (Exception ex) {
            android.util.Log.e("AlarmClockPlus", "Couldn't reschedule hourly chimes!" + ex);
        }


    }
}
