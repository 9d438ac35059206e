/*
 * Runs the artwork lookup off the main thread and the redraw on it; the songs are changed in
 * place, so the adapter shows the new artwork once notified.
 */
package com.obralix.andlocalmusic.data;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import com.obralix.andlocalmusic.models.Song;

import java.util.List;

/**
 * Puts the artwork stored by the last sync back on freshly loaded songs, then redraws the list.
 */
public class AdapterUpdateTask extends AsyncTask<Void, Void, Void> {

    private final RecyclerView.Adapter adapter;
    private final List<Song> songs;

    public AdapterUpdateTask(RecyclerView.Adapter adapter, List<Song> songs) {
        this.adapter = adapter;
        this.songs = songs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Song song : songs) {
            byte[] artwork = SongSyncTask.getArtwork(song.getPath());
            // Songs with nothing stored keep the artwork they already have.
            if (artwork != null) {
                song.setArtwork(artwork);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after every song has been checked, so the list is redrawn once.
        adapter.notifyDataSetChanged();
    }
}
