/*
 * Turns accelerometer events into shake callbacks. onSensorChanged counts events whose summed
 * change from the previous reading reaches MIN_FORCE. The count starts over after a long pause or
 * an overlong shake, and the listener is called once the count reaches mMinDirectionChange.
 */
package com.vp.alarmClockPlusV2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Reports a shake: a number of strong movements of the accelerometer, each soon after the last,
 * all within a short time.
 */
public class ShakeEventListener implements SensorEventListener {

    // Change in acceleration, in m/s², that counts as a strong movement.
    private static final float MIN_FORCE = 10;

    /**
     * Both limits are in milliseconds, matching now below, which converts the nanosecond
     * timestamp.
     */
    private static final long MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 300;

    private static final long MAX_TOTAL_DURATION_OF_SHAKE = 2000;

    public interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener mShakeListener;
    private int mMinDirectionChange = 3;
    private int mDirectionChangeCount = 0;
    private long mFirstDirectionChangeTime = 0;
    private long mLastDirectionChangeTime = 0;
    private float mLastX, mLastY, mLastZ;

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    public void setMinDirectionChange(int minDirectionChange) {
        mMinDirectionChange = minDirectionChange;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Compares the sum of all three axes with the previous sum; the first event compares
        // against zeros.
        float movement = Math.abs(x + y + z - mLastX - mLastY - mLastZ);
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        if (movement < MIN_FORCE) {
            return;
        }
        long now = event.timestamp / 1000000;
        // Example with the default of 3: strong movements at 0, 200 and 400 ms count 1, 2 and 3
        // and fire onShake. A gap of 350 ms instead starts the count over at 1.
        if (mDirectionChangeCount == 0 || now - mLastDirectionChangeTime > MAX_PAUSE_BETWEEN_DIRECTION_CHANGE
                || now - mFirstDirectionChangeTime > MAX_TOTAL_DURATION_OF_SHAKE) {
            mFirstDirectionChangeTime = now;
            mDirectionChangeCount = 0;
        }
        mLastDirectionChangeTime = now;
        mDirectionChangeCount++;
        if (mDirectionChangeCount >= mMinDirectionChange) {
            // Resetting means a continued shake must build a full new count before it fires again.
            mDirectionChangeCount = 0;
            if (mShakeListener != null) {
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
