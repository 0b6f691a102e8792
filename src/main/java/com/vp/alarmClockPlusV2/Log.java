/*
 * Sends verbose and error messages to android.util.Log, all under one fixed tag.
 */
package com.vp.alarmClockPlusV2;

class Log {

    public static final String LOGTAG = "AlarmClockPlus";

    static final boolean LOGV = false;

    static void v(String logMe) {
        android.util.Log.v(LOGTAG, logMe);
    }

    static void e(String logMe) {
        android.util.Log.e(LOGTAG, logMe);
    }

    static void e(String logMe, Exception ex) {
        android.util.Log.e(LOGTAG, logMe, ex);
    }
}
