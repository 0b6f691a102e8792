/*
 * Holds one alarm's settings, filled either from the current row of a provider cursor or from a
 * Parcel, and written back to a Parcel in the same field order the Parcel constructor reads. The
 * alert column means different things in different sound modes, so both readers set useMusic
 * before handing the alert string to setAlert, and getAlertString turns the fields back into that
 * string. The nested DaysOfWeek keeps the repeat days as a seven-bit mask with Monday in bit 0,
 * formats it for display and counts the days to the next allowed weekday for the scheduler.
 */
package com.vp.alarmClockPlusV2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One row of the alarm table. It travels between components as the Parcelable extra
 * "intent.extra.alarm".
 */
public final class Alarm implements Parcelable {

    /**
     * Required by Parcelable: getParcelableExtra rebuilds alarms through this creator, which
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Column names of the provider's alarms table; _ID comes from BaseColumns, and CONTENT_URI is
     * matched by the provider's alarm and alarm/# patterns.
     */
    public static class Columns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.vp.alarmClockPlusV2/alarm");

        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String DAYS_OF_WEEK = "daysofweek";
        public static final String ALARM_TIME = "alarmtime";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String MESSAGE = "message";
        public static final String ALERT = "alert";
        public static final String USE_MUSIC = "usemusic";
        public static final String OVERRIDE_RING = "overridering";
        public static final String VOLUME = "volume";
        public static final String FADE_TIME = "fadetime";
        public static final String ALLOW_SNOOZE = "allowsnooze";
        public static final String SNOOZE_LENGTH = "snoozelength";
        public static final String NUM_SNOOZES = "numsnoozes";
        public static final String AUTO_DISMISS = "autodismiss";
        public static final String AUTO_SNOOZE = "autosnooze";
        public static final String USE_MATH = "usemath";
        public static final String USE_MATH_SNOOZE = "usemathsnooze";
        public static final String MATH_DIFFICULTY = "mathdifficulty";
        public static final String NUMBER_CORRECT = "numbercorrect";
        public static final String NUMBER_CORRECT_SNOOZE = "numbercorrectsnooze";
        public static final String NEW_PROBLEMS = "newproblems";
        public static final String FLASHLIGHT = "flashlight";
        public static final String IND_VOLUME = "indvolume";
        public static final String SKIP_ALARM = "skipalarm";

        /**
         * Reads "hour, minutes ASC"; SQL sorts hour ascending by default too, so rows come in
         * time-of-day order.
         */
        public static final String DEFAULT_SORT_ORDER = HOUR + ", " + MINUTES + " ASC";
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    /**
     * Epoch milliseconds of the next time this alarm rings, from the alarmtime column.
     */
    public long time;
    public boolean vibrate;
    public String label;
    public Uri alert;
    /**
     * True only when the alert column held "silent"; alert then stays null.
     */
    public boolean silent;
    /**
     * Sound mode; 4 and 5 are the app modes that setAlert and getAlertString handle separately.
     */
    public int useMusic;
    // For useMusic 4 and 5 the alert column holds the package of the app to start.
    public String useApp;
    public boolean overrideRing;
    public int volume;
    public int fadeTime;
    public boolean allowSnooze;
    public int snoozeLength;
    public int numSnoozes;
    public boolean autoDismiss;
    public boolean autoSnooze;
    public boolean useMath;
    public boolean useMathSnooze;
    public String mathDifficulty;
    public String numberCorrect;
    public String numberCorrectSnooze;
    public boolean newProblems;
    public String flashLight;
    public boolean indVolume;
    public boolean skipAlarm;

