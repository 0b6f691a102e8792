/*
 * Lists MediaStore audio rows of one kind and returns the one the user taps. show and addRows fill
 * the list text and mUris together, so a list position maps straight to a content URI.
 * onListItemClick stores that URI as the temporary music pick and returns it as the result data.
 * The starting kind comes from the intent type, and the optional tabs call show again with another
 * kind, saving the tab id under activetab.
 */
package com.vp.alarmClockPlusV2;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own music picker for the types vnd.alarmclockplus.cursor.dir/artistalbum, /track and
 * /playlist: lists those MediaStore rows, and a chosen row becomes the temporary music pick. With
 * the "withtabs" extra it shows the three tabs, and the one chosen is kept as "activetab".
 */
public class MusicPicker extends ListActivity {

    /**
     * Runs parallel to the adapter's names: entry i is the URI of list row i, so it is cleared and
     * refilled each time the list is rebuilt.
     */
    private final List<Uri> mUris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.music_picker);
        findViewById(R.id.music_tabs).setVisibility(getIntent().getBooleanExtra("withtabs", false) ? View.VISIBLE : View.GONE);
        View.OnClickListener tabs = new View.OnClickListener() {
            public void onClick(View tab) {
                PreferenceManager.getDefaultSharedPreferences(MusicPicker.this).edit().putInt("activetab", tab.getId()).commit();
                show(tab.getId() == R.id.songtab ? "/track" : tab.getId() == R.id.playlisttab ? "/playlist" : "/artistalbum");
            }
        };
        findViewById(R.id.artisttab).setOnClickListener(tabs);
        findViewById(R.id.songtab).setOnClickListener(tabs);
        findViewById(R.id.playlisttab).setOnClickListener(tabs);
        // A missing type becomes the string "null", which matches neither suffix in show and so
        // lists tracks.
        show(String.valueOf(getIntent().getType()));
    }

    private void show(String type) {
        mUris.clear();
        List<String> names = new ArrayList<String>();
        // Artists come before albums in one list. With 2 artists and 3 albums, rows 0–1 hold
        // artist URIs and rows 2–4 hold album URIs.
        if (type.endsWith("/artistalbum")) {
            addRows(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST, names);
            addRows(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM, names);
        } else if (type.endsWith("/playlist")) {
            addRows(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, names);
        } else {
            addRows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, names);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void addRows(Uri table, String nameColumn, List<String> names) {
        Cursor c = getContentResolver().query(table, new String[] {MediaStore.Audio.Media._ID, nameColumn},
                null, null, nameColumn);
        // A null cursor adds nothing, which leaves that table's part of the list empty.
        if (c != null) {
            while (c.moveToNext()) {
                mUris.add(ContentUris.withAppendedId(table, c.getLong(0)));
                names.add(c.getString(1));
            }
            c.close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri picked = mUris.get(position);
        MusicUtils.setTempMusicUri(this, picked);
        setResult(RESULT_OK, new Intent().setData(picked));
        finish();
    }
}
