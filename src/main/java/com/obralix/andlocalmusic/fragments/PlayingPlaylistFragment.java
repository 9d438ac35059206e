/*
 * Lists the songs of the current playback queue and reports taps on song rows to the host
 * activity, which must implement PlaylistListener. The list and adapter are created in
 * onViewCreated, so loadPlaylist and setSongs only work after that. The list is filled once: after
 * the first non-null setSongs call, later calls are ignored.
 */
package com.obralix.andlocalmusic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.adapters.PlaylistAdapter;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlayingPlaylistFragment extends Fragment {

    public interface PlaylistListener {
        void onSongSelected(Song song);
    }

    private PlaylistAdapter adapter;
    private PlaylistListener listener;
    /**
     * Set after the first fill; nothing in this class resets it, so the shown list is not replaced
     * afterwards.
     */
    private boolean loaded = false;
    /**
     * Holds Song items plus whatever Utils.preparePlaylistItems adds; only rows of item type 0 are
     * Songs.
     */
    private List<Object> songs;

    public void loadPlaylist() {
        // Needs the adapter, so it fails with NullPointerException if called before onViewCreated.
        setSongs(adapter.getSongs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playing_playlist, container, false);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Fails early if the host cannot receive song selections, with a message naming the
            // activity.
            listener = (PlaylistListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement PlaylistListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) getActivity().findViewById(R.id.lv_playlist);
        songs = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), songs);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows of other types ignore taps, since only type 0 can be cast to Song.
                if (Utils.getItemType(songs, position) == 0) {
                    listener.onSongSelected((Song) songs.get(position));
                }
            }
        });
    }

    public void setSongs(List<Song> songs) {
        // A null list neither fills the list nor sets loaded, so a later call can still fill it.
        if (!loaded && songs != null) {
            this.songs.clear();
            this.songs.addAll(songs);
            Utils.preparePlaylistItems(this.songs);
            adapter.notifyDataSetChanged();
            loaded = true;
        }
    }
}
