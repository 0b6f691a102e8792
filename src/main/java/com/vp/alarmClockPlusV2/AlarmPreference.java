package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * A ringtone preference that keeps its sound itself and shows its title as the summary. A click
 * opens the system ringtone picker for request code 100, whose result the activity hands back
 * with setAlert.
 */
public class AlarmPreference extends RingtonePreference {

    private Uri mAlert;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRingtoneType(RingtoneManager.TYPE_ALL);
    }

    @Override
    protected void onClick() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Fills in the picker extras from the preference's attributes, including the current sound
        // from onRestoreRingtone. The preference must live in an Activity, which receives the
        // result under request code 100.
        onPrepareRingtonePickerIntent(intent);
        ((Activity) getContext()).startActivityForResult(intent, 100);
    }

    @Override
    protected Uri onRestoreRingtone() {
        return mAlert;
    }

    public void setAlert(Uri alert) {
        mAlert = alert;
        String title = alert == null ? "Silent" : alert.toString();
        try {
            // Keeps "Silent" or the URI text when the ringtone cannot be looked up or yields no
            // title.
            title = RingtoneManager.getRingtone(getContext(), alert).getTitle(getContext());
        } catch (Exception e) {
        }
        setSummary(title);
    }

    public String getAlertString() {
        return mAlert == null ? null : mAlert.toString();
    }
}