    /**
     * Reads the cursor's current row, so the caller must have positioned it. getColumnIndexOrThrow
     * throws IllegalArgumentException if any of these columns is missing; the queries here pass a
     * null projection, which returns all columns. Flags count as true only when stored as exactly
     * 1.
     */
    public Alarm(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow(Columns._ID));
        enabled = c.getInt(c.getColumnIndexOrThrow(Columns.ENABLED)) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow(Columns.HOUR));
        minutes = c.getInt(c.getColumnIndexOrThrow(Columns.MINUTES));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(Columns.DAYS_OF_WEEK)));
        time = c.getLong(c.getColumnIndexOrThrow(Columns.ALARM_TIME));
        vibrate = c.getInt(c.getColumnIndexOrThrow(Columns.VIBRATE)) == 1;
        label = c.getString(c.getColumnIndexOrThrow(Columns.MESSAGE));
        // useMusic must be set before setAlert runs, since setAlert branches on it.
        useMusic = c.getInt(c.getColumnIndexOrThrow(Columns.USE_MUSIC));
        setAlert(c.getString(c.getColumnIndexOrThrow(Columns.ALERT)));
        overrideRing = c.getInt(c.getColumnIndexOrThrow(Columns.OVERRIDE_RING)) == 1;
        volume = c.getInt(c.getColumnIndexOrThrow(Columns.VOLUME));
        fadeTime = c.getInt(c.getColumnIndexOrThrow(Columns.FADE_TIME));
        allowSnooze = c.getInt(c.getColumnIndexOrThrow(Columns.ALLOW_SNOOZE)) == 1;
        snoozeLength = c.getInt(c.getColumnIndexOrThrow(Columns.SNOOZE_LENGTH));
        numSnoozes = c.getInt(c.getColumnIndexOrThrow(Columns.NUM_SNOOZES));
        autoDismiss = c.getInt(c.getColumnIndexOrThrow(Columns.AUTO_DISMISS)) == 1;
        autoSnooze = c.getInt(c.getColumnIndexOrThrow(Columns.AUTO_SNOOZE)) == 1;
        useMath = c.getInt(c.getColumnIndexOrThrow(Columns.USE_MATH)) == 1;
        useMathSnooze = c.getInt(c.getColumnIndexOrThrow(Columns.USE_MATH_SNOOZE)) == 1;
        mathDifficulty = c.getString(c.getColumnIndexOrThrow(Columns.MATH_DIFFICULTY));
        numberCorrect = c.getString(c.getColumnIndexOrThrow(Columns.NUMBER_CORRECT));
        numberCorrectSnooze = c.getString(c.getColumnIndexOrThrow(Columns.NUMBER_CORRECT_SNOOZE));
        newProblems = c.getInt(c.getColumnIndexOrThrow(Columns.NEW_PROBLEMS)) == 1;
        flashLight = c.getString(c.getColumnIndexOrThrow(Columns.FLASHLIGHT));
        indVolume = c.getInt(c.getColumnIndexOrThrow(Columns.IND_VOLUME)) == 1;
        skipAlarm = c.getInt(c.getColumnIndexOrThrow(Columns.SKIP_ALARM)) == 1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other, or every later field is read from the wrong slot.
     */
    Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        useMusic = p.readInt();
        setAlert(p.readString());
        overrideRing = p.readInt() == 1;
        volume = p.readInt();
        fadeTime = p.readInt();
        allowSnooze = p.readInt() == 1;
        snoozeLength = p.readInt();
        numSnoozes = p.readInt();
        autoDismiss = p.readInt() == 1;
        autoSnooze = p.readInt() == 1;
        useMath = p.readInt() == 1;
        useMathSnooze = p.readInt() == 1;
        mathDifficulty = p.readString();
        numberCorrect = p.readString();
        numberCorrectSnooze = p.readString();
        newProblems = p.readInt() == 1;
        flashLight = p.readString();
        indVolume = p.readInt() == 1;
        skipAlarm = p.readInt() == 1;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        // The day mask travels as its raw int and is rebuilt with new DaysOfWeek on the reading
        // side.
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeInt(useMusic);
        // Written as the alert column string so that setAlert on the reading side restores the
        // same fields: a silent alarm goes out as "silent" and comes back with silent true and
        // alert null.
        p.writeString(getAlertString());
        p.writeInt(overrideRing ? 1 : 0);
        p.writeInt(volume);
        p.writeInt(fadeTime);
        p.writeInt(allowSnooze ? 1 : 0);
        p.writeInt(snoozeLength);
        p.writeInt(numSnoozes);
        p.writeInt(autoDismiss ? 1 : 0);
        p.writeInt(autoSnooze ? 1 : 0);
        p.writeInt(useMath ? 1 : 0);
        p.writeInt(useMathSnooze ? 1 : 0);
        p.writeString(mathDifficulty);
        p.writeString(numberCorrect);
        p.writeString(numberCorrectSnooze);
        p.writeInt(newProblems ? 1 : 0);
        p.writeString(flashLight);
        p.writeInt(indVolume ? 1 : 0);
        p.writeInt(skipAlarm ? 1 : 0);
    }

    /**
     * No file descriptors are written, so there are no content flags.
     */
    public int describeContents() {
        return 0;
    }

    // The alert column holds a sound URI, "silent", or for the app modes 4 and 5 a package name;
    // those modes keep the default alarm sound as alert, ready for the klaxon's failover ring.
    private void setAlert(String alertString) {
        if (useMusic == 4 || useMusic == 5) {
            useApp = alertString;
            alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
        } else if ("silent".equals(alertString)) {
            silent = true;
        } else if (alertString != null && alertString.length() != 0) {
            alert = Uri.parse(alertString);
        }
    }

    /**
     * Inverse of setAlert: the package name in the app modes, "silent" for a silent alarm,
     * otherwise the URI text, or null when there is no alert.
     */
    String getAlertString() {
        if (useMusic == 4 || useMusic == 5) {
            return useApp;
        }
        return silent ? "silent" : alert == null ? null : alert.toString();
    }

    public String getLabelOrDefault(Context context) {
        // Null and empty labels both fall back to the default_label string resource.
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    /*
     * Days of week code as a single int.
     * 0x00: no day
     * 0x01: Monday
     * 0x02: Tuesday
     * 0x04: Wednesday
     * 0x08: Thursday
     * 0x10: Friday
     * 0x20: Saturday
     * 0x40: Sunday
     */
    static final class DaysOfWeek {

        /**
         * Maps a bit index, with Monday at 0, to the Calendar weekday constant, which is also the
         * index into DateFormatSymbols.getShortWeekdays(). For example, bit 6 gives
         * Calendar.SUNDAY, whose value is 1.
         */
        private static final int[] DAY_MAP = new int[] {
            Calendar.MONDAY,
            Calendar.TUESDAY,
            Calendar.WEDNESDAY,
            Calendar.THURSDAY,
            Calendar.FRIDAY,
            Calendar.SATURDAY,
            Calendar.SUNDAY,
        };

        /**
         * The coded mask as stored in the daysofweek column; set and isSet touch only bits 0 to 6.
         */
        private int mDays;

        DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * Zero gives "never" or an empty string depending on showNever, and 0x7f (all seven bits)
         * gives the every-day string. Any other mask lists the set days Monday first, using the
         * default locale's short names; for example, 0x05 gives Mon, Wed.
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.never) : "";
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            StringBuilder ret = new StringBuilder();
            String[] dayNames = new DateFormatSymbols().getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(", ");
                    }
                    ret.append(dayNames[DAY_MAP[i]]);
                }
            }
            return ret.toString();
        }

        private boolean isSet(int day) {
            // Bit test for day index 0 to 6; the shifted bit never reaches the sign bit, so > 0 is
            // a plain non-zero check.
            return ((mDays & (1 << day)) > 0);
        }

        /**
         * day is the Monday-based index 0 to 6; setting ORs the bit in and clearing masks it out,
         * leaving the other days unchanged.
         */
        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public int getCoded() {
            return mDays;
        }

        // Returns days of week encoded in an array of booleans, Monday first.
        public boolean[] getBooleanArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }

        public boolean isRepeatSet() {
            // Any set bit makes the alarm repeating; zero means a one-shot alarm, which
            // AlarmService disables after it rings.
            return mDays != 0;
        }

        /**
         * Returns the number of days from the day of week of c to the next allowed day, 0 when
         * that day is allowed itself or when no day is set.
         */
        public int getNextAlarm(Calendar c) {
            // A one-shot alarm keeps the date the caller already chose.
            if (mDays == 0) {
                return 0;
            }
            // Calendar counts Sunday as 1; here Monday is 0.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            // With at least one of the seven day bits set, this stops within six steps; for a
            // Monday-only mask on a Wednesday it checks 2, 3, 4, 5, 6 and 0 and returns 5.
            while (!isSet((today + dayCount) % 7)) {
                dayCount++;
            }
            return dayCount;
        }
    }
}
