/*
 * Tests the music choosing flow and the MusicUtils lookups against the fake media store, which is
 * installed before each test. The pick helper drives MusicBrowserActivity to open MusicPicker,
 * clicks a row in a picker tab and hands the picker's result back to the browser for the test to
 * inspect. Other tests call MusicUtils directly with artist, album, playlist and track URIs and
 * check the returned names, modes and random choices against the seeded rows.
 */
package com.vp.alarmClockPlusV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Permissions granted or denied on this context, and preferences written through it, hold
     * across the activities built within one test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds the expected track URI, such as one ending in media/102 for the seeded track Evening.
     */
    static Uri track(long id) {
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
    }

    @Before
    public void setUp() {
        // Needed before any activity or MusicUtils call queries the media authority.
        FakeMediaStore.install();
    }

    /** Opens the music browser, goes to the given tab, picks the row with that text and returns the browser. */
    static MusicBrowserActivity pick(Application context, int tab, String row) {
        // Granted up front so the browser goes straight on to start the picker.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicBrowserActivity browser = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        // The browser starts the picker for a result; resolving that intent through the package
        // manager checks that it reaches MusicPicker as the system would route it.
        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(MusicPicker.class.getName(),
                context.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        // The picker is built from the browser's own intent, so it sees the type and extras the
        // browser set.
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, new Intent(pick)).setup().get();
        picker.findViewById(tab).performClick();
        ListView list = picker.getListView();
        int position = 0;
        // Walks the rows until one equals the given text; the row must exist, and list items must
        // compare equal to their display text.
        while (!list.getItemAtPosition(position).equals(row)) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the browser, matched to the pick intent
        // it started.
        shadowOf(browser).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return browser;
    }

    @Test
    public void browserReturnsThePickedTrackAndKeepsItsTab() {
        MusicBrowserActivity browser = pick(context, R.id.songtab, "Evening");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(track(102), shadowOf(browser).getResultIntent().getData());
        // The pick is also stored, so that a later browser can return it.
        assertEquals(track(102), MusicUtils.getTempMusicUri(context));
        // A new browser opens the picker on the tab used last, which shows as the track type on
        // its pick intent.
        MusicBrowserActivity again = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        assertEquals("vnd.alarmclockplus.cursor.dir/track", shadowOf(again).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void browserLeftWithoutAPickReturnsTheLastPickedMusic() {
        pick(context, R.id.songtab, "Evening");
        // Clearing this flag leaves the browser as if nothing was picked in this run, while the
        // stored URI from the earlier pick stays.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tempMusicPicked", false).commit();
        MusicBrowserActivity browser = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        // Cancelling the picker still finishes the browser, with the earlier pick as its result.
        shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(browser.isFinishing());
        assertEquals(track(102), shadowOf(browser).getResultIntent().getData());

        // Storage permission refused: the browser ends with the same result.
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicBrowserActivity refused = Robolectric.buildActivity(MusicBrowserActivity.class).setup().get();
        refused.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(track(102), shadowOf(refused).getResultIntent().getData());
    }

    @Test
    public void artistTabListsArtistsAndAlbums() {
        // Dusk is album 11 by artist 2; it is listed on the artist tab, and picking it returns an
        // album URI.
        MusicBrowserActivity browser = pick(context, R.id.artisttab, "Dusk");
        Uri album = shadowOf(browser).getResultIntent().getData();
        assertEquals("Album", MusicUtils.getMusicMode(context, album));
        assertEquals("Dusk", MusicUtils.getMusicName(context, album));
    }

    @Test
    public void modeAndNamePerKind() {
        // In the seed data artist 2 is Bob and playlist 20 is Wake up.
        Uri artist = Uri.withAppendedPath(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "2");
        Uri playlist = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "20");
        assertEquals("Artist", MusicUtils.getMusicMode(context, artist));
        assertEquals("Bob", MusicUtils.getMusicName(context, artist));
        assertEquals("Playlist", MusicUtils.getMusicMode(context, playlist));
        assertEquals("Wake up", MusicUtils.getMusicName(context, playlist));
        assertEquals("Song", MusicUtils.getMusicMode(context, track(100)));
        assertEquals("Sunrise", MusicUtils.getMusicName(context, track(100)));
        // A URI from outside the media store still reports Song mode.
        assertEquals("Song", MusicUtils.getMusicMode(context, Uri.parse("content://settings/system/alarm_alert")));
    }

    @Test
    public void randomSongComesFromTheChosenSource() {
        Set<Uri> fromArtist = new HashSet<Uri>();
        Set<Uri> fromAlbum = new HashSet<Uri>();
        Set<Uri> fromPlaylist = new HashSet<Uri>();
        // Thirty draws per source make it very likely that both tracks of a two-track source come
        // up if picks are even; any track from another source would break the set equality.
        for (int i = 0; i < 30; i++) {
            fromArtist.add(MusicUtils.getRandomSongFromArtist(context, Uri.withAppendedPath(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "1")));
            fromAlbum.add(MusicUtils.getRandomSongFromAlbum(context, Uri.withAppendedPath(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "11")));
            fromPlaylist.add(MusicUtils.getRandomSongFromPlaylist(context, Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "20")));
        }
        // Artist 1 has tracks 100 and 101, album 11 only 102, and playlist 20 tracks 101 and 103.
        assertEquals(new HashSet<Uri>(Arrays.asList(track(100), track(101))), fromArtist);
        assertEquals(new HashSet<Uri>(Arrays.asList(track(102))), fromAlbum);
        assertEquals(new HashSet<Uri>(Arrays.asList(track(101), track(103))), fromPlaylist);
    }
}
