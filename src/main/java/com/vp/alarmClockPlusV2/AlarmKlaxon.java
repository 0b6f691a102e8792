/*
 * Plays an alarm's sound and vibration as an Android service and undoes its system changes when
 * stopped. onCreate saves the alarm and music stream volumes, the auto snooze and auto dismiss
 * timeouts and the ringer-mode stream bits. Each start intent carries an Alarm, which becomes
 * mCurrentAlarm and is played at once or after a spoken-time delay. play() chooses a ringtone, a
 * random song, an in-call tone or a launched app, sets stream volumes, starts vibration and
 * schedules auto snooze and dismiss. All delayed work (volume ramps, unmute, delayed vibration or
 * playback, fallback ring, kill broadcasts) goes through mHandler messages keyed by the constants
 * below, and forceStop() cancels them and restores volumes and settings.
 */
package com.vp.alarmClockPlusV2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;

/**
 * Manages playing alarm ringtones and vibrating the device.
 */
public class AlarmKlaxon extends Service {

    /**
     * Vibration pattern: wait 500 ms, vibrate 500 ms. It is passed with repeat index 0, so it
     * loops until cancel() is called.
     */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    /**
     * Player gain, from 0 to 1, used for the in-call tone so it stays quiet next to a call.
     */
    private static final float IN_CALL_VOLUME = 0.125f;

    /**
     * Seconds until auto snooze. onCreate replaces this from preferences and sets 3600 if parsing
     * fails.
     */
    private static int ALARM_TIMEOUT_SECONDS = 3600;

    private static int ALARM_TIMEOUT_DISMISS_SECONDS = 3600;
    
    /**
     * Stream volume step the ramp has reached. It is static, so it is shared and is zeroed by
     * startAlarm and startAppAlarm before ramps that start from silence.
     */
    private static int mCurrentVolume = 0;
    
    /**
     * Target stream volume for play() and the ramp; a value of 0 keeps the ramp from running.
     */
    private static int mMaxVolume = 7;
    
    /**
     * True when the ringer was at volume 0 and the alarm does not override it. In that case
     * startAlarm plays nothing, and the ramp and mute code leave the volume alone.
     */
    private static boolean muteWithRinger = false;
    
    /**
     * When false, play() uses the stream volumes saved in onCreate instead of the alarm's own
     * volume.
     */
    private static boolean indVolume = false;
    
    /**
     * Alarm stream volume saved in onCreate. forceStop restores it, and play() uses it when
     * indVolume is false.
     */
    private static int mInitAlarmVolume = 5;
    
    /**
     * Music stream volume saved in onCreate. forceStop restores it except for app alarms (useMusic
     * 4 or 5), where music is set to 0.
     */
    private static int mInitMusicVolume = 5;
    
    /**
     * Cleared by muteVolume so that a running ramp stops raising the volume. handleStart and
     * forceStop set it back to true.
     */
    public static boolean allowRamp = true;
    
    /**
     * Stream volume captured on the first mute of an alarm, or -1 until then. unMuteVolume
     * restores it.
     */
    public static int startVolume = -1;
    
    /**
     * True while muteVolume has zeroed the stream and unMuteVolume has not yet run.
     */
    private static boolean volumeMuted = false;
    
    /**
     * Message codes for mHandler. Auto snooze and auto dismiss messages carry the Alarm in
     * msg.obj.
     */
    private static final int KILLER = 1000;

    private static final int KILLER_DISMISS = 1001;

    /**
     * The two ramp codes also serve as the stream selector passed to rampVolume, which reschedules
     * itself under the same code, so every code here must stay distinct.
     */
    private static final int RAMP_ALARM_BIT = 1;
    
    private static final int RAMP_MUSIC_BIT = 2;
    
    private static final int UNMUTE_BIT = 11;
    
    private static final int DELAY_VIBE_BIT = 100;

    private static final int DELAY_PLAY_BIT = 4;
    
    private static final int FALLBACK_BIT = 911;

    /**
     * Alarm being played. handleStart sets it before play(), and the handler, listeners and mute
     * code read it.
     */
    private Alarm mCurrentAlarm;

    /**
     * Wall-clock time at which play() finished; the kill broadcasts report the minutes elapsed
     * since then.
     */
    private long mStartTime;

    private TelephonyManager mTelephonyManager;

    /**
     * Call state when the alarm started; the phone listener ignores changes back to this state.
     */
    private int mInitialCallState;

    private MediaPlayer mMediaPlayer;

    private static Vibrator mVibrator;

    /**
     * Set only at the end of play(). stop() releases the player and vibrator only while it is
     * true.
     */
    private boolean mPlaying = false;
    
    /**
     * Copy of the system MODE_RINGER_STREAMS_AFFECTED bitmask, with the alarm and music bits
     * cleared by onCreate.
     */
    private int silentModeStreams;
    /**
     * Masks of the form 1 << stream type for the alarm and music streams within that bitmask.
     */
    private int ALARM_STREAM_TYPE_BIT;
    private int MUSIC_STREAM_TYPE_BIT;
    /**
     * True when that stream's bit was clear before the alarm started. forceStop uses these flags
     * to clear or set the bits again.
     */
    private boolean streamAffectedAlarm;
    private boolean streamAffectedMusic;

