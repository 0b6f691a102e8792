/*
 * Keeps at most one partial wake lock in a static field shared by the process: acquire returns at
 * once while a lock is held, and release frees it and clears the field so that a later acquire
 * makes a new lock.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while an alarm sounds.
 */
class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, Log.LOGTAG + ":alarm");
        sCpuWakeLock.acquire();
    }

    static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
