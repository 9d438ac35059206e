package com.obralix.andlocalmusic.data;

import android.content.Context;
import android.os.AsyncTask;

import com.obralix.andlocalmusic.models.Song;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores the artwork read during a sync, by song path, so later loads that skip the slow read
 * can put it back on their songs (see AdapterUpdateTask).
 */
public class SongSyncTask extends AsyncTask<Void, Void, Void> {

    // Artwork bytes by song path, for the life of the process
    private static final Map<String, byte[]> artworks = new ConcurrentHashMap<>();

    private final List<Song> songs;

    // The context is the caller's; the store is in memory, so it is not kept
    public SongSyncTask(Context context, List<Song> songs) {
        this.songs = songs;
    }

    static byte[] getArtwork(String path) {
        return path != null ? artworks.get(path) : null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Song song : songs) {
            if (song.getPath() == null) {
                continue;
            }
            // A song synced without artwork drops what was stored for its file before
            if (song.getArtwork() != null) {
                artworks.put(song.getPath(), song.getArtwork());
            } else {
                artworks.remove(song.getPath());
            }
        }
        return null;
    }
}
