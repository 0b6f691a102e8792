package com.vp.alarmClockPlusV2;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The snooze prompt's count down dialog.
 */
public class MyProgressDialog extends ProgressDialog {

    /**
     * Adds nothing to ProgressDialog.
     */
    public MyProgressDialog(Context context) {
        super(context);
    }
}
