/*
 * Plays one hourly chime for each start command and then stops itself. onStartCommand shows the
 * chime notification and then takes one of three paths: it skips the sound, hands speech choices
 * to SpeakTimeService, or passes the choice to play. play loads either the stored URI or a bundled
 * raw clip into a MediaPlayer. Every path ends in done, which is reached from the completion and
 * error callbacks and from a failed load; it releases the player, clears the notification and
 * stops the service.
 */
package com.vp.alarmClockPlusV2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Sounds one hourly chime, chosen by chime_value, then stops. On a silent ringer it stays quiet
 * unless chime_in_silent is on.
 */
public class ChimeService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mMediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ChimeNotifications.showChimeNotification(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        String chime = prefs.getString("chime_value", "grandfather");
        // Any ringer mode other than normal, such as silent or vibrate, skips the sound only when
        // chime_in_silent is off. Its default is true, so by default the chime sounds anyway.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && !prefs.getBoolean("chime_in_silent", true)) {
            done();
        } else if (chime.equals("time") || chime.equals("weather") || chime.equals("timeweather")) {
            // The project has no weather source: every speech choice speaks the time.
            startService(new Intent(this, SpeakTimeService.class));
            done();
        } else {
            play(chime, prefs.getString("chime_Uri", "content://settings/system/alarm_alert"));
        }
        return START_NOT_STICKY;
    }

    private void play(String chime, String chimeUri) {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Any chime value other than ringtone, audio or bigben, including the default
            // grandfather, plays the grandfather clock clip.
            if (chime.equals("ringtone") || chime.equals("audio")) {
                mMediaPlayer.setDataSource(this, Uri.parse(chimeUri));
            } else {
                AssetFileDescriptor afd = getResources().openRawResourceFd(
                        chime.equals("bigben") ? R.raw.bigben : R.raw.grandfatherclock);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // prepare is synchronous, so a bad URI or file throws here and lands in the catch,
            // which calls done.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception ex) {
            Log.e("Unable to play chime", ex);
            done();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        done();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        done();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and run done a second time.
        return true;
    }

    private void done() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        ChimeNotifications.clearNotifications(this);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
