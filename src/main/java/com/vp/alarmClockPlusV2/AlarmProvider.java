/*
 * Maps four content URIs onto two tables: table() picks the table from the matched pattern and
 * throws for anything else, and where() adds an _id filter for item URIs. Query, insert, update
 * and delete all run through the SQLiteOpenHelper made in onCreate. Every write calls notifyChange
 * on its URI, and every query cursor is registered for changes on its URI and below, so open lists
 * requery after a write.
 */
package com.vp.alarmClockPlusV2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the alarm table and the desk clock widget table from the SQLite database alarms.db.
 */
public class AlarmProvider extends ContentProvider {

    private static final String ALARMS = "alarms";
    /**
     * Holds widget rows with id, row, width and height columns.
     */
    private static final String WIDGETS = "widg";

    private static final int ALARMS_URI = 1;
    private static final int ALARMS_ID_URI = 2;
    private static final int WIDGETS_URI = 3;
    private static final int WIDGETS_ID_URI = 4;

    /**
     * The # wildcard matches one numeric path segment; an unmatched URI yields NO_MATCH, which
     * table() rejects.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("com.vp.alarmClockPlusV2", "alarm", ALARMS_URI);
        sURLMatcher.addURI("com.vp.alarmClockPlusV2", "alarm/#", ALARMS_ID_URI);
        sURLMatcher.addURI("com.vp.alarmClockPlusV2", "widg", WIDGETS_URI);
        sURLMatcher.addURI("com.vp.alarmClockPlusV2", "widg/#", WIDGETS_ID_URI);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1; the helper creates the file on first open and calls onCreate only
            // when the database does not yet exist.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column but _id has a default, so an insert may give only some of them.
            db.execSQL("CREATE TABLE " + ALARMS + " (_id INTEGER PRIMARY KEY, hour INTEGER DEFAULT 0, "
                    + "minutes INTEGER DEFAULT 0, daysofweek INTEGER DEFAULT 0, alarmtime INTEGER DEFAULT 0, "
                    + "enabled INTEGER DEFAULT 0, vibrate INTEGER DEFAULT 1, message TEXT DEFAULT '', "
                    + "alert TEXT DEFAULT 'content://settings/system/alarm_alert', usemusic INTEGER DEFAULT 2, "
                    + "overridering INTEGER DEFAULT 1, volume INTEGER DEFAULT 7, fadetime INTEGER DEFAULT 10, "
                    + "allowsnooze INTEGER DEFAULT 1, snoozelength INTEGER DEFAULT 10, numsnoozes INTEGER DEFAULT 10, "
                    + "autodismiss INTEGER DEFAULT 0, autosnooze INTEGER DEFAULT 1, usemath INTEGER DEFAULT 0, "
                    + "usemathsnooze INTEGER DEFAULT 0, mathdifficulty TEXT DEFAULT 'veryeasy', "
                    + "numbercorrect INTEGER DEFAULT 1, numbercorrectsnooze INTEGER DEFAULT 1, "
                    + "newproblems INTEGER DEFAULT 1, flashlight TEXT DEFAULT 'disabled', "
                    + "indvolume INTEGER DEFAULT 1, skipalarm INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE " + WIDGETS + " (_id INTEGER PRIMARY KEY, id INTEGER, row INTEGER, "
                    + "width INTEGER, height INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; it opens on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri url) {
        switch (sURLMatcher.match(url)) {
            case ALARMS_URI:
            case ALARMS_ID_URI:
                return ALARMS;
            case WIDGETS_URI:
            case WIDGETS_ID_URI:
                return WIDGETS;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    // An item URI narrows the selection to its row.
    private static String where(Uri url, String where) {
        // For alarm/5 with selection enabled=1 this returns _id=5 AND (enabled=1); the parentheses
        // keep an OR in the caller's selection from escaping the id filter.
        int match = sURLMatcher.match(url);
        if (match != ALARMS_ID_URI && match != WIDGETS_ID_URI) {
            return where;
        }
        String byId = "_id=" + ContentUris.parseId(url);
        return where == null || where.length() == 0 ? byId : byId + " AND (" + where + ")";
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
        Cursor ret = mOpenHelper.getReadableDatabase().query(table(url), projectionIn,
                where(url, selection), selectionArgs, null, null, sort);
        // Registered with descendants, so a change notified on alarm/5 also requeries a cursor
        // opened on alarm.
        ret.setNotificationUri(getContext().getContentResolver(), url);
        return ret;
    }

    @Override
    public String getType(Uri url) {
        int match = sURLMatcher.match(url);
        // Item URIs give the item MIME type and the others the directory type; alarm/3 gives
        // vnd.android.cursor.item/alarms.
        String kind = match == ALARMS_ID_URI || match == WIDGETS_ID_URI ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + table(url);
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        int match = sURLMatcher.match(url);
        // Inserts go only to the table URIs, never to an item URI.
        if (match != ALARMS_URI && match != WIDGETS_URI) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(table(url), null,
                initialValues == null ? new ContentValues() : initialValues);
        // SQLiteDatabase.insert returns -1 on failure.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        // For a new row 7 this is .../alarm/7, which Alarms.addAlarm returns to its caller.
        Uri newUrl = ContentUris.withAppendedId(url, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(url), values, where(url, where), whereArgs);
        // Notifies even when no row matched.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // As in update, the filter comes from where() and observers are notified whatever the
        // count.
        int count = mOpenHelper.getWritableDatabase().delete(table(url), where(url, where), whereArgs);
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
