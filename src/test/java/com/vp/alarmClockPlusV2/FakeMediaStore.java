/*
 * Serves Robolectric tests as a content provider for the "media" authority, answering queries from
 * a seeded SQLite database. install registers the provider, onCreate builds and fills the
 * database, and query maps each URI path onto one of its tables. The seed rows link tracks to
 * artists and albums by id, and they place two tracks in playlist 20, so tests can predict each
 * result. The write methods and getType change nothing and return null or zero.
 */
package com.vp.alarmClockPlusV2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test data: Robolectric has no MediaStore, so this provider answers for the "media" authority
 * from a small in-memory database of two artists, three albums, four tracks and one playlist.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Created in onCreate and kept for the provider's life; every query reads from it.
     */
    private SQLiteDatabase db;

    /**
     * Registers this class under the "media" authority, so content URIs with that authority reach
     * the seeded data.
     */
    static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each new provider starts from the same seed
        // rows and nothing carries between tests.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT)");
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist_id INTEGER, album_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER)");
        // Ids here are what the other tables refer to: artist_id points at artists and album_id at
        // albums.
        db.execSQL("INSERT INTO artists VALUES (1, 'Ann'), (2, 'Bob')");
        db.execSQL("INSERT INTO albums VALUES (10, 'Dawn'), (11, 'Dusk'), (12, 'Noon')");
        // Tracks 100 and 101 are by artist 1 on album 10, 102 by artist 2 on album 11, and 103 by
        // artist 2 on album 12, so album 11 holds one track.
        db.execSQL("INSERT INTO media VALUES (100, 'Sunrise', 1, 10), (101, 'Morning', 1, 10), "
                + "(102, 'Evening', 2, 11), (103, 'Lunch', 2, 12)");
        db.execSQL("INSERT INTO playlists VALUES (20, 'Wake up')");
        // Playlist 20 holds tracks 101 and 103; the members _id values are left for SQLite to
        // assign.
        db.execSQL("INSERT INTO members (playlist_id, audio_id) VALUES (20, 101), (20, 103)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Paths look like external/audio/<table>[/<id>[/members]].
        List<String> path = uri.getPathSegments();
        // Segment 2 names the table: external/audio/media/102 splits into external, audio, media,
        // 102, giving table media.
        String table = path.get(2);
        String where = selection;
        // Five segments, as in external/audio/playlists/20/members, read the members table
        // filtered by the playlist id in segment 3, replacing the caller's selection.
        if (path.size() == 5) {
            table = "members";
            where = "playlist_id=" + path.get(3);
        } else if (path.size() == 4) {
            where = "_id=" + path.get(3);
        }
        // With four segments the row id replaces the caller's selection, and with three the
        // selection passes through. Args and sort are passed in every case, and the projection
        // must name columns of the chosen table.
        return db.query(table, projection, where, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are ignored, so the data stays as seeded for the whole test.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
