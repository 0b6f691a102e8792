/*
 * Two callbacks, each passing a view and an int color.
 */
package com.vp.alarmClockPlusV2;

import android.view.View;

public interface OnColorChangedListener {
    void onColorChanged(View v , int color);
    void onColorPicked(View v , int color);
}