    // Binder given to clients
    private final IBinder binder = new MyBinder();

    /**
     * Runs all delayed work on the looper of the thread that built the service. Any exception in a
     * case is caught by the outer catch, so a failed step is silently dropped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
            	Log.e("Handler recieved message: "+msg.what);
                switch (msg.what) {
                    case KILLER:
                    	sendKillBroadcast((Alarm) msg.obj);
                        break;
                    case KILLER_DISMISS:
                    	sendKillBroadcastDismiss((Alarm) msg.obj, false);
                        break;
                    case RAMP_ALARM_BIT:
                        rampVolume(msg.what);
                    	break;
                    case RAMP_MUSIC_BIT:
                        rampVolume(msg.what);
                    	break;
                    case UNMUTE_BIT:
                    	unMuteVolume();
                    	break;
                    case DELAY_VIBE_BIT:
            	        mVibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
            	        mVibrator.vibrate(sVibratePattern, 0);
                    	break;
                    case DELAY_PLAY_BIT:
                    	play();
                    	break;
                    case FALLBACK_BIT:
                        try {
                        	// Fallback after an app alarm: sets the alarm stream to 5, reuses the
                        	// existing player for the built-in ring and starts it through
                        	// startAlarm. startAlarm still plays nothing if the alarm volume is 0
                        	// or muteWithRinger is set.
                        	mCurrentVolume = 5;
                    		((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, mCurrentVolume, 0);
                    		mMediaPlayer.reset();
                    		setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
                    		startAlarm(mMediaPlayer, false);
                    	} catch (Exception ex) {
                    		Log.e("Failed to start fallback ringer", ex);
                    	}
                    	break;
                }
            } catch (Exception ex) {
            }
        }
    };

    @Override
    public void onCreate() {
    	
        try {
        	// These are saved before play() changes them, so that forceStop can restore them.
        	mInitAlarmVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
            mInitMusicVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.e("AlarmClockPlusV2  initAlarmVolume = " + mInitAlarmVolume + "  initMusicVolume = "+mInitMusicVolume);
        } catch (Exception ex) {
        }
        
        try {
            // Preference values from 9901 to 9989 mean seconds, so 9930 gives 30 s. Any other
            // number means minutes, so 10 gives 600 s and the default 9999 gives 599,940 s. An
            // unparsable value makes both timeouts 3600 s.
            ALARM_TIMEOUT_SECONDS = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
            		  .getString("auto_off_time", "9999"));
            ALARM_TIMEOUT_DISMISS_SECONDS = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
          		  .getString("auto_off_dismiss_time", "9999"));
            if (ALARM_TIMEOUT_SECONDS > 9900 && ALARM_TIMEOUT_SECONDS < 9990) {
            	ALARM_TIMEOUT_SECONDS = ALARM_TIMEOUT_SECONDS - 9900;
            } else {
            	ALARM_TIMEOUT_SECONDS = ALARM_TIMEOUT_SECONDS*60;
            }
            if (ALARM_TIMEOUT_DISMISS_SECONDS > 9900 && ALARM_TIMEOUT_DISMISS_SECONDS < 9990) {
            	ALARM_TIMEOUT_DISMISS_SECONDS = ALARM_TIMEOUT_DISMISS_SECONDS - 9900;
            } else {
            	ALARM_TIMEOUT_DISMISS_SECONDS = ALARM_TIMEOUT_DISMISS_SECONDS * 60;
            }
          } catch (Exception ex) {
        	ALARM_TIMEOUT_SECONDS = 3600;
        	ALARM_TIMEOUT_DISMISS_SECONDS = 3600;
          }

        try {
        	//setting up vibrator if enabled
            mVibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        } catch (Exception ex) { 
        }

        try {
            mTelephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Listen for incoming calls to kill the alarm.
            mTelephonyManager.listen(
                    mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ex) {
        }
        try {
        	AlarmAlertWakeLock.acquireCpuWakeLock(this);
        } catch (Exception ex) {
        }
        try {
        	// Clearing both bits stops ringer silent mode from muting the alarm and music streams
        	// while the alarm plays. The earlier state is kept for forceStop.
        	ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;
	    	MUSIC_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_MUSIC;
	    	silentModeStreams = Settings.System.getInt(getContentResolver(),
	                Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
	    	//Get the initial setting so that we can switch back when alarm is done
	    	streamAffectedAlarm = (silentModeStreams & ALARM_STREAM_TYPE_BIT) == 0;
	    	streamAffectedMusic = (silentModeStreams & MUSIC_STREAM_TYPE_BIT) == 0;
	    	//Remove the streams so that the setting doesn't appear changed
	        silentModeStreams &= ~ALARM_STREAM_TYPE_BIT;
	        silentModeStreams &= ~MUSIC_STREAM_TYPE_BIT;
	        //quietly update the streams
	        Settings.System.putInt(getContentResolver(),
	        		Settings.System.MODE_RINGER_STREAMS_AFFECTED,
	        		silentModeStreams);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the service, including after stopSelf(), runs the same cleanup as an explicit
        // forceStop().
        forceStop();
    }
    
    /**
     * Stops sound and vibration, drops pending handler messages and resets the shared mute and
     * ramp flags. It then restores the ringer-mode stream bits and the saved volumes, and stops
     * call listening and the CPU wake lock. Each step has its own try block, so one failure does
     * not skip the rest.
     */
    public void forceStop() {
    	stop();
    	try {
    		mHandler.removeMessages(KILLER);
            mHandler.removeMessages(KILLER_DISMISS);
            mHandler.removeMessages(KILLER);
            mHandler.removeMessages(KILLER_DISMISS);
            mHandler.removeMessages(UNMUTE_BIT);
            mHandler.removeMessages(RAMP_ALARM_BIT);
            mHandler.removeMessages(RAMP_MUSIC_BIT);
            mHandler.removeMessages(FALLBACK_BIT);
            mHandler.removeMessages(DELAY_VIBE_BIT);
            mHandler.removeMessages(DELAY_PLAY_BIT);
    	    startVolume = -1;
    	    allowRamp = true;
    	    volumeMuted = false;
    	    muteWithRinger = false;
    	    indVolume = true;
    	} catch (Exception ex) {
    	}
    	// Rebuilds the bits from the flags saved in onCreate: a bit that was clear is cleared
    	// again, and a bit that was set is set again.
    	try {
    		//returning the important settings to their state from before the alarm started
    		if (streamAffectedAlarm) {
    			silentModeStreams &= ~ALARM_STREAM_TYPE_BIT;
    		} else {
    			silentModeStreams |= ALARM_STREAM_TYPE_BIT;
    		}
    		if (streamAffectedMusic) {
    			silentModeStreams &= ~MUSIC_STREAM_TYPE_BIT;
    		} else {
    			silentModeStreams |= MUSIC_STREAM_TYPE_BIT;
    		}
    		Settings.System.putInt(getContentResolver(),
        		Settings.System.MODE_RINGER_STREAMS_AFFECTED,
        		silentModeStreams);
    	} catch (Exception ex) {
    	}
    	try {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
					AudioManager.STREAM_ALARM, mInitAlarmVolume, 0);
			// If no alarm was ever started, mCurrentAlarm is null. The resulting exception then
			// ends this step after the alarm volume has been restored.
			if (mCurrentAlarm.useMusic == 4 || mCurrentAlarm.useMusic == 5) {
	            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			} else {
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mInitMusicVolume, 0);
			}
			Log.e("AlarmClockPlusV2  setting volume... initAlarmVolume = " + mInitAlarmVolume + "  initMusicVolume = "+mInitMusicVolume);
		} catch (Exception ex) {
        }
    	try {
    		// LISTEN_NONE unregisters the call listener that onCreate added.
    		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            AlarmAlertWakeLock.releaseCpuLock();
        } catch (Exception ex) {
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a bound client get this service object and call its public methods, such as forceStop()
     * or muteVolume(), directly.
     */
    public class MyBinder extends Binder {
        AlarmKlaxon getService() {
            return AlarmKlaxon.this;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Older start entry point; it passes flags 0 to the shared start handler.
        handleStart(intent, 0, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handleStart(intent, flags, startId);
    }

    /**
     * Takes the Alarm from the intent extra, resets the per-alarm mute and ramp flags, records the
     * call state, and then plays at once or after speech. It always returns START_NOT_STICKY, so
     * the system does not restart the service with a null intent after killing it.
     */
    public int handleStart(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        //Parse the intent
        final Alarm alarm = intent.getParcelableExtra(
                                    "intent.extra.alarm");

        //Make sure we have a valid one, other than that it really doesn't matter
        if (alarm == null) {
            Log.v("AlarmKlaxon failed to parse the alarm from the intent");
            stopSelf();
            return START_NOT_STICKY;
        }
        
        //Make sure it's set before we call play(), sendKillBroadcast() needs the alarm object
        mCurrentAlarm = alarm;
        
        try {
        	// Example: a ringer volume of 0 with overrideRing false gives muteWithRinger true, so
        	// play() sets the maximum volume to 0. If the audio service fails, the alarm is
        	// treated as not muted and indVolume as true.
        	int ringerVolume = ((AudioManager) getSystemService(AUDIO_SERVICE))
            .getStreamVolume(AudioManager.STREAM_RING);
        	Log.e("ringer volume = "+ringerVolume + "  overrideRinger = "+mCurrentAlarm.overrideRing);
            if (ringerVolume == 0 && !mCurrentAlarm.overrideRing) {
            	muteWithRinger = true;
            } else {
            	muteWithRinger = false;
            }
            if (mCurrentAlarm.indVolume) {
            	indVolume = true;
            } else {
            	indVolume = false;
            }
            startVolume = -1;
            allowRamp = true;
            volumeMuted = false;
        } catch (Exception ex) {
        	muteWithRinger = false;
        	indVolume = true;
        	startVolume = -1;
            allowRamp = true;
            volumeMuted = false;
        }
        
        try {
            // Record the initial call state here so that the new alarm has the
            // newest state.
            mInitialCallState = mTelephonyManager.getCallState();
        } catch (Exception ex) {
        }
        
        try {          
            // Each spoken option starts SpeakTimeService and delays play(). With neither option,
            // or if the preferences cannot be read, playback starts at once.
            boolean speakTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("speak_time_alarm", false);
            boolean speakWeather = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("speak_weather_alarm", false);
            if (speakTime && !speakWeather) {
                waitForSpeak("time");
            } else if (!speakTime && speakWeather) {
                waitForSpeak("weather");
            } else if (speakTime && speakWeather) {
            	waitForSpeak("timeweather"); 
            } else {
            	play();
            }
        } catch (Exception ex) {
        	play();
        }

        return START_NOT_STICKY;
    }
    
    /**
     * Delays play() by sending DELAY_PLAY_BIT: 10 s for time, 13 s for weather and 18 s for both.
     * Any other string does nothing. If starting the speech service throws, play() runs at once.
     */
    private void waitForSpeak(String speakType) {
        try {
            if (speakType.equals("time")) {
                startService(new Intent(AlarmKlaxon.this, SpeakTimeService.class));
                Log.e("trying to delay alarm due to speaktime");
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        DELAY_PLAY_BIT), 10 * 1000);
            } else if (speakType.equals("weather")) {
                startService(new Intent(AlarmKlaxon.this, SpeakTimeService.class));
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        DELAY_PLAY_BIT), 13 * 1000);
            } else if (speakType.equals("timeweather")) {
                startService(new Intent(AlarmKlaxon.this, SpeakTimeService.class));
                mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        DELAY_PLAY_BIT), 18 * 1000);
            }
        } catch (Exception ex) {
        	play();
        	Log.e("Failed to delay due to speakTime/Weather", ex);
        }
    }
    /** 
     * Broadcasts an auto snooze for the alarm if snoozing is allowed.
     */
    private void sendKillBroadcast(Alarm alarm) {
    	try {
	    	// Nothing is sent unless the alarm allows snooze and has auto snooze on; a null alarm
	    	// ends in the swallowed exception.
	    	if (alarm.allowSnooze && alarm.autoSnooze) {
		    	// Minutes since play() started, rounded: 90,000 ms gives 1.5, which rounds to 2.
		    	int minutes = (int) Math.round((System.currentTimeMillis() - mStartTime)
		    			/ (1000.0 * 60.0));
		    	Intent alarmKilled = new Intent("alarm_killed_plus");
		    	alarmKilled.putExtra("intent.extra.alarm", alarm);
		    	alarmKilled.putExtra("alarm_killed_timeout_plus", minutes);
		    	Log.e("AUTO SNOOZED FIRED!");
		    	sendBroadcast(alarmKilled);
	    	}
    	} catch (Exception ex) {
    	}
    }
    
    private void sendKillBroadcastDismiss(Alarm alarm, boolean override) {
    	try {
	    	// override forces the broadcast even when autoDismiss is off; the handler always
	    	// passes false.
	    	if (override || alarm.autoDismiss)
	    	{
		    	int minutes = (int) Math.round((System.currentTimeMillis() - mStartTime)
		    			/ (1000.0 * 60.0));
		    	Intent alarmKilled = new Intent("alarm_killed_dismiss_plus");
		    	alarmKilled.putExtra("intent.extra.alarm", alarm);
		    	alarmKilled.putExtra("alarm_killed_timeout_plus", minutes);
		    	Log.e("AUTO DISMISS FIRED!");
		    	sendBroadcast(alarmKilled);
	    	}
    	} catch (Exception ex) {
    	}
    }

    private void play() {
	    // stop() checks to see if we are already playing.
	    final Alarm alarm = mCurrentAlarm;
	    // This releases any player and vibration left from an earlier play() before a new player
	    // is built.
	    stop();
	
	    //Work out the maximum volume
	    try {
	    	// The maximum volume is the alarm's own volume, or the alarm stream volume saved in
	    	// onCreate when indVolume is false, or 0 when the ringer mutes the alarm; each later
	    	// check overrides the earlier one.
	    	mMaxVolume = alarm.volume;
	    } catch (Exception ex) {
	    	mMaxVolume = 7;
	    }
	    if (indVolume == false) {
	    	mMaxVolume = mInitAlarmVolume;
	    }
	    if (muteWithRinger) {
	    	mMaxVolume = 0;
	    }
	    Log.e("indVolume = "+indVolume + "  max volume = "+mMaxVolume + "  muteWithRinger = "+muteWithRinger);
		try {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
					AudioManager.STREAM_ALARM, mMaxVolume, 0);
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0);
            //Silent alarms play nothing unless an app is used as the alarm
            if(!alarm.silent || alarm.useMusic == 4 || alarm.useMusic == 5){
		        Uri alert;
		        // For useMusic 1 and 3, alarm.alert is read through MusicUtils: artist, album and
		        // playlist modes pick a random song, and any other mode plays the URI as stored.
		        if (alarm.useMusic == 1 || alarm.useMusic == 3) {
		        	String alertType = MusicUtils.getMusicMode(this, alarm.alert);
		            if (alertType.equals("Artist")) {
		                alert = MusicUtils.getRandomSongFromArtist(getApplicationContext(), alarm.alert);
		            } else if (alertType.equals("Album")) {
		                alert = MusicUtils.getRandomSongFromAlbum(getApplicationContext(), alarm.alert);
		            } else if (alertType.equals("Playlist")) {
		                alert = MusicUtils.getRandomSongFromPlaylist(getApplicationContext(), alarm.alert);
		        	} else {
		        		alert = alarm.alert;
		        	}
			    } else {
			    	alert = alarm.alert;
			    }
		
		        // Fall back on the default alarm if the database does not have an
		        // alarm stored.
		        if (alert == null && !(alarm.useMusic == 4 || alarm.useMusic == 5)) {
		            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		        }
			
		        // A new player is built on each play. The error listener releases it, clears the
		        // field and starts the fallback ring on a fresh player.
		        mMediaPlayer = new MediaPlayer();
		        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		            public boolean onError(MediaPlayer mp, int what, int extra) {
		                Log.e("Error occurred while playing audio.");
		                mp.stop();
		                mp.release();
		                mMediaPlayer = null;
		                
		                startFallBackPlayer();
		                
		                return true;
		            }
		        });
		        
		        if (alarm.useMusic == 1 || alarm.useMusic == 3) {
		        	final Context context = this;
		        	// Songs in artist, album and playlist modes do not loop (see startAlarm), so
		        	// when one ends this picks another and restarts the same player. Failures here
		        	// are ignored, and playback then just stops.
		        	mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			        	public void onCompletion(MediaPlayer mp) {
		    	        	String alertType = MusicUtils.getMusicMode(context, mCurrentAlarm.alert);
		    	            Uri alertNew = null;
		    	            if (alertType.equals("Artist")) {
		    	                alertNew = MusicUtils.getRandomSongFromArtist(getApplicationContext(), mCurrentAlarm.alert);
		    	            } else if (alertType.equals("Album")) {
		    	                alertNew = MusicUtils.getRandomSongFromAlbum(getApplicationContext(), mCurrentAlarm.alert);
		    	            } else if (alertType.equals("Playlist")) {
		    	                alertNew = MusicUtils.getRandomSongFromPlaylist(getApplicationContext(), mCurrentAlarm.alert);
		    	            } else {
		    	            	alertNew = mCurrentAlarm.alert;
		    	            }
			    	        try {
			    	            mMediaPlayer.reset();
			                    mMediaPlayer.setDataSource(context, alertNew);
			        	        mMediaPlayer.prepare();
			                    mMediaPlayer.start();
			    	        } catch (Exception ex) {
			    	        }
			            }
			        });
		        }
		
			    // Check if we are in a call. If we are, use the in-call alarm
			    // resource at a low volume to not disrupt the call.
			    if (mTelephonyManager.getCallState()
			             != TelephonyManager.CALL_STATE_IDLE) {
			        // The call state is read when play() runs. During a call, the in-call tone
			        // replaces the chosen sound at 1/8 player gain, and startAlarm still plays
			        // nothing if the alarm volume is 0.
			        Log.v("Using the in-call alarm");
			        mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
			        setDataSourceFromResource(getResources(), mMediaPlayer,
			                R.raw.in_call_alarm);
			        startAlarm(mMediaPlayer, false);
			    } else {
			        mMediaPlayer.setDataSource(this, alert);
	        		try {
	        			// useMusic 2 and 3 start silent and ramp up. Value 4 launches an app at
	        			// the full target music volume, and 5 launches it silent and ramps the
	        			// music stream. Any other value plays at the stream volume set above.
	        			if (alarm.useMusic == 2 || alarm.useMusic == 3) {
	        				startAlarm(mMediaPlayer, true);
	        			} else if (alarm.useMusic == 4) {
	        				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	        				// Scales the alarm volume to the music stream's range, with the
	        				// integer division done first: maxima of 15 and 7 give 15 / 7 = 2, so
	        				// volume 5 gives 10.
	        				mMaxVolume = ((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) * alarm.volume);
	        				if (indVolume == false) {
	        					mMaxVolume = mInitMusicVolume;
	        			    }
	        				if (muteWithRinger) {
	        			    	mMaxVolume = 0;
	        			    }
	        				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0);
	        				startAppAlarm(alarm, false);
	        				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
	        						AudioManager.STREAM_ALARM, 0, 0);
	        				int failoverTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
	      				              .getString("failover_alarm", "30"));
	        				// Values of 90 or more turn the fallback off. The delay is in minutes: 30
	        				// gives 1,800,000 ms.
	        				if (failoverTime < 90) {
		        				mHandler.sendMessageDelayed(Message.obtain(mHandler,
		        						FALLBACK_BIT), failoverTime * 60 * 1000);
	        				}
	        			} else if (alarm.useMusic == 5) {
	        				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	        				// Same target as above, but it is not applied here: startAppAlarm sets
	        				// music to 0 and the ramp climbs toward mMaxVolume.
	        				mMaxVolume = ((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) * alarm.volume);
	        				if (indVolume == false) {
	        					mMaxVolume = mInitMusicVolume;
	        			    }
	        				if (muteWithRinger) {
	        			    	mMaxVolume = 0;
	        			    }
	        				startAppAlarm(alarm, true);
	        				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
	        						AudioManager.STREAM_ALARM, 0, 0);
	        				int failoverTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
	      				              .getString("failover_alarm", "30"));
	        				// Same timer rule as for useMusic 4: a value under 90 minutes
	        				// schedules FALLBACK_BIT.
	        				if (failoverTime < 90) {
		        				mHandler.sendMessageDelayed(Message.obtain(mHandler,
		        						FALLBACK_BIT), failoverTime * 60 * 1000);
	        				}
	        			} else {
	        				startAlarm(mMediaPlayer, false);
	        			}
	        		} catch (Exception ex) {
	        			//If we get an error, fall back to the built-in ringtone
	        			startFallBackPlayer();
	        		}
			    }
            }
		} catch (Exception ex) {
			Log.v("Using the fallback ringtone");
			try {
				// The fallback ring plays only for alarms that would have made sound; a silent
				// non-app alarm stays silent.
				if (!alarm.silent || alarm.useMusic == 4 || alarm.useMusic == 5) startFallBackPlayer();
			} catch (Exception ex2) {
				startFallBackPlayer();
				Log.e("Failed to play fallback ringtone", ex2);
			}
		}
	    
	    try {
	    	// delay_vibrate uses 9999 for vibrating at once, 9901 to 9989 for seconds, and any
	    	// other number for minutes. For example, 2 gives 120 s, sent as DELAY_VIBE_BIT after
	    	// 120,000 ms. An unparsable value skips all vibration handling.
	    	int delayTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(
	  	              "delay_vibrate", "9999"));
	    	if (delayTime > 9900 && delayTime < 9990) {
	            delayTime = delayTime - 9900;
	        } else if (delayTime == 9999) {
	            delayTime = -1;
	        } else {
	            delayTime = delayTime*60;
	        }
	    	Log.e("vibrate mode = "+alarm.vibrate + "  and timeout = "+delayTime);
	    	if (alarm.vibrate && delayTime == -1) {
		        mVibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
		        mVibrator.vibrate(sVibratePattern, 0);
	    	} else if (alarm.vibrate && delayTime > -1) {
	    		mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        DELAY_VIBE_BIT), delayTime * 1000);
	    	} else {
	    		// Alarms without vibration cancel any vibration that is still running.
	    		if (mVibrator != null) {
	      			mVibrator.cancel();
	      		}
	    	}
	    } catch (Exception ex) {}
	    // Auto snooze and dismiss are scheduled and the start time is recorded even when no sound
	    // started, so the timeout broadcasts still fire.
	    enableKiller(alarm);
	    mPlaying = true;
	    mStartTime = System.currentTimeMillis();
    }

    //Get an alarm going no matter what in case the MediaPlayer has issues or isn't set
    private void startFallBackPlayer() {
    	//Reset the player before reusing it
    	try {
    		// Reuses the current player after a reset, or builds one, then loops the built-in ring
    		// on the alarm stream and sets that stream to 7. Every failure is swallowed, so if
    		// this step fails nothing plays.
    		if (mMediaPlayer != null) {
    			mMediaPlayer.reset();
    		} else {
    			mMediaPlayer = new MediaPlayer();
    		}
    		setDataSourceFromResource(getResources(), mMediaPlayer,
                    R.raw.fallbackring);
    		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    		mMediaPlayer.setLooping(true);
    		mMediaPlayer.prepare();
    		mMediaPlayer.start();
    		((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
    				AudioManager.STREAM_ALARM, 7, 0);
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Launches the package named by alarm.useApp in a new task. getLaunchIntentForPackage returns
     * null for a package with no launch activity, which makes addFlags throw.
     */
    private void startAppAlarm(Alarm alarm, boolean silence) {
    	try {
    		if (silence == false) {
	   	        Intent app = getPackageManager().getLaunchIntentForPackage(alarm.useApp);
	   	        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	        startActivity(app);
	   	        // Starts the music ramp 10 s after the launch.
	   	        mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        RAMP_MUSIC_BIT), 10000);
    		} else {
    			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
    					AudioManager.STREAM_MUSIC, 0, 0);
    			Intent app = getPackageManager().getLaunchIntentForPackage(alarm.useApp);
    			app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(app);
    			mHandler.sendMessageDelayed(Message.obtain(mHandler,
                        RAMP_MUSIC_BIT), 10000);
    			// Before the ramp, the music stream is held at 0 and the ramp counter is reset,
    			// unless the alarm volume is 0 or the ringer mutes it.
    			if (mCurrentAlarm.volume != 0 && !muteWithRinger) {
    				mCurrentVolume = 0;
    				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
    				    AudioManager.STREAM_MUSIC, 0, 0);
    				mHandler.sendMessageDelayed(Message.obtain(mHandler,
                            RAMP_MUSIC_BIT), 15000);
    			}
    		}
    	} catch (Exception ex) {
    		// No app to start (it may be gone): play() falls back to the built-in ring.
    		throw ex;
    	}
    }
    
    /**
     * Prepares and starts the given player on the alarm stream, or does nothing when the alarm
     * volume is 0 or muteWithRinger is set. Artist, album and playlist modes do not loop, so the
     * completion listener can pick the next song; other sounds loop. With music true, the alarm
     * stream starts at 0 and rampVolume begins at once. Any exception starts the fallback ring
     * instead of reaching the caller.
     */
    private void startAlarm(MediaPlayer player, boolean music)
            throws IOException, IllegalArgumentException,
                   IllegalStateException {
        try {
        	if (mCurrentAlarm.volume != 0 && !muteWithRinger) {
		    	if (music == false) {
		    		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		    		String alertType = MusicUtils.getMusicMode(this, mCurrentAlarm.alert);
		            Log.e("Alarm Clock PlusV2 alertType = " + alertType);
		            if (! (alertType.equals("Artist") || alertType.equals("Album") || alertType.equals("Playlist"))) {
		                player.setLooping(true);
		            } else {
		                player.setLooping(false);
		            }
		            player.prepare();
		            player.start();
		        } else {
		        	mCurrentVolume = 0;
		            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
		            player.setAudioStreamType(AudioManager.STREAM_ALARM);
		            String alertType = MusicUtils.getMusicMode(this, mCurrentAlarm.alert);
		            Log.e("Alarm Clock PlusV2 alertType = " + alertType);
		            if (! (alertType.equals("Artist") || alertType.equals("Album") || alertType.equals("Playlist"))) {
		                player.setLooping(true);
		            } else {
		                player.setLooping(false);
		            }
		            player.prepare();
		            player.start();
		            allowRamp = true;
		    	    rampVolume(RAMP_ALARM_BIT);
		        }
		    	Log.e("player should have started!!!");
        	}
        } catch (Exception ex) {
        	startFallBackPlayer();
        	Log.e("Error starting alarm, fallback");
        }
    }
    
    /**
     * Player gain step in quarters (gain = volFactor * 0.25) between stream steps. It is a field,
     * so its value carries from one ramp call to the next.
     */
    int volFactor = 1;
    
    /**
     * Each call raises the player gain by a quarter up to 1.0, then raises the stream by one step
     * and drops volFactor to 2, and reschedules itself under the same code. Starting at stream 0
     * and volFactor 1, the stream goes to 1 with gains 0.25, 0.5, 0.75 and 1.0, then to 2 at gain
     * 0.5. The ramp stops once the stream equals mMaxVolume with volFactor 5, or when allowRamp is
     * false, muteWithRinger is true or mMaxVolume is 0.
     */
    private void rampVolume(int stream) {
    	Log.e("Trying to ramp = " + mCurrentVolume);
    	try {
    		// Dropping pending messages of this code first means only one ramp chain per stream is
    		// queued at a time.
    		mHandler.removeMessages(stream);
    	} catch (Exception ex) {
    		Log.e("couldn't remove handler");
    	}
    	try {
	    	//Check if stream is less than max
	    	if ((mMaxVolume != 0 && mCurrentVolume < mMaxVolume && allowRamp && !muteWithRinger) || 
	    			(stream == RAMP_MUSIC_BIT && mMaxVolume != 0 && mCurrentVolume < mMaxVolume && allowRamp && !muteWithRinger) ||
	    			(mMaxVolume != 0 && mCurrentVolume == mMaxVolume && volFactor < 5 && allowRamp && !muteWithRinger)) {
	    		Log.e("Current Volume = "+mCurrentVolume);
	    		if (mCurrentVolume == 0) {
		    		mMediaPlayer.setVolume((0.25f * volFactor), (0.25f * volFactor));
		    		mCurrentVolume++;
		    		if (stream == RAMP_ALARM_BIT) {
		    			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, mCurrentVolume, 0);
		        	} else if (stream == RAMP_MUSIC_BIT) {
		        		((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
		        	}
		    	}
	    		if (volFactor < 5) {
	    		    //change to mediaplayer volume for twice as smooth fade
	    			mMediaPlayer.setVolume(volFactor * 0.25f, volFactor * 0.25f);
	
	    			volFactor++;
	    		} else {
	    			mCurrentVolume++;
	        		if (stream == RAMP_ALARM_BIT) {
	        			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, mCurrentVolume, 0);
	            	} else if (stream == RAMP_MUSIC_BIT) {
	            		((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
	            	}
	    			volFactor = 2;
	    			mMediaPlayer.setVolume(volFactor * 0.25f, volFactor * 0.25f);
	    		}
	    		Log.e("New Volume = "+mCurrentVolume+ "  factor = "+volFactor);
	    	    // The delay between steps is fadeTime * 250 ms, so fadeTime 10 gives 2,500 ms. The
	    	    // 2,500 default is kept only if reading fadeTime throws.
	    	    int rampTime = 2500;
	            try {
	            	rampTime = mCurrentAlarm.fadeTime * 250;
	            } catch (Exception ex) {
	            }
	            mHandler.sendMessageDelayed(Message.obtain(mHandler,
	                    stream), rampTime);
	    	}
    	} catch (Exception ex) {
    	}
    }
    
    /**
     * Points the player at a raw resource by file descriptor, offset and length, then closes the
     * descriptor once setDataSource has returned.
     */
    private void setDataSourceFromResource(Resources resources,
            MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
        }
    }

    /**
     * Stops alarm audio and vibration.
     */
    public void stop() {
        // Acts only after play() has set mPlaying. Pending handler messages stay queued; forceStop
        // removes them.
        if (mPlaying) {
            mPlaying = false;

            // Stop audio playing
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mVibrator != null) {
              mVibrator.cancel();
            }
        }
    }
    
    /**
     * Static helpers that do nothing when no vibrator is held; the mute and unmute code uses them.
     */
    private static void stopVibe() {
        try {
            if (mVibrator != null) mVibrator.cancel();
        } catch (Exception ex) {
        }
    }
    
    private static void startVibe() {
    	try {
            if (mVibrator != null) mVibrator.vibrate(sVibratePattern, 0);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Silences the alarm for a while and is called from a bound client. quiet_math follows the
     * same seconds and minutes rule: the default 9910 gives 10 s, and 9999 turns muting off. The
     * first mute of an alarm saves the stream volume and stops the ramp for the rest of that
     * alarm. A mute while already muted only restarts the unmute timer.
     */
    public void muteVolume() {    	
        try {
        	Log.e("executing muting");
	          int timeMute = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
	  	              .getString("quiet_math", "9910"));
	          if (timeMute > 9900 && timeMute < 9990) {
	        	  timeMute = timeMute - 9900;
	          } else if (timeMute == 9999) {
	        	  return;
	          } else {
	        	  timeMute = timeMute*60;
	          }
	           //mute the volume
	           AudioManager amanager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
	           Log.e("startVolume = "+startVolume);
	           Log.e("muteWithRinger = "+muteWithRinger);
	           Log.e("volumeMuted = "+volumeMuted);
	           if (startVolume == -1 && !muteWithRinger) {
	        	   if (mCurrentAlarm.useMusic == 4 || mCurrentAlarm.useMusic == 5) {
	        		   startVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        	   } else {
	        		   startVolume = amanager.getStreamVolume(AudioManager.STREAM_ALARM);
	        	   }
	        	   allowRamp = false;
	        	   Log.e("muting... startVolume = "+startVolume);
	           }
	           // With muteWithRinger set, the stream is left alone and no unmute is scheduled.
	           if (volumeMuted || muteWithRinger) {
	        	   if (volumeMuted && !muteWithRinger) {
		        	   mHandler.removeMessages(UNMUTE_BIT);
		        	   mHandler.sendMessageDelayed(Message.obtain(mHandler,
		                    UNMUTE_BIT), timeMute * 1000);
	        	   }
	        	   return;
	           }
	           mHandler.sendMessageDelayed(Message.obtain(mHandler,
	                UNMUTE_BIT), timeMute * 1000);

	           // App alarms sound on the music stream; other alarms sound on the alarm stream.
	           if (mCurrentAlarm.useMusic == 4 || mCurrentAlarm.useMusic == 5) {
	        	   amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	           } else {
	        	   amanager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
	           }
	           volumeMuted = true;
        } catch (Exception ex) {
        	Log.e("Can't mute volume...", ex);
        	return;
        }
          // Vibration pauses together with the sound, and unMuteVolume starts it again.
          try {
	          if (mCurrentAlarm.vibrate) {
	        	  stopVibe();
	          }
          } catch (Exception ex) {}
    }
	
    /**
     * Runs from UNMUTE_BIT and puts back the volume saved by the first mute. allowRamp stays
     * false, so the ramp does not resume. It does nothing when no volume was saved or when the
     * ringer mutes the alarm.
     */
    private void unMuteVolume() {
    	try {
    		if (startVolume == -1 || muteWithRinger) {
    			return;
    		}
            Log.e("alarm alert unmuting = "+startVolume);
            //un-mute the volume
            if (mCurrentAlarm.useMusic == 4 || mCurrentAlarm.useMusic == 5) {
     	        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
     	            AudioManager.STREAM_MUSIC, startVolume, 0);
            } else {
     	        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
     	            AudioManager.STREAM_ALARM, startVolume, 0);
            }
     	    volumeMuted = false;
     	    mHandler.removeMessages(UNMUTE_BIT);
    	} catch (Exception ex) {
    		Log.e("Can't un-mute volume...", ex);
    		return;
    	}
    	try {
    		if (mCurrentAlarm.vibrate) {
    	    	startVibe();
    	    }
    	} catch (Exception ex) {
        }
    }

    private void enableKiller(Alarm alarm) {
        // Schedule the auto snooze and auto dismiss messages; during a call
        // only a quick auto snooze is scheduled.
        try {
        	// During a call only a 3 s auto snooze is scheduled. Otherwise auto snooze and auto
        	// dismiss are both scheduled from the timeouts set in onCreate. Those of an alarm that
        	// rang before this one are dropped first.
        	mHandler.removeMessages(KILLER);
        	mHandler.removeMessages(KILLER_DISMISS);
        	if (mTelephonyManager.getCallState() !=
                    TelephonyManager.CALL_STATE_IDLE) {
        		mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, alarm),
                        3000);
        		Log.e("Scheduled auto snooze");
	        } else {
	            // Example: an auto_off_time of 10 gives 600 s, so KILLER arrives after 600,000 ms.
	            mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, alarm),
	                    ALARM_TIMEOUT_SECONDS * 1000);
	            mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER_DISMISS, alarm),
	                    ALARM_TIMEOUT_DISMISS_SECONDS * 1000);
	            Log.e("Scheduled auto snooze and dismiss");
	        }
        } catch (Exception ex) {
        	Log.e("Can't schedule auto snooze/dismiss!  "+ex.toString());
        }
    }

    /**
     * Any call state other than idle, or the state at alarm start, sends the auto snooze broadcast
     * (only if the alarm allows it) and stops the service, whose onDestroy runs forceStop. As a
     * result, an alarm that starts during a call is not stopped while that call goes on.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {            
            if (state == TelephonyManager.CALL_STATE_IDLE
                    || state == mInitialCallState) return;
            
            //snooze the alarm, we are in/out of call
            sendKillBroadcast(mCurrentAlarm);
            stopSelf();
        }
    };

}
