/*
 * Shows the songs of the "Favorites" playlist in a swipe-to-refresh list, with a toolbar whose
 * buttons open the add-song screen and the settings screen. Each load goes through queryFavorites,
 * which first deletes from the playlist store every favorite no longer in the song library, then
 * updateFavorites fills the shared list the adapter reads and switches between the list and the
 * empty-state views. Loads are posted to the main thread's queue: one when the view is created,
 * one per swipe, and one on the next resume after markForRefresh() sets the static flag. Tapping a
 * song either opens the player, if that song is already playing from favorites, or starts
 * favorites playback at it.
 */
package com.obralix.andlocalmusic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.andlocalmusic.MainActivity;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.activities.PlaylistAddSongActivity;
import com.obralix.andlocalmusic.activities.SettingsActivity;
import com.obralix.andlocalmusic.adapters.PlaylistSongAdapter;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.DividerItemDecoration;
import com.obralix.andlocalmusic.utils.ItemClickHelper;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment {

    /**
     * Static, so it is shared by every instance and survives this fragment being recreated; onResume()
     * reads and clears it.
     */
    private static boolean needsRefresh;

    /**
     * Copied from the "PAGE_NO" argument in onCreate.
     */
    private int pageNo;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private PlaylistSongAdapter adapter;
    /**
     * Backing list owned by this fragment and handed to the adapter; it holds Song objects plus
     * whatever Utils.addHeaderAndBanners inserts, so positions must be checked with
     * Utils.getItemType before casting.
     */
    private List<Object> favorites;
    private ViewGroup adsContainer;
    private ImageView noSongImage;
    private TextView noSongText;

    // Makes the next resume reload the favorites
    public static void markForRefresh() {
        needsRefresh = true;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_favorite);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The buttons are looked up inside the toolbar, so the tb_favorite layout must contain
        // both IDs or these lookups return null.
        ImageButton ibAdd = (ImageButton) toolbar.findViewById(R.id.ib_favorite_add);
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.clickAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // Tells PlaylistAddSongActivity which playlist to fill and that it is the
                // favorites list.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", "Favorites");
                intent.putExtra("IS_ADDING_TO_FAVORITE", true);
                startActivity(intent);
            }
        });
        ImageButton ibSettings = (ImageButton) toolbar.findViewById(R.id.ib_favorite_settings);
        ibSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).hideBannerLater();
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void updateFavorites() {
        List<Song> songs = queryFavorites();
        // Non-empty result: replace the list contents and hide the empty state; the header and
        // banners are added only here, so an empty favorites list shows no rows at all.
        if (songs.size() > 0) {
            favorites.clear();
            favorites.addAll(songs);
            Utils.addHeaderAndBanners(favorites);
            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            favorites.clear();
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        // Runs in both branches so the RecyclerView redraws after the list was cleared or
        // refilled, and the swipe spinner is stopped even when nothing changed.
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Removes from the playlist store, by path, every favorite not found among the library songs in AppData
     * slot 0. The playlist is re-read only if something was removed, so the returned list matches
     * the store.
     */
    private List<Song> queryFavorites() {
        List<Song> songs = PlaylistDao.getInstance(getActivity()).getPlaylistSongs("Favorites");
        if (songs.size() > 0) {
            boolean deleted = false;
            List<Song> allSongs = (List<Song>) AppData.getInstance().get(0);
            // The local list is only read here while the store is edited, so removing rows does
            // not shift the indices of this loop.
            for (int i = 0; i < songs.size(); i++) {
                Song s1 = songs.get(i);
                boolean exist = containsSong(s1, allSongs);
                if (!exist) {
                    deleted = true;
                    PlaylistDao.getInstance(getActivity()).removeSongFromPlaylist(s1.getPath(), "Favorites");
                }
            }
            if (deleted) {
                songs = PlaylistDao.getInstance(getActivity()).getPlaylistSongs("Favorites");
            }
        }
        return songs;
    }

    public static FavoriteFragment newInstance(int pageno) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageno);
        FavoriteFragment frag = new FavoriteFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Linear search, so a full check costs favorites × library comparisons. A match needs id,
     * title and path all equal; a file that kept its path but got a new id or title counts as
     * missing and is removed from favorites.
     */
    private boolean containsSong(Song s1, List<Song> songs) {
        boolean found = false;
        for (int i = 0; i < songs.size(); i++) {
            Song s2 = songs.get(i);
            if (s1.getId().equals(s2.getId()) && s1.getTitle().equals(s2.getTitle()) && s1.getPath().equals(s2.getPath())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * position must point at a Song item; the click listener filters other item types before
     * calling this.
     */
    private void openSong(int position) {
        MainActivity activity = (MainActivity) getActivity();
        Song song = (Song) favorites.get(position);
        CurrentSong cs = (CurrentSong) AppData.getInstance().get(2);
        int playlistType = (Integer) AppData.getInstance().get(1);
        // 3 marks playback from the favorites list
        if ((playlistType == 3) &&
                (song.getId().equals(cs.getId())) &&
                (song.getTitle().equals(cs.getTitle())) &&
                (song.getPath().equals(cs.getPath()))) {
            ((MainActivity) getActivity()).hideBannerLater();
            // Same song already playing from favorites: bring up the player rather than restarting
            // playback.
            startActivity(new Intent(activity, PlayerActivity.class));
            Utils.setKeyboardVisible(activity, false);
        } else {
            // Record favorites (3) as the active playlist type before starting playback, so the
            // next tap on this song takes the branch above.
            AppData.getInstance().put(1, 3);
            activity.playSongs((Song) favorites.get(position), "Favorites", 3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_favorite, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        // Created here, with a new adapter, each time the view is made, so a recreated view starts
        // empty until the posted update runs.
        favorites = new ArrayList<>();
        adapter = new PlaylistSongAdapter(getActivity(), this, favorites, "Favorites");
        // Views are found through the activity, so these IDs must be unique in the activity's
        // whole hierarchy.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_favorite);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration did = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(did);

        noSongImage = (ImageView) getActivity().findViewById(R.id.iv_favorite_no_song);
        noSongText = (TextView) getActivity().findViewById(R.id.tv_favorite_no_song);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_favorite);
        ItemClickHelper ich = ItemClickHelper.addTo(recyclerView);
        ich.setOnItemClickListener(new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, int position, View view) {
                // Only items of type 0 are songs; other item types added by Utils.addHeaderAndBanners
                // ignore taps.
                if (Utils.getItemType(favorites, position) == 0) {
                    openSong(position);
                }
            }
        });

        // Update list from playlist
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    updateFavorites();
                } catch (Exception e) {
                    // A failing first load is printed and dropped, leaving the list empty until
                    // the next refresh.
                    e.printStackTrace();
                }
            }
        };
        handler.post(r);

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_favorite);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFavorites();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static, so a markForRefresh() call made while no FavoriteFragment is resumed
        // still takes effect on the next resume.
        if (needsRefresh) {
            refreshFavorites();
            needsRefresh = false;
        }
    }

    /**
     * Deferred like the first load, but without the catch, so an exception here reaches the main
     * thread.
     */
    public void refreshFavorites() {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                updateFavorites();
            }
        };
        handler.post(r);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads ads into the empty-state container, which is visible only while there are no
     * favorites, and redraws the list.
     */
    public void updatePage() {
        Utils.loadAds(adsContainer);
        adapter.notifyDataSetChanged();
    }
}
