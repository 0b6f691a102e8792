/*
 * Shows every alarm row, sorted by time of day, through a CursorAdapter, and opens SetAlarm with
 * the row id under "alarm_id" when a row is clicked or after the add button inserts a new row.
 * Each row's check box calls Alarms.enableAlarm, which writes the row and reschedules; the
 * provider's change notification then requeries the list. addNapAlarm is a static helper that
 * inserts an enabled one-off alarm a given number of minutes ahead and schedules it.
 */
package com.vp.alarmClockPlusV2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

/**
 * The launcher: lists the alarms, each with an on/off check box, and adds new ones.
 */
public class AlarmClock extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.alarm_clock);
        startService(new Intent(this, checkTaskKillers.class));

        // A null projection returns every column, which Alarm(Cursor) in bindView needs.
        Cursor cursor = managedQuery(Alarm.Columns.CONTENT_URI, null, null, null, Alarm.Columns.DEFAULT_SORT_ORDER);
        ListView list = findViewById(R.id.alarms_list);
        list.setAdapter(new AlarmTimeAdapter(this, cursor));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // CursorAdapter reports the row's _id column as id.
                editAlarm((int) id);
            }
        });

        findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Alarms.addAlarm(AlarmClock.this, getContentResolver());
                // The returned URI is the table URI plus the new row id, so path segment 1 is that
                // id; for .../alarm/12 the segments are alarm and 12.
                editAlarm(Integer.parseInt(uri.getPathSegments().get(1)));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has one item, so any selection opens the settings screen.
        startActivity(new Intent(this, MainSettingsActivity.class));
        return true;
    }

    private void editAlarm(int id) {
        startActivity(new Intent(this, SetAlarm.class).putExtra("alarm_id", id));
    }

    /**
     * Sets a one-off alarm labelled *NAP* that goes off in that many minutes, with the options of
     * the nap defaults screen.
     */
    static void addNapAlarm(Context context, int minutes) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries over midnight: at 23:50 with 30 minutes, the nap is at 00:20 the
        // next day.
        c.add(Calendar.MINUTE, minutes);
        ContentValues values = Alarms.defaultOptions(context, "NAP_");
        values.put(Alarm.Columns.HOUR, c.get(Calendar.HOUR_OF_DAY));
        values.put(Alarm.Columns.MINUTES, c.get(Calendar.MINUTE));
        values.put(Alarm.Columns.DAYS_OF_WEEK, 0);
        values.put(Alarm.Columns.MESSAGE, "*NAP*");
        values.put(Alarm.Columns.ENABLED, 1);
        // The stored time keeps the current seconds, so the nap rings exactly that many minutes
        // from now; setNextAlert uses this stored time as long as it lies ahead.
        values.put(Alarm.Columns.ALARM_TIME, c.getTimeInMillis());
        context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values);
        Alarms.setNextAlert(context);
        SetAlarm.popAlarmSetToast(context, c.getTimeInMillis());
    }

    private class AlarmTimeAdapter extends CursorAdapter {

        AlarmTimeAdapter(Context context, Cursor cursor) {
            // autoRequery true makes the adapter requery on content changes.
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
            CheckBox enabled = view.findViewById(R.id.alarm_enabled);
            enabled.setChecked(alarm.enabled);
            // A new listener is set on every bind, so a recycled row acts on the alarm it now
            // shows.
            enabled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Alarms.enableAlarm(AlarmClock.this, alarm.id, ((CheckBox) v).isChecked(), true);
                }
            });
        }
    }
}
