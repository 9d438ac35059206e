package com.obralix.andlocalmusic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.Playlist;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Playlists tab's list of playlist names. Tapping one opens its PlaylistDetailFragment in the
 * same container.
 */
public class PlaylistPreviewFragment extends Fragment {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter is given this same list, so reloads clear and refill it in place.
     */
    private List<String> playlistNames = new ArrayList<String>();
    private TextView emptyText;
    private ViewGroup emptyAdsContainer;

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void reloadAds() {
        Utils.loadAds(emptyAdsContainer);
        notifyAdapterChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tb_pl_preview);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Empty state
        emptyText = (TextView) view.findViewById(R.id.tv_pl_preview_empty);
        emptyAdsContainer = (ViewGroup) view.findViewById(R.id.ll_ads_container_empty_pl_preview);
        Utils.loadAds(emptyAdsContainer);

        // List of playlist names
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, playlistNames);
        listView = (ListView) view.findViewById(R.id.lv_pl_preview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openPlaylist(playlistNames.get(position));
            }
        });

        refreshPlaylists();
    }

    /**
     * Posted, so the reload runs after the current callback returns.
     */
    public void refreshPlaylists() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadPlaylists();
            }
        });
    }

    private void reloadPlaylists() {
        // The view may be gone by the time the posted reload runs
        if (getActivity() == null || adapter == null) {
            return;
        }

        List<Playlist> playlists = PlaylistDao.getInstance(getActivity()).getPlaylists();
        playlistNames.clear();
        for (Playlist playlist : playlists) {
            playlistNames.add(playlist.getName());
        }

        // Empty state is shown only when there is no playlist
        if (playlistNames.size() > 0) {
            emptyText.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces this preview with the playlist's detail, in the same manager and container that
     * PlaylistFragment uses, so back returns to the preview.
     */
    private void openPlaylist(String name) {
        Bundle args = new Bundle();
        args.putString("SELECTED_PLAYLIST_TITLE", name);
        PlaylistDetailFragment detail = new PlaylistDetailFragment();
        detail.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_playlist_container, detail, "FRAG_PLAYLIST_DETAIL")
                .addToBackStack(null)
                .commit();
    }
}
