/*
 * Handles app-widget update broadcasts for a lock-screen digital clock and ignores every other
 * action. It builds the widget layout and makes both the date and time views open the main
 * AlarmClock screen when tapped. It then pushes that one view to all the widget ids carried in the
 * broadcast.
 */
package com.vp.alarmClockPlusV2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LockScreenDigitalWidgetProvider extends BroadcastReceiver {
    static final String TAG = "LockScreenDigitalWidgetProvider";

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
    		RemoteViews clock = new RemoteViews(context.getPackageName(), R.layout.lockscreen_digital_widget_layout);
    		clock.setOnClickPendingIntent(R.id.digitalClockLockScreenDate, PendingIntent.getActivity(context, 0, (new Intent(context, AlarmClock.class)), PendingIntent.FLAG_CANCEL_CURRENT));
    		clock.setOnClickPendingIntent(R.id.digitalClockLockScreenTime, PendingIntent.getActivity(context, 0, (new Intent(context, AlarmClock.class)), PendingIntent.FLAG_CANCEL_CURRENT));
    		// The ids come from the broadcast itself, and the same RemoteViews is applied to each
    		// of them.
    		int[] appWidgetId = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		appWidgetManager.updateAppWidget(appWidgetId, clock);

    	}
    }
}
