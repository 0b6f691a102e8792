package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: lists the alarms, each with an on/off check box, and adds new ones.
 */
public class AlarmClock extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.alarm_clock);

        Cursor cursor = managedQuery(Alarm.Columns.CONTENT_URI, null, null, null, Alarm.Columns.DEFAULT_SORT_ORDER);
        ListView list = (ListView) findViewById(R.id.alarms_list);
        list.setAdapter(new AlarmTimeAdapter(this, cursor));

        findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Alarms.addAlarm(AlarmClock.this, getContentResolver());
            }
        });
    }

    private class AlarmTimeAdapter extends CursorAdapter {

        AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.alarm_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Alarm alarm = new Alarm(cursor);
            ((TextView) view.findViewById(R.id.alarm_time)).setText(
                    Alarms.formatTime(context, alarm.hour, alarm.minutes, alarm.daysOfWeek));
            ((TextView) view.findViewById(R.id.alarm_label)).setText(alarm.label);
            CheckBox enabled = (CheckBox) view.findViewById(R.id.alarm_enabled);
            enabled.setChecked(alarm.enabled);
            enabled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Alarms.enableAlarm(AlarmClock.this, alarm.id, ((CheckBox) v).isChecked(), true);
                }
            });
        }
    }
}
