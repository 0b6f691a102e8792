/*
 * Drives the alarm list screen under Robolectric. The list starts empty, the add button adds one
 * alarm, and the test saves that alarm as a disabled 7:30 alarm labelled "Gym". It then checks the
 * row's time, label and checkbox, ticks the checkbox, and expects the stored alarm to be enabled
 * and the system alarm set where calculateAlarm puts it.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    @Test
    public void listsAlarmsAndTogglesOne() {
        ActivityController<AlarmClock> controller = Robolectric.buildActivity(AlarmClock.class).setup();
        AlarmClock activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.alarms_list);
        assertEquals(0, list.getCount());

        activity.findViewById(R.id.add_alarm).performClick();
        // Runs queued main-thread work so the list picks up the new row before it is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());
        // The list item's row id is the alarm id that save and getAlarm take.
        int id = (int) list.getItemIdAtPosition(0);
        AlarmsTest.save(activity, id, false, 7, 30, 0, false, "Gym");
        ShadowLooper.idleMainLooper();

        // Robolectric does not lay out list rows on its own; populateItems creates the child views
        // so getChildAt(0) has a row to read.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        // startsWith leaves room for an AM/PM suffix when the clock is in 12-hour format.
        assertTrue(((TextView) row.findViewById(R.id.alarm_time)).getText().toString().startsWith("7:30"));
        assertEquals("Gym", ((TextView) row.findViewById(R.id.alarm_label)).getText().toString());
        CheckBox enabled = (CheckBox) row.findViewById(R.id.alarm_enabled);
        assertFalse(enabled.isChecked());

        // The checkbox click alone must both enable the stored alarm and schedule it;
        // DaysOfWeek(0) means a one-shot alarm at the next 7:30.
        enabled.performClick();
        assertTrue(Alarms.getAlarm(activity.getContentResolver(), id).enabled);
        assertNotNull(AlarmsTest.scheduled(activity));
        assertEquals(Alarms.calculateAlarm(7, 30, new Alarm.DaysOfWeek(0)).getTimeInMillis(),
                AlarmsTest.scheduled(activity).triggerAtTime);
    }
}
