/*
 * Speaks the current time and then stops. onStartCommand creates the WrapTTS wrapper and onInit
 * does the speaking. mStopWhenDone then polls every 500 ms until speech ends and calls stopSelf.
 * onDestroy cancels the poll and shuts the engine down.
 */
package com.vp.alarmClockPlusV2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

/**
 * Speaks the current time, then stops. The project has no weather source, so a weather request
 * speaks the time as well.
 */
public class SpeakTimeService extends Service implements WrapTTS.OnInitListener {

    private WrapTTS mTts;
    private final Handler mHandler = new Handler();

    // Stops the service once the engine has finished speaking.
    private final Runnable mStopWhenDone = new Runnable() {
        public void run() {
            if (mTts.isSpeaking()) {
                mHandler.postDelayed(this, 500);
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start creates the engine; later starts while the service lives create no
        // new one.
        if (mTts == null) {
            mTts = new WrapTTS(this, this);
        }
        return START_NOT_STICKY;
    }

    public void onInit(int status) {
        // If the engine fails to start, nothing is spoken and the service stops.
        if (status != TextToSpeech.SUCCESS) {
            stopSelf();
            return;
        }
        mTts.setLanguage(Locale.getDefault());
        mTts.speak("The time is " + DateFormat.getTimeFormat(this).format(new Date()), TextToSpeech.QUEUE_FLUSH, null);
        mHandler.postDelayed(mStopWhenDone, 500);
    }

    @Override
    public void onDestroy() {
        // Removing the poll first keeps it from calling isSpeaking on an engine that has been shut
        // down.
        mHandler.removeCallbacks(mStopWhenDone);
        if (mTts != null) {
            mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
