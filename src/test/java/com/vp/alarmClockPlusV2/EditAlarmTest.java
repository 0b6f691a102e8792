/*
 * Drives the SetAlarm editor as opened from the alarm list. Editing the time, repeat days, label,
 * sound, math, snooze, volume and skip, then saving, must update the stored row, the schedule and
 * the list. Revert discards edits, save as copy adds a row, and delete asks first. A song picked
 * in the music browser becomes the alarm sound, and formatToast words the time left.
 * SetAlarm.mysettings is read as the settings fragment of the editor created last.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditAlarmTest {

    /** Adds an alarm from the list and returns the editor it opens. */
    static SetAlarm addAndOpen(ActivityController<AlarmClock> main) {
        // The add button starts SetAlarm with an intent carrying alarm_id; Robolectric does not
        // launch it, so the test builds the activity from that intent.
        main.get().findViewById(R.id.add_alarm).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SetAlarm.class, edit).setup().get();
    }

    @Test
    public void editSaveAndTheListAndScheduleFollow() {
        ActivityController<AlarmClock> main = Robolectric.buildActivity(AlarmClock.class).setup();
        // The flash default is stored before the editor opens, so the new alarm shows the "Slow
        // flash" summary.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString("DEF_flashLight", "flashslow").commit();
        SetAlarm editor = addAndOpen(main);
        SetAlarm.MySettingsFragment settings = SetAlarm.mysettings;
        assertEquals("Slow flash", settings.findPreference("flashLight").getSummary().toString());

        AlertDialog time = Screens.open(settings, "time");
        TimePicker picker = Screens.find(time.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        // Confirming a time also ticks the enabled box.
        Screens.ok(time);
        assertTrue(((CheckBoxPreference) settings.findPreference("enabled")).isChecked());

        // Items 0 and 2 of the repeat list set bits 0 and 2, coded 1 + 4 = 0x05.
        Screens.choose(settings, "setRepeat", 0, 2);
        AlertDialog label = Screens.open(settings, "label");
        Screens.find(label.getWindow().getDecorView(), EditText.class).setText("Work");
        Screens.ok(label);
        Screens.choose(settings, "useMusic", 3);
        settings.findPreference("useMath").performClick();
        // Entry 3 of the difficulty list is "hard".
        Screens.choose(settings, "mathDifficulty", 3);
        // Entry 14 of the snooze list is 15 minutes.
        Screens.choose(settings, "snoozeLength", 14);
        ((AlarmVolumePreference) settings.findPreference("volume")).setVolume(4);
        // Ticking skip asks for confirmation; idling shows the dialog, and its OK button accepts.
        settings.findPreference("skipAlarm").performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Save writes the row and closes the editor.
        editor.findViewById(R.id.alarm_save).performClick();
        assertTrue(editor.isFinishing());

        int id = editor.getIntent().getIntExtra("alarm_id", -1);
        Alarm saved = Alarms.getAlarm(editor.getContentResolver(), id);
        assertEquals(7, saved.hour);
        assertEquals(30, saved.minutes);
        assertEquals(0x05, saved.daysOfWeek.getCoded());
        assertEquals("Work", saved.label);
        assertEquals(3, saved.useMusic);
        assertTrue(saved.useMath);
        assertEquals("hard", saved.mathDifficulty);
        assertEquals(15, saved.snoozeLength);
        assertEquals(4, saved.volume);
        assertTrue(saved.skipAlarm);
        assertTrue(saved.enabled);
        assertEquals("flashslow", saved.flashLight);
        // The stored time and the schedule both follow nextAlarmTime for 7:30 on the chosen days,
        // with skip on.
        long expected = Alarms.nextAlarmTime(7, 30, new Alarm.DaysOfWeek(0x05), true);
        assertEquals(expected, saved.time);
        assertEquals(expected, AlarmsTest.scheduled(editor).triggerAtTime);

        // Idling lets the list pick up the saved row; populateItems then creates the row views to
        // read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.get().findViewById(R.id.alarms_list);
        shadowOf(list).populateItems();
        assertEquals("Work", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.alarm_label)).getText().toString());

        // After the flash default changes, a newly added alarm opens with the new value, so each
        // new editor takes the default as it is at that moment.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putString("DEF_flashLight", "disabled").commit();
        addAndOpen(main);
        assertEquals("disabled", ((ListPreference) SetAlarm.mysettings.findPreference("flashLight")).getValue());
    }

    @Test
    public void saveAsCopyAddsARowAndRevertChangesNothing() {
        ActivityController<AlarmClock> main = Robolectric.buildActivity(AlarmClock.class).setup();
        SetAlarm editor = addAndOpen(main);
        int id = editor.getIntent().getIntExtra("alarm_id", -1);
        // A silent alarm: its copy stays silent.
        android.content.ContentValues silent = new android.content.ContentValues();
        // The silent alert is written straight to the row, outside the editor.
        silent.put(Alarm.Columns.ALERT, "silent");
        editor.getContentResolver().update(android.content.ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), silent, null, null);
        Alarm before = Alarms.getAlarm(editor.getContentResolver(), id);
        // Choosing index 0 changes the snooze count only on screen; Revert closes without saving,
        // so the row keeps its old count.
        Screens.choose(SetAlarm.mysettings, "numSnoozes", 0);
        editor.findViewById(R.id.alarm_revert).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(before.numSnoozes, Alarms.getAlarm(editor.getContentResolver(), id).numSnoozes);

        // A second editor is opened for the same alarm id to make the copy.
        ActivityController<SetAlarm> copyScreen = Robolectric.buildActivity(SetAlarm.class, editor.getIntent()).setup();
        // Recreated, as on rotation, the editor still shows and saves its alarm.
        copyScreen.recreate();
        SetAlarm copying = copyScreen.get();
        // After recreate, SetAlarm.mysettings is the recreated screen's fragment, so the choice is
        // made there.
        Screens.choose(SetAlarm.mysettings, "numSnoozes", 0);
        // Save as copy writes a new row with the edited values and leaves the original row as it
        // was.
        copying.findViewById(R.id.alarm_save_copy).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.get().findViewById(R.id.alarms_list);
        assertEquals(2, list.getCount());
        // The copy is whichever of the two list rows does not carry the original id.
        int copyId = (int) (list.getItemIdAtPosition(0) == id ? list.getItemIdAtPosition(1) : list.getItemIdAtPosition(0));
        // Index 0 stores a snooze count of 1.
        assertEquals(1, Alarms.getAlarm(editor.getContentResolver(), copyId).numSnoozes);
        // The copy keeps the silent alert of the row it came from.
        assertTrue(Alarms.getAlarm(editor.getContentResolver(), copyId).silent);
        assertEquals(before.numSnoozes, Alarms.getAlarm(editor.getContentResolver(), id).numSnoozes);
    }

    @Test
    public void deleteAsksThenRemoves() {
        ActivityController<AlarmClock> main = Robolectric.buildActivity(AlarmClock.class).setup();
        SetAlarm editor = addAndOpen(main);
        int id = editor.getIntent().getIntExtra("alarm_id", -1);
        // Delete only shows a confirmation; the editor stays open and the row stays until OK is
        // pressed.
        editor.findViewById(R.id.alarm_delete).performClick();
        assertFalse(editor.isFinishing());
        assertTrue(Alarms.getAlarm(editor.getContentResolver(), id) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertNull(Alarms.getAlarm(editor.getContentResolver(), id));
    }

    @Test
    public void pickedMusicBecomesTheAlarmSound() {
        // Installs a fake media store so the music browser has songs to list.
        FakeMediaStore.install();
        ActivityController<AlarmClock> main = Robolectric.buildActivity(AlarmClock.class).setup();
        SetAlarm editor = addAndOpen(main);
        // Index 1 of the sound list chooses music, stored as useMusic 1.
        Screens.choose(SetAlarm.mysettings, "useMusic", 1);
        SetAlarm.mysettings.findPreference("music_alarm").performClick();
        // The music preference opens MusicBrowserActivity for a result.
        Intent browse = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MusicBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // MusicTest.pick chooses the song "Lunch" on the song tab; its result code and intent are
        // handed back to the editor as the system would.
        MusicBrowserActivity browser = MusicTest.pick(RuntimeEnvironment.getApplication(), R.id.songtab, "Lunch");
        shadowOf(editor).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("Lunch", SetAlarm.mysettings.findPreference("music_alarm").getSummary());
        editor.findViewById(R.id.alarm_save).performClick();
        Alarm saved = Alarms.getAlarm(editor.getContentResolver(), editor.getIntent().getIntExtra("alarm_id", -1));
        assertEquals(1, saved.useMusic);
        // The stored alert is the picked song's URI, MusicTest.track(103).
        assertEquals(MusicTest.track(103), saved.alert);
    }

    @Test
    public void toastWordsDaysHoursAndMinutes() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        long minute = 60 * 1000L;
        // The extra 30 seconds put the target between whole minutes, so the time that passes
        // before formatToast runs cannot drop a minute from the count.
        assertEquals("Alarm set for 2 days, 1 hour and 5 minutes from now.",
                SetAlarm.formatToast(context, now + (2 * 24 * 60 + 60 + 5) * minute + 30000));
        // A single unit takes the singular word, and a zero hour part is left out.
        assertEquals("Alarm set for 1 day and 1 minute from now.",
                SetAlarm.formatToast(context, now + (24 * 60 + 1) * minute + 30000));
        // With only hours left, no day or minute part appears.
        assertEquals("Alarm set for 3 hours from now.", SetAlarm.formatToast(context, now + 180 * minute + 30000));
        // Anything under a minute is worded as "less than 1 minute".
        assertEquals("Alarm set for less than 1 minute from now.", SetAlarm.formatToast(context, now + 30000));
    }
}
