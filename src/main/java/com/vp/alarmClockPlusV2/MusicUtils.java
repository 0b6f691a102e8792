package com.vp.alarmClockPlusV2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.util.Random;

/**
 * Music lookups over Android's MediaStore audio tables (artists, albums, playlists and tracks),
 * and the pick the music picker stored last.
 */
public class MusicUtils {

    public interface Defs {
    }

    /**
     * Reads from the default preferences. def is returned when the key is not set.
     */
    public static int getIntPref(Context context, String name, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, def);
    }

    /**
     * The track, artist, album or playlist picked last, or Uri.EMPTY when there is none.
     */
    public static Uri getTempMusicUri(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("tempMusicUri", null);
        return uri == null ? Uri.EMPTY : Uri.parse(uri);
    }

    static void setTempMusicUri(Context context, Uri uri) {
        // tempMusicPicked is set with the URI, to mark that a pick was made.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("tempMusicUri", uri.toString()).putBoolean("tempMusicPicked", true).commit();
    }

    /**
     * "Artist", "Album" or "Playlist" for a MediaStore URI of that kind, "Song" for anything else.
     */
    public static String getMusicMode(Context context, Uri uri) {
        // A null URI or path gives "", which is reported as "Song".
        String path = uri == null ? "" : String.valueOf(uri.getPath());
        if (path.contains("/audio/artists/")) {
            return "Artist";
        } else if (path.contains("/audio/albums/")) {
            return "Album";
        } else if (path.contains("/audio/playlists/")) {
            return "Playlist";
        }
        return "Song";
    }

    /**
     * The title of a track, or the name of an artist, album or playlist; null when it is not found.
     */
    public static String getMusicName(Context context, Uri uri) {
        String mode = getMusicMode(context, uri);
        String column = mode.equals("Artist") ? MediaStore.Audio.Artists.ARTIST
                : mode.equals("Album") ? MediaStore.Audio.Albums.ALBUM
                : mode.equals("Playlist") ? MediaStore.Audio.Playlists.NAME
                : MediaStore.Audio.Media.TITLE;
        // Queries the item's own URI. An empty or null cursor gives null.
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    public static Uri getRandomSongFromArtist(Context context, Uri artist) {
        return randomSong(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST_ID + "=?", artist.getLastPathSegment());
    }

    public static Uri getRandomSongFromAlbum(Context context, Uri album) {
        return randomSong(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID + "=?", album.getLastPathSegment());
    }

    public static Uri getRandomSongFromPlaylist(Context context, Uri playlist) {
        // Picks from the playlist's members; AUDIO_ID holds each member's track id.
        return randomSong(context, MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlist)),
                MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null);
    }

    // A random row of the query, as a track URI; null when the query finds no track.
    private static Uri randomSong(Context context, Uri table, String idColumn, String selection, String arg) {
        Cursor c = context.getContentResolver().query(table, new String[] {idColumn}, selection,
                arg == null ? null : new String[] {arg}, null);
        Uri song = null;
        if (c != null) {
            // nextInt needs a bound of at least 1. With no rows, position 0 cannot be reached, and
            // null is returned. With 5 rows, the index is 0 to 4.
            if (c.moveToPosition(new Random().nextInt(Math.max(c.getCount(), 1)))) {
                // Always builds a track URI, whatever table was queried.
                song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            }
            c.close();
        }
        return song;
    }
}
