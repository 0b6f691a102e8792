package com.vp.alarmClockPlusV2;

import android.widget.Toast;

/**
 * Keeps one toast on screen: setting a new one cancels the one shown before.
 */
public class ToastMaster {

    /**
     * Holds only the latest toast. Being static, it lasts as long as the process.
     */
    private static Toast sToast = null;

    public static void setToast(Toast toast) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = toast;
    }
}
