/*
 * Runs the full-screen alert for a ringing alarm. It reads the alarm from the launching intent,
 * builds a layout chosen from preferences, and lets the user snooze or dismiss through buttons,
 * hardware keys, a shake or two broadcasts. When the alarm uses math, each snooze or dismiss
 * attempt parses the typed digits and checks them against the answer of the last generated
 * problem, counting correct answers in static fields until the alarm's required count is reached.
 * Snoozing can pass through a ten-second countdown dialog and a snooze-length picker, both driven
 * by the same Handler that blinks the flashlight views. The klaxon and alarm service are bound in
 * onResume through one shared connection and are stopped or unbound on each final snooze or
 * dismiss.
 */
package com.vp.alarmClockPlusV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

/**
 * Full screen alarm alert shown over the lock screen, offering snooze,
 * dismiss and optional math problems that must be solved first.
 */
public class AlarmAlert extends Activity {

    /**
     * Set only by serviceConncetion and cleared on disconnect. Each stop path checks it for null:
     * when it is set the klaxon is force-stopped and unbound, otherwise both services are stopped
     * by intent.
     */
    private AlarmKlaxon alarmKlaxon;
    /**
     * Passed as the Context to AlarmNotifications when clearing notifications or showing the
     * snooze notification, so it needs a completed bind.
     */
    private AlarmService alarmService;
    /**
     * The alarm unparceled from the launching intent and replaced in onNewIntent; nearly every
     * method reads it, so it must be set before updateLayout runs.
     */
    private Alarm mAlarm;
    /**
     * Key action code read from preferences: 1 snoozes if the alarm allows snoozing and otherwise
     * dismisses, 2 always dismisses, and any other value does nothing; it stays 0 if parsing
     * fails.
     */
    private int mVolumeBehavior;
    private int mEnterBehavior;
    /**
     * The operands and answerInt are static and rewritten by each generateProblem call, so
     * checkAnswer always compares against the newest problem.
     */
    private static int operand1 = 0;
    private static int operand2 = 0;
    private static int operand3 = 0;
    private static int answerInt = 0;
    /**
     * Integer form of inputAnswerString, parsed freshly by snooze and dismiss just before they
     * call checkAnswer.
     */
    private static int inputAnswer = 0;
    /**
     * Correct answers so far, shared by the snooze and dismiss paths, so answers given toward a
     * snooze also count toward dismissing; dismiss and onStop reset it to 0.
     */
    private static int numberActualyCorrect = 0;
    /**
     * Required correct counts parsed from the alarm's string fields; a value of 0 or an unparsable
     * one becomes 1.
     */
    private static int numberTillDismiss = 1;
    private static int numberTillSnooze = 1;
    /**
     * Digits typed on the keypad, edited by buttonPushed and shown by updateMathDisplay.
     */
    private static String inputAnswerString = "";
    private static String questionString = "";
    /**
     * Blink state read by flashFlash; startFlash sets it to false before any blink message is
     * sent.
     */
    private Boolean flashlightOn;
    /**
     * Read from the "shake_threshold" preference in onResume; 90000 leaves shake detection off,
     * and other values pick a direction-change count for the listener.
     */
    private static int SHAKE_THRESHOLD = 90000;
    private SensorManager mSensorManager;
    private ShakeEventListener mSensorListener;
    /**
     * Snooze minutes chosen in the picker dialog; only a value above 0 overrides the alarm's own
     * length, and -1 means use the alarm's length.
     */
    private static int promptedSnooze = -1;
    /**
     * Countdown dialog from promptSnooze; dismissed by every snooze path and dropped in onStop.
     */
    private MyProgressDialog mProgressDialog;
    /**
     * Snooze-length picker from continuePromptSnooze; dismissed alongside mProgressDialog.
     */
    private AlertDialog diag;

    private static final String DEFAULT_VOLUME_BEHAVIOR = "1";

    private static final String DEFAULT_ENTER_BEHAVIOR = "1";

