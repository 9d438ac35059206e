package com.obralix.andlocalmusic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.andlocalmusic.MainActivity;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.adapters.SongAdapter;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.ItemClickHelper;
import com.obralix.andlocalmusic.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the device songs in groups: page 1 groups them by album, page 2 by folder. Each group
 * starts with a String header row.
 */
public class SongListFragment extends Fragment {

    private int pageNo;

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Header strings, songs and, on the folder page, the ad view. The adapter is given this same
     * list, so reloads clear and refill it in place.
     */
    private List<Object> items = new ArrayList<Object>();
    /**
     * The songs of each group, keyed and ordered by the group header.
     */
    private Map<String, List<Song>> groups = new TreeMap<String, List<Song>>();

    public static SongListFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SongListFragment fragment = new SongListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_song_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up in this fragment's own view, since the album and folder pages share the
        // same layout in one activity
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_song_list);
        adapter = new SongAdapter(getActivity(), items, pageNo);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Only song rows are playable
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                if (Utils.getItemType(items, position) == 0) {
                    playGroup((Song) items.get(position));
                }
            }
        });

        reloadList();
    }

    /**
     * Rebuilds the groups from the device songs in AppData key 0.
     */
    public void reloadList() {
        List<Song> allSongs = (List<Song>) AppData.getInstance().get(0);

        // Songs keep the key 0 order (by title) inside their group
        groups.clear();
        if (allSongs != null) {
            for (Song song : allSongs) {
                String key = groupOf(song);
                List<Song> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<Song>();
                    groups.put(key, group);
                }
                group.add(song);
            }
        }

        items.clear();
        // The folder page shows its ad first
        if (pageNo == 2 && Animations.folderListAdLoaded) {
            items.add(Animations.folderListAdView);
        }
        for (Map.Entry<String, List<Song>> entry : groups.entrySet()) {
            items.add(entry.getKey());
            items.addAll(entry.getValue());
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The header of the song's group: its album on page 1, its parent folder on page 2.
     */
    private String groupOf(Song song) {
        String key;
        if (pageNo == 2) {
            key = song.getPath() == null ? null : new File(song.getPath()).getParent();
        } else {
            key = song.getAlbum();
        }
        return key == null ? "" : key;
    }

    /**
     * Publishes the song's group as the queue and plays it from that song.
     */
    private void playGroup(Song song) {
        List<Song> group = groups.get(groupOf(song));
        if (group == null) {
            return;
        }

        AppData.getInstance().put(1, pageNo);
        AppData.getInstance().put(3, new ArrayList<Song>(group));
        ((MainActivity) getActivity()).playSongs(song, "", pageNo);
    }
}