    /**
     * One connection serves both bindService calls in onResume, so each callback works out which
     * service it received.
     */
    private ServiceConnection serviceConncetion = new ServiceConnection() {

        // Keeps a reference to whichever of the klaxon or alarm service was bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Tells the two binders apart by the binder's class name; a failed cast is caught
                // and only logged, leaving both fields as they were.
                if (service.getClass().getName().contains("AlarmKlaxon")) {
                    alarmKlaxon = ((AlarmKlaxon.MyBinder) service).getService();
                } else {
                    alarmService = ((AlarmService.MyBinder) service).getService();
                }
                Log.v("Got Klaxon Service Connection");
            } catch (Exception e) {
                Log.e("Couldn't set klaxon: " + e);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect of either service clears both references, which sends later stop paths
            // to the stopService branch.
            alarmKlaxon = null;
            alarmService = null;
        }


    };

    // Receives the alarm killed broadcast and snoozes this alert.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the broadcast carries this alert's alarm id; it snoozes straight away
            // with the alarm's own length, skipping math and the prompt, and only while snoozes
            // remain.
            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (mAlarm.id == alarm.id) {
                if (numSnoozesUsed < mAlarm.numSnoozes) {
                    promptedSnooze = -1;
                    actuallySnooze();
                }
            }
        }
    };

    // Receives the dismiss broadcast and closes this alert.
    private BroadcastReceiver mReceiverDismiss = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a matching id, stops both services, clears notifications when the service is
            // bound, resets the static counters and closes the alert without checking any math
            // answer.
            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (mAlarm.id == alarm.id) {
                try {
                    stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
                    stopService(new Intent(getApplicationContext(), AlarmService.class));
                } catch (Exception e) {
                }
                try {
                    if (alarmService != null) {
                        AlarmNotifications.clearNotifications(alarmService);
                    }
                    numSnoozesUsed = 0;
                    numberActualyCorrect = 0;

                    mHandy.removeMessages(1);
                } catch (Exception e) {
                }
                finish();
            }
        }
    };


    /**
     * Called on every keypad press, so the first digit typed on a math alarm mutes the klaxon;
     * when the klaxon is not bound the null call throws and is only logged.
     */
    private void sendMute() {
        try {
            if (mAlarm.useMath) {
                alarmKlaxon.muteVolume();
            }
        } catch (Exception e) {
            Log.e("can't send mute msg!");
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Log.e("onCreate called");

        // Passing null instead of icicle means no saved view state is restored, so each creation
        // builds the alert from the intent alone.
        super.onCreate(null);

        // Lets the window appear over the lock screen, fullscreen, and keep the screen on while
        // the alarm rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 27 these Activity methods and the keyguard dismiss request supplement the
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);
        }
        try {
            // This UI visibility mask is replaced by a different one each time onResume runs.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        } catch (Exception e) {
        }
        // The math state is static and outlives an earlier alert in the same process, so it is
        // reset here; numSnoozesUsed is left alone so snoozes keep counting across repeated alerts
        // of one alarm.
        mAlarm = null;
        mVolumeBehavior = 0;
        mEnterBehavior = 0;
        operand1 = 0;
        operand2 = 0;
        operand3 = 0;
        answerInt = 0;
        inputAnswer = 0;
        numberActualyCorrect = 0;
        numberTillDismiss = 1;
        numberTillSnooze = 1;
        inputAnswerString = "";
        questionString = "";
        SHAKE_THRESHOLD = 90000;
        promptedSnooze = -1;

        try {
            // Only "wide" and "tall" force an orientation; "sensor" or any other value leaves it
            // unchanged.
            String displayOrientation = PreferenceManager.getDefaultSharedPreferences(this).getString("alert_orientation", "sensor"); // wide/tall/sensor
            if (displayOrientation.equals("wide")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (displayOrientation.equals("tall")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }


        // Must come before updateLayout, because inflateView, setTitle and generateProblem all
        // read mAlarm.
        mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");

        // Get the volume/camera button behavior setting
        try {
            // If the first parse throws, the second is skipped and both behaviors stay 0, so the
            // volume and enter keys then do nothing.
            mVolumeBehavior = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("volume_button_setting", DEFAULT_VOLUME_BEHAVIOR));
            // separate setting for the enter key
            mEnterBehavior = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("enter_button_setting", DEFAULT_ENTER_BEHAVIOR));
        } catch (Exception e) {
        }

        // remove title bar
        try {
            // requestWindowFeature has to run before setContentView, which happens next inside
            // updateLayout.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

        // Inflates the layout, wires the buttons and generates the first problem.
        updateLayout();

        // Register to get the alarm killed/snooze broadcast.
        try {
            // Both receivers are registered here and unregistered in onDestroy, so broadcasts are
            // handled for the whole life of the activity.
            IntentFilter filter = new IntentFilter("alarm_killed_plus");
            registerReceiver(mReceiver, filter);

            IntentFilter filter2 = new IntentFilter("alarm_killed_dismiss_plus");
            registerReceiver(mReceiverDismiss, filter2);
        } catch (Exception e) {
        }
        Log.e("onCreate finished");
    }

    @Override
    protected void onResume() {
        Log.e("onResume called");

        super.onResume();

        try {
            // Runs on every resume and replaces the mask set in onCreate.
            getWindow().getDecorView().setSystemUiVisibility(5890);
        } catch (Exception e) {
        }
        try {
            // Each resume binds both services with BIND_AUTO_CREATE; the shared connection fills
            // alarmKlaxon or alarmService once each bind completes.
            bindService(new Intent(this, AlarmKlaxon.class), serviceConncetion, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("Can't bind to alarmKlaxon");
        }
        try {
            bindService(new Intent(this, AlarmService.class), serviceConncetion, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("Can't bind to alarmService");
        }
        try {
            // The preference is a string; a parse failure falls back to 90000, which keeps shake
            // detection off.
            SHAKE_THRESHOLD = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("shake_threshold", "90000"));
        } catch (Exception e) {
            try {
                SHAKE_THRESHOLD = 90000;
            } catch (Exception ee) {
            }
        }

        try {
            // Maps the preference to direction changes: 90 gives 1, 100 gives 13, 2000 gives 6,
            // 4000 gives 10, and any other value except 90000 gives 15.
            if (SHAKE_THRESHOLD != 90000) {
                mSensorListener = new ShakeEventListener();
                if (SHAKE_THRESHOLD == 90) {
                    mSensorListener.setMinDirectionChange(1);
                } else if (SHAKE_THRESHOLD == 100) {
                    mSensorListener.setMinDirectionChange(13);
                } else if (SHAKE_THRESHOLD == 2000) {
                    mSensorListener.setMinDirectionChange(6);
                } else if (SHAKE_THRESHOLD == 4000) {
                    mSensorListener.setMinDirectionChange(10);
                } else {
                    mSensorListener.setMinDirectionChange(15);
                }
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // Registered here and unregistered in onPause, so shaking only acts while the
                // alert is in the foreground.
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
                    public void onShake() {
                        // A shake goes through snooze(), so the snooze count, math and prompt
                        // rules still apply.
                        snooze();
                    }
                });
            } else {
                mSensorManager = null;
            }
        } catch (Exception e) {
        }

        try {

            // Any flashLight value other than "disabled" shows the flash views at full brightness;
            // startFlash animates them only for "flashslow" or "flashfast".
            if (!mAlarm.flashLight.equals("disabled") && mAlarm.flashLight != null) {
                startFlash(mAlarm.flashLight);
            }
        } catch (Exception e) {
        }

        Log.e("onResume finished");
    }

    @Override
    protected void onPause() {
        Log.e("onPause called");

        try {
            // Leaving while the countdown (status 1) or the picker (status 2) is open snoozes at
            // once, using the current promptedSnooze.
            if (snoozeStatus == 1 || snoozeStatus == 2) {
                // close the snooze prompt and snooze right away
                try {
                    mHandy.removeMessages(0);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    if (diag != null) {
                        diag.dismiss();
                    }
                    actuallySnooze();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // If the status check itself throws, sensor and wake lock cleanup are skipped, but the
            // flash still stops and super.onPause still runs.
            stopFlash();
            super.onPause();
            Log.e("onPause finished");
            return;
        }

        try {
            if (mSensorManager != null) {
                // Unregisters the listener added in onResume; clearing mSensorManager also keeps
                // this from running twice.
                mSensorManager.unregisterListener(mSensorListener);
                mSensorManager = null;
            }
        } catch (Exception e) {

        }
        try {

            // Build.VERSION.SDK is a string, so it is parsed before comparing; the wake lock is
            // released here only on releases older than ECLAIR.
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
                if (sScreenWakeLock != null) {
                    sScreenWakeLock.release();
                }

                sScreenWakeLock = null;
            }
        } catch (Exception ex) {
            try {
                Log.e("Couldn't close wakelock: " + ex.toString());
            } catch (Exception e) {
            }
        }
        stopFlash();
        super.onPause();
        Log.e("onPause finished");
    }

    private void setTitle() {
        // Shows the alarm's label, or the default label that getLabelOrDefault provides, in the
        // alert title.
        String label = mAlarm.getLabelOrDefault(this);
        ((TextView) findViewById(R.id.alertTitle)).setText(label);
    }

    /**
     * Picks the layout from preferences: without math, "big_snooze" (default true) picks the big
     * snooze layout, otherwise the no-math one; with math, "small_math_alert" (default false)
     * picks the small layout, otherwise the full one. Any exception on the math side falls back to
     * the safe layout.
     */
    protected View inflateView(LayoutInflater inflater) {
        Log.e("inflate called");
        try {
            if (!mAlarm.useMath) {
                try {
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("big_snooze", true)) {
                        return inflater.inflate(R.layout.alarm_alert_big_snooze, null);
                    } else {
                        return inflater.inflate(R.layout.alarm_alert_no_math, null);
                    }
                } catch (Exception e) {
                    return inflater.inflate(R.layout.alarm_alert_no_math, null);
                }
            } else {
                try {
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("small_math_alert", false)) {
                        return inflater.inflate(R.layout.alarm_alert_small, null);
                    } else {
                        return inflater.inflate(R.layout.alarm_alert, null);
                    }
                } catch (Exception ex) {
                    return inflater.inflate(R.layout.alarm_alert_safe, null);
                }
            }
        } catch (Exception e) {
            return inflater.inflate(R.layout.alarm_alert_safe, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("onConfigChange called");
        super.onConfigurationChanged(newConfig);
        updateLayout();
        Log.e("onConfigChange finished");
    }

    private void updateLayout() {
        Log.e("updateLayout called");
        // Each call replaces the whole content view, so every listener below has to be attached
        // again.
        setContentView(inflateView(LayoutInflater.from(this)));
        try {
            Button snoozeButton = findViewById(R.id.snooze);
            snoozeButton.requestFocus();
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    snooze();
                }
            });
            findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss(false);
                }
            });
            setTitle();
            // Starting with an empty answer and a fresh problem, then drawing them, keeps the
            // display and answerInt in step.
            inputAnswerString = "";
            ((TextView) findViewById(R.id.alertMathProblem)).setTextSize(28F);
            questionString = generateProblem();
            updateMathDisplay();

            // hide snooze when it is not allowed or all snoozes are used
            if (!mAlarm.allowSnooze || numSnoozesUsed >= mAlarm.numSnoozes) {
                // The snooze button and its divider are hidden when the alarm disallows snoozing
                // or every allowed snooze is used; for example, with numSnoozes 2 and 2 used, only
                // dismiss remains.
                snoozeButton.setVisibility(View.GONE);
                findViewById(R.id.snoozeDivider).setVisibility(View.GONE);
            }

            try {
                // For example, numberCorrect "3" requires three correct answers before dismissing,
                // while "0" or "abc" gives 1.
                numberTillDismiss = Integer.parseInt(mAlarm.numberCorrect);
                if (numberTillDismiss == 0) {
                    numberTillDismiss = 1;
                }
            } catch (Exception e) {
                numberTillDismiss = 1;
            }
            try {
                numberTillSnooze = Integer.parseInt(mAlarm.numberCorrectSnooze);
                if (numberTillSnooze == 0) {
                    numberTillSnooze = 1;
                }
            } catch (Exception e) {
                numberTillSnooze = 1;
            }

            if (!mAlarm.useMath) {
                findViewById(R.id.mathLayout).setVisibility(View.GONE);
            } else {
                // The keypad sends digits 0 to 9 to buttonPushed, backspace as -1 and clear as
                // -100.
                findViewById(R.id.entireMathLayout).setBackgroundResource(R.drawable.black_background);
                findViewById(R.id.mathLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.oneButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(1);
                    }
                });
                findViewById(R.id.twoButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(2);
                    }
                });
                findViewById(R.id.threeButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(3);
                    }
                });
                findViewById(R.id.fourButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(4);
                    }
                });
                findViewById(R.id.fiveButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(5);
                    }
                });
                findViewById(R.id.sixButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(6);
                    }
                });
                findViewById(R.id.sevenButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(7);
                    }
                });
                findViewById(R.id.eightButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(8);
                    }
                });
                findViewById(R.id.nineButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(9);
                    }
                });
                findViewById(R.id.zeroButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(0);
                    }
                });
                findViewById(R.id.backSpaceButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(-1);
                    }
                });
                findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        buttonPushed(-100);
                    }
                });
            }
        } catch (Exception e) {
            // fall back to plain snooze/dismiss buttons
            Button snoozeButton = findViewById(R.id.snooze);
            // Reached when any step above throws, for example a missing view. This fallback
            // snoozes through actuallySnooze and dismisses without any math check, stopping the
            // services and resetting the counters before finishing.
            snoozeButton.requestFocus();
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    actuallySnooze();
                }
            });
            findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        mHandy.removeMessages(1);
                        if (alarmKlaxon != null) {
                            try {
                                Log.e("Stopping klaxon");
                                alarmKlaxon.forceStop();
                            } catch (Exception e) {
                                Log.e("couldn't stop klaxon");
                            }
                            Log.e("trying to unbind service");
                            try {
                                unbindService(serviceConncetion);
                            } catch (Exception e) {
                                Log.e("could not unbind service");
                            }
                            if (alarmService != null) {
                                AlarmNotifications.clearNotifications(alarmService);
                            }
                        } else {
                            Log.e("can't unbind, null");
                            try {
                                Log.e("trying to stop service");
                                stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
                                stopService(new Intent(getApplicationContext(), AlarmService.class));
                            } catch (Exception e) {
                                Log.e("couldn't stop service",
                                        e);
                            }
                        }
                    } catch (Exception e) {
                    }
                    numSnoozesUsed = 0;
                    numberActualyCorrect = 0;
                    try {
                        finish();
                    } catch (Exception e) {
                    }
                }
            });
        }
        Log.e("updateLayout finished");
    }

    // Attempt to snooze this alert.
    private void snooze() {
        // Returns without doing anything once every allowed snooze is used.
        int snoozes = mAlarm.numSnoozes;

        Log.e("Alarm Clock Plus   snoozes used = " + numSnoozesUsed + "/" + snoozes);

        if (numSnoozesUsed >= snoozes) {
            return;
        }

        if (inputAnswerString == null) {
            inputAnswerString = "";
        }
        inputAnswer = 0;
        try {
            // Empty input or "?" counts as 0, and so does any unparsable text.
            if (inputAnswerString == null || inputAnswerString.equals("") || inputAnswerString.toLowerCase().equals("?")) {
                inputAnswer = 0;
            } else {
                inputAnswer = Integer.parseInt(inputAnswerString);
            }
        } catch (Exception e) {
            inputAnswer = 0;
        }

        if (mAlarm.allowSnooze) {
            // A wrong answer keeps the alert open while math snoozing still needs more correct
            // answers; a new problem and the "WRONG!" toast appear only when newProblems is set,
            // otherwise the typed digits stay. When math snoozing is off, checkAnswer's result
            // does not block, and the else branch below snoozes.
            if (!checkAnswer() && mAlarm.useMath && mAlarm.useMathSnooze && numberActualyCorrect < numberTillSnooze) {
                if (mAlarm.newProblems) {
                    inputAnswerString = "";
                    questionString = generateProblem();
                    updateMathDisplay();
                    Toast toast = Toast.makeText(this, "WRONG!", Toast.LENGTH_SHORT);
                    ToastMaster.setToast(toast);
                    toast.show();
                }
            } else {
                if (checkAnswer()) {
                    // For example, with numberTillSnooze 2 the first correct answer raises the
                    // count to 1 and brings a new problem, and the second raises it to 2 and moves
                    // on to snoozing.
                    numberActualyCorrect++;
                }
                if (numberActualyCorrect < numberTillSnooze && mAlarm.useMath && mAlarm.useMathSnooze) {
                    inputAnswerString = "";
                    questionString = generateProblem();
                    updateMathDisplay();
                    Toast toast = Toast.makeText(this, "CORRECT!", Toast.LENGTH_SHORT);
                    ToastMaster.setToast(toast);
                    toast.show();
                } else {
                    // "show_snooze_alert" (default true) decides between the countdown prompt and
                    // an immediate snooze with the alarm's length.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_snooze_alert", true)) {
                        promptSnooze();
                    } else {
                        promptedSnooze = -1;
                        actuallySnooze();
                    }
                }
            }
        }
    }

    /**
     * Seconds elapsed on the countdown, from 0 to 10, matching the dialog's maximum.
     */
    private int mProgress = 0;
    /**
     * -1 means no snooze dialog is open, 1 the countdown, and 2 the length picker; onPause snoozes
     * at once for 1 or 2.
     */
    private int snoozeStatus = -1;

    /**
     * Message 0 is one countdown tick: it sends itself again after 1000 ms until mProgress reaches
     * 10, so starting from 0 the default snooze fires about ten seconds after the dialog opens.
     * Messages 200 and 201 blink the flashlight slowly or quickly.
     */
    private final Handler mHandy = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    if (mProgress >= 10) {
                        mProgressDialog.dismiss();

                        promptedSnooze = -1;
                        actuallySnooze();
                    } else {
                        mProgress++;
                        mProgressDialog.incrementProgressBy(1);
                        mHandy.sendEmptyMessageDelayed(0, 1000);
                    }
                } else if (msg.what == 200) { // slow flashlight
                    flashFlash(200);
                } else if (msg.what == 201) { // fast flashlight
                    flashFlash(201);
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Stops the klaxon first so it is quiet while the user decides; any exception while building
     * the dialog snoozes straight away with the alarm's length.
     */
    private void promptSnooze() {
        try {
            snoozeStatus = 1;

            if (alarmKlaxon != null) {
                Log.e("Stopping klaxon");
                try {
                    alarmKlaxon.forceStop();
                } catch (Exception e) {
                    Log.e("couldn't stop klaxon");
                }
                Log.e("trying to unbind service");
                try {
                    unbindService(serviceConncetion);
                } catch (Exception e) {
                    Log.e("could not unbind service");
                }
            } else {
                Log.e("can't unbind, null");
                try {
                    Log.e("trying to stop service");
                    stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
                    stopService(new Intent(getApplicationContext(), AlarmService.class));
                } catch (Exception e) {
                    Log.e("couldn't stop service",
                            e);
                }
            }

            // Used only if the resource lookup fails; otherwise the resource's "*****" placeholder
            // is replaced with the snooze length.
            String message = "Would you like a snooze time different than " + mAlarm.snoozeLength + " minutes?\n";
            try {
                message = getString(R.string.Ask_Change_Snooze);
                message = message.replace("*****", String.valueOf(mAlarm.snoozeLength));
            } catch (Exception e) {
            }

            mProgressDialog = new MyProgressDialog(this);
            mProgressDialog.setTitle(R.string.Change_Snooze_Time);
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 10 matches the ten one-second ticks mHandy counts in mProgress.
            mProgressDialog.setMax(10);

            // "Yes" opens the length picker; "No" snoozes now with the alarm's own length.
            mProgressDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    continuePromptSnooze();
                }
            });
            mProgressDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    promptedSnooze = -1;
                    actuallySnooze();
                }
            });
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    promptedSnooze = -1;
                    actuallySnooze();
                }
            });

            mProgressDialog.show();
            // The count is reset after show() so the first tick below starts from zero.
            mProgress = 0;
            mProgressDialog.setProgress(0);

            // start the countdown; the default snooze runs when it ends
            mHandy.sendEmptyMessage(0);
        } catch (Exception e) {
            promptedSnooze = -1;
            actuallySnooze();
        }
    }

    /**
     * Marks the picker as open and replaces the countdown with one message 30 seconds out; since
     * mProgress is already 10, that message snoozes as soon as it is handled, giving the picker 30
     * seconds.
     */
    private void continuePromptSnooze() {
        try {
            snoozeStatus = 2;

            try {
                mHandy.removeMessages(0);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgress = 10;
                mHandy.sendEmptyMessageDelayed(0, 30000); //once this runs actuallySnooze will run
            } catch (Exception e) {
            }
            final String[] entries = getResources().getStringArray(R.array.snooze_duration_entries);
            final String[] values = getResources().getStringArray(R.array.snooze_duration_values);

            // preselect the alarm's current snooze length
            int pos = 0;
            // Finds the row whose value matches the current snooze length, then sets i past the
            // end to leave the loop; with no match the first row is preselected. For example,
            // values "5", "10", "15" and a length of 10 give pos 1.
            for (int i = 0; i < entries.length; i++) {
                if (values[i].equals("" + mAlarm.snoozeLength)) {
                    pos = i;
                    i = entries.length;
                }
            }

            diag = new AlertDialog.Builder(this)
                    .setTitle("Choose a snooze time")
                    .setSingleChoiceItems(entries, pos, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Only tapping a row sets promptedSnooze, so OK without a tap keeps
                            // the previous value rather than the preselected row.
                            promptedSnooze = Integer.parseInt(values[item]);
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            actuallySnooze();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            promptedSnooze = -1;
                            actuallySnooze();
                        }
                    })
                    .create();
            diag.setCanceledOnTouchOutside(false);
            diag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    promptedSnooze = -1;
                    actuallySnooze();
                }
            });

            diag.show();


        } catch (Exception e) {
            promptedSnooze = -1;
            actuallySnooze();
        }
    }

    /**
     * The single point where a snooze takes effect; clearing the status, the pending countdown and
     * both dialogs first keeps their listeners and the handler from calling it a second time.
     */
    private void actuallySnooze() {
        snoozeStatus = -1;
        // dialog cleanup, prevent circular launch
        try {
            // Stop the snooze countdown so it doesn't run again
            mHandy.removeMessages(0);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (diag != null) {
                diag.dismiss();
            }
        } catch (Exception e) {
        }

        if (alarmKlaxon != null) {
            Log.e("Stopping klaxon");
            try {
                alarmKlaxon.forceStop();
            } catch (Exception e) {
                Log.e("couldn't stop klaxon");
            }

            Log.e("trying to unbind service");
            try {
                unbindService(serviceConncetion);
            } catch (Exception e) {
                Log.e("could not unbind service");
            }
        } else {
            Log.e("can't unbind, null");
            try {
                Log.e("trying to stop service");
                stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
                stopService(new Intent(getApplicationContext(), AlarmService.class));
            } catch (Exception e) {
                Log.e("couldn't stop service",
                        e);
            }
        }

        // check number of used snoozes and increase
        int snoozes = mAlarm.numSnoozes;

        // The klaxon is already stopped at this point even when no snoozes remain and the method
        // returns.
        Log.e("Alarm Clock Plus   snoozes used = " + numSnoozesUsed + "/" + snoozes);

        if (numSnoozesUsed >= snoozes) {
            return;
        }

        numSnoozesUsed++;

        Log.e("Alarm Clock Plus   new snoozes used = " + numSnoozesUsed + "/" + snoozes);

        int snoozeMinutes = mAlarm.snoozeLength;
        // A stored length of 0 falls back to 10 minutes; a positive picker choice then replaces
        // either.
        if (snoozeMinutes == 0) {
            snoozeMinutes = 10;
        }

        if (promptedSnooze > 0) {
            snoozeMinutes = promptedSnooze;
        }
        // For example, 9 minutes adds 1000 × 60 × 9 = 540000 ms to the current time.
        final long snoozeTime = System.currentTimeMillis()
                + (1000 * 60 * snoozeMinutes);
        // Saves the computed snooze time under this alarm's id.
        Alarms.saveSnoozeAlert(AlarmAlert.this, mAlarm.id, snoozeTime);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);
        // Remove the current notification and update the notification ticker
        AlarmNotifications.clearNotifications(alarmService);
        AlarmNotifications.showSnoozeNotification(alarmService, mAlarm);

        // The resource string is formatted with the minutes actually used, including a picked
        // length.
        String displayTime = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
        Log.v(displayTime);
        Toast toast = Toast.makeText(this, displayTime,
                Toast.LENGTH_LONG);
        toast.show();
        finish();
    }

    /**
     * Dismiss the alarm.
     */
    private void dismiss(boolean killed) {
        // Every call in this class passes false; killed true would always take the wrong-answer
        // branch.
        snoozeStatus = -1;
        Log.e("Dismissing Alarm");
        if (inputAnswerString == null) {
            inputAnswerString = "";
        }
        inputAnswer = 0;
        try {
            // Empty input or "answer" leaves inputAnswer at 0; other text is parsed, and a parse
            // failure also gives 0.
            if (inputAnswerString != null && !inputAnswerString.equals("") && !inputAnswerString.toLowerCase().equals("answer")) {
                inputAnswer = Integer.parseInt(inputAnswerString);
            }
        } catch (Exception e) {
            inputAnswer = 0;
        }
        // Without math, each press counts as correct and the count check below is skipped, so the
        // alarm dismisses at once. For example, with math and numberTillDismiss 3, the third
        // correct answer, including any given toward a snooze, finishes the alert.
        if ((!killed && checkAnswer()) || (!killed && !mAlarm.useMath)) {
            numberActualyCorrect++;
            if (numberActualyCorrect < numberTillDismiss && mAlarm.useMath) {
                inputAnswerString = "";
                questionString = generateProblem();
                updateMathDisplay();
                Toast toast = Toast.makeText(this, "CORRECT!", Toast.LENGTH_SHORT);
                ToastMaster.setToast(toast);
                toast.show();
            } else {
                try {
                    // Called with -1 for both id and time once the alarm is really dismissed;
                    // failures are ignored.
                    Alarms.saveSnoozeAlert(AlarmAlert.this, -1, -1);
                } catch (Exception e) {
                }
                try {
                    // Resets the static counters so the next alert starts with no snoozes used and
                    // no correct answers.
                    numSnoozesUsed = 0;
                    numberActualyCorrect = 0;
                    mHandy.removeMessages(1);
                } catch (Exception e) {
                }

                if (alarmKlaxon != null) {
                    Log.e("Stopping klaxon");
                    try {
                        alarmKlaxon.forceStop();
                    } catch (Exception e) {
                        Log.e("couldn't stop klaxon");
                    }

                    Log.e("trying to unbind service");
                    try {
                        unbindService(serviceConncetion);
                    } catch (Exception e) {
                        Log.e("could not unbind service");
                    }
                } else {
                    Log.e("can't unbind, null");
                    try {
                        Log.e("trying to stop service");
                        stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
                        stopService(new Intent(getApplicationContext(), AlarmService.class));
                    } catch (Exception e) {
                        Log.e("couldn't stop service",
                                e);
                    }
                }

                AlarmNotifications.clearNotifications(alarmService);

                // Alarms labelled "*NAP*" are deleted once dismissed instead of being kept.
                if (mAlarm.label.equals("*NAP*")) {
                    Alarms.deleteAlarm(getApplicationContext(), mAlarm.id);
                }

                finish();
            }
        } else {
            // Without newProblems a wrong answer gives no toast and keeps the same problem and the
            // typed digits.
            if (mAlarm.newProblems) {
                inputAnswerString = "";
                questionString = generateProblem();
                updateMathDisplay();
                Toast toast = Toast.makeText(this, "WRONG!", Toast.LENGTH_SHORT);
                ToastMaster.setToast(toast);
                toast.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.e("onNewIntent called");
        super.onNewIntent(newIntent);
        mAlarm = newIntent.getParcelableExtra("intent.extra.alarm");
        updateLayout();
        Log.e("onNewIntent finished");
    }


    @Override
    protected void onStop() {
        Log.e("onStop called");
        super.onStop();
        try {
            numberActualyCorrect = 0;
            mHandy.removeMessages(1);
            mProgressDialog = null;
            diag = null;
        } catch (Exception e) {
        }
        //release a wake lock if held
        closeWakeLock();
        Log.e("onStop finished");
    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy called");

        try {
            closeWakeLock();
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mReceiverDismiss);
        } catch (Exception e) {
        }
        try {
            unbindService(serviceConncetion);
        } catch (Exception e) {
        }

        Log.e("onDestroy finished");
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean up = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            up = true;
        }
        switch (event.getKeyCode()) {
            // Volume, focus and camera keys use the volume button setting
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                if (up) {
                    // For example, with behavior 1 on an alarm that disallows snoozing, releasing
                    // a volume key tries to dismiss.
                    switch (mVolumeBehavior) {
                        case 1:
                            if (mAlarm.allowSnooze) {
                                snooze();
                            } else {
                                dismiss(false);
                            }
                            break;
                        case 2:
                            dismiss(false);
                            break;

                        default:
                            break;
                    }
                }
                return true;
            // With math, back acts as backspace and then passes the event to default handling;
            // without math it follows the enter setting and is consumed. A back key-down falls
            // through to the enter case, which consumes it without acting.
            case KeyEvent.KEYCODE_BACK:
                if (up) {
                    boolean fallThrough = false;
                    try {
                        if (mAlarm.useMath) {
                            buttonPushed(-1);
                        } else {
                            switch (mEnterBehavior) {
                                case 1:
                                    if (mAlarm.allowSnooze) {
                                        snooze();
                                    } else {
                                        dismiss(false);
                                    }
                                    break;
                                case 2:
                                    dismiss(false);
                                    break;

                                default:
                                    break;
                            }
                            fallThrough = true;
                        }
                    } catch (Exception e) {
                    }

                    if (!fallThrough) {
                        return super.dispatchKeyEvent(event);
                    }
                    // the enter key's action has run, so it is not run again below
                    return true;
                }
            case KeyEvent.KEYCODE_ENTER:
                if (up) {
                    switch (mEnterBehavior) {
                        case 1:
                            if (mAlarm.allowSnooze) {
                                snooze();
                            } else {
                                dismiss(false);
                            }
                            break;
                        case 2:
                            dismiss(false);
                            break;

                        default:
                            break;
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Sets the static operands and answerInt and returns the text shown. Ranges: very easy sums
     * two values from 1 to 8; easy adds 23..77 and 13..32; medium is 63..82 minus 13..51 plus
     * 3..17, giving 15..86; hard is 1000..1299 minus 100..299 plus 87..686. A null or unknown
     * difficulty, or any exception, gives a very easy problem.
     */
    public String generateProblem() {
        Random r = new Random();
        try {
            if (mAlarm.mathDifficulty.equals("veryeasy")) {
                operand1 = r.nextInt(8) + 1;
                operand2 = r.nextInt(8) + 1;
                answerInt = operand1 + operand2;
                return operand1 + " + " + operand2;
            } else if (mAlarm.mathDifficulty.equals("easy")) {
                operand1 = r.nextInt(55) + 23;
                operand2 = r.nextInt(20) + 13;
                if (r.nextInt(1) == 0) {
                    answerInt = operand1 + operand2;
                    return operand1 + " + " + operand2;
                } else {
                    answerInt = operand1 - operand2;
                    return operand1 + " - " + operand2;
                }
            } else if (mAlarm.mathDifficulty.equals("medium")) {
                operand1 = r.nextInt(20) + 63;
                operand2 = r.nextInt(39) + 13;
                operand3 = r.nextInt(15) + 3;
                answerInt = operand1 - operand2 + operand3;
                return operand1 + " - " + operand2 + " + " + operand3;
            } else if (mAlarm.mathDifficulty.equals("hard")) {
                operand1 = r.nextInt(300) + 1000;
                operand2 = r.nextInt(200) + 100;
                operand3 = r.nextInt(600) + 87;
                answerInt = operand1 - operand2 + operand3;
                return operand1 + " - " + operand2 + " + " + operand3;
            } else if (mAlarm.mathDifficulty.equals("veryhard")) {
                // For example, (1200 - 150) x 2 sets answerInt to 2100.
                operand1 = r.nextInt(300) + 1000;
                operand2 = r.nextInt(200) + 100;
                operand3 = r.nextInt(1) + 2;
                answerInt = operand3 * (operand1 - operand2);
                return "(" + operand1 + " - " + operand2 + ")" + " x " + operand3;
            } else { // unknown difficulty falls back to very easy
                operand1 = r.nextInt(8) + 1;
                operand2 = r.nextInt(8) + 1;
                answerInt = operand1 + operand2;
                return operand1 + " + " + operand2;
            }
        } catch (Exception e) {
            operand1 = r.nextInt(8) + 1;
            operand2 = r.nextInt(8) + 1;
            answerInt = operand1 + operand2;
            return operand1 + " + " + operand2;
        }
    }

    /**
     * Compares the last parsed inputAnswer first and then reparses inputAnswerString, so either
     * form matching answerInt counts; a parse failure, such as on empty input, returns false.
     */
    public boolean checkAnswer() {
        Log.e("Alarm Clock PlusV2  inputAnswer= " + inputAnswer + "  expectedAnswer= " + answerInt);
        Log.e("Alarm Clock PlusV2  numberCorrect= " + numberActualyCorrect + "  numberDismiss= " + numberTillDismiss + "  numberSnooze= " + numberTillSnooze);
        try {
            if (inputAnswer == answerInt) {
                return true;
            } else {
                if (inputAnswerString == null) {
                    inputAnswerString = "";
                }
                if (answerInt == Integer.parseInt(inputAnswerString)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Backspace on one character or less leaves an empty string, -100 clears everything, and any
     * other value is appended as digits.
     */
    public void buttonPushed(int number) {
        sendMute();
        if (inputAnswerString == null) {
            inputAnswerString = "";
        }
        if (number == -1) {
            if (inputAnswerString.length() <= 1) {
                inputAnswerString = "";
            } else {
                inputAnswerString = inputAnswerString.substring(0, inputAnswerString.length() - 1);
            }
        } else if (number == -100) {
            // clear the whole line
            inputAnswerString = "";
        } else {
            inputAnswerString = inputAnswerString + number;
        }
        updateMathDisplay();
    }

    public void updateMathDisplay() {
        // An empty answer shows "?" after the problem; this throws if the layout lacks the problem
        // view.
        if (inputAnswerString.equals("")) {
            ((TextView) findViewById(R.id.alertMathProblem)).setText(questionString + " = ?");
        } else {
            ((TextView) findViewById(R.id.alertMathProblem)).setText(questionString + " = " + inputAnswerString);
        }
    }

    /* functions for flashlight
     *
     */
    private void startFlash(String flashlightType) {
        // Resets the blink state before the first toggle message is sent, since flashFlash
        // compares it with false.
        flashlightOn = false;
        try {
            // Tapping either flash view stops the flash and restores normal brightness.
            findViewById(R.id.flashLightView).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopFlash();
                }
            });
            findViewById(R.id.flashLightView2).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopFlash();
                }
            });
            findViewById(R.id.flashLightView).setVisibility(View.VISIBLE);
            findViewById(R.id.flashLightView2).setVisibility(View.VISIBLE);

            //set brightness
            android.view.WindowManager.LayoutParams attrs2 = getWindow().getAttributes();
            attrs2.screenBrightness = 1F; //-1 is normal, 1 is bright
            getWindow().setAttributes(attrs2);

            // Only these two values start blinking; any other value leaves the views shown at full
            // brightness.
            if (flashlightType.equals("flashslow")) {
                mHandy.sendEmptyMessage(200);
            } else if (flashlightType.equals("flashfast")) {
                mHandy.sendEmptyMessage(201);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Flips both flash views between white and black, then sends the same message again: every
     * 1000 ms for 200 and every 200 ms for 201. Removing the pending message first keeps only one
     * toggle queued.
     */
    private void flashFlash(int speed) {
        try {


            if (speed == 200) {
                mHandy.removeMessages(200);
                if (flashlightOn == false) {
                    flashlightOn = true;
                    findViewById(R.id.flashLightView).setBackgroundResource(android.R.color.white);
                    findViewById(R.id.flashLightView2).setBackgroundResource(android.R.color.white);
                } else {
                    flashlightOn = false;
                    findViewById(R.id.flashLightView).setBackgroundResource(android.R.color.black);
                    findViewById(R.id.flashLightView2).setBackgroundResource(android.R.color.black);
                }
                mHandy.sendEmptyMessageDelayed(200, 1000);
            } else if (speed == 201) {
                mHandy.removeMessages(201);
                if (flashlightOn == false) {
                    flashlightOn = true;
                    findViewById(R.id.flashLightView).setBackgroundResource(android.R.color.white);
                    findViewById(R.id.flashLightView2).setBackgroundResource(android.R.color.white);
                } else {
                    flashlightOn = false;
                    findViewById(R.id.flashLightView).setBackgroundResource(android.R.color.black);
                    findViewById(R.id.flashLightView2).setBackgroundResource(android.R.color.black);
                }
                mHandy.sendEmptyMessageDelayed(201, 200);
            }
        } catch (Exception e) {
            // Any failure, such as missing flash views, stops the flash altogether.
            android.util.Log.e("", "Can't flashlight " + e);
            stopFlash();
        }
    }

    private void stopFlash() {
        try {
            flashlightOn = false;
            //Stop the handler so it doesn't run again
            mHandy.removeMessages(200);
            mHandy.removeMessages(201);
            findViewById(R.id.flashLightView).setVisibility(View.GONE);
            findViewById(R.id.flashLightView2).setVisibility(View.GONE);
            android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.screenBrightness = -1F; //-1 is normal, 1 is bright
            getWindow().setAttributes(attrs);
        } catch (Exception e) {
            android.util.Log.e("", "Can't stop flashlight " + e);
        }
    }

    /**
     * Called from onStop and onDestroy with the same SDK guard that onPause uses.
     */
    private void closeWakeLock() {
        try {

            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {

                if (sScreenWakeLock != null) {
                    sScreenWakeLock.release();
                }

                sScreenWakeLock = null;
            }
        } catch (Exception ex) {
            Log.e("Couldn't close wakelock: " + ex.toString());
        }
    }

    /**
     * Static, so it outlives any single alert; it is only released and cleared here and in
     * onPause.
     */
    private static PowerManager.WakeLock sScreenWakeLock;
    /**
     * Public and static, so the count persists across alert instances and the receivers can read
     * it; only a completed dismiss, or the dismiss broadcast, resets it to 0.
     */
    public static int numSnoozesUsed = 0;
}
