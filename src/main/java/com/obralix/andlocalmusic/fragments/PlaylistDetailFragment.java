/*
 * Shows the songs of one playlist, named by the fragment arguments, in a RecyclerView whose
 * backing list mixes Song objects with entries added by Utils.insertAds. Songs are read through
 * PlaylistDao, and any entry that no longer matches a song in the list held under AppData key 0 is
 * deleted from the database before display. Row taps, the shuffle action and the copy dialog all
 * work from that one shared list, and playback is handed to MainActivity after 4 is written under
 * AppData key 1. Every view is looked up on the host activity, so onViewCreated must run before
 * any reload or ad call.
 */
package com.obralix.andlocalmusic.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.andlocalmusic.MainActivity;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.adapters.PlaylistSongAdapter;
import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.activities.PlaylistAddSongActivity;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Playlist;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.DividerItemDecoration;
import com.obralix.andlocalmusic.utils.ItemClickHelper;
import com.obralix.andlocalmusic.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistDetailFragment extends Fragment {
    private String playlistTitle;

    private RecyclerView recyclerView;
    private PlaylistSongAdapter adapter;
    /**
     * Backing list handed to PlaylistSongAdapter by reference; reloadSongs clears and refills this
     * same instance rather than replacing it, so the adapter keeps seeing the current contents. It
     * is List<Object> because non-Song entries from Utils.insertAds sit between the songs.
     */
    private List<Object> songs;
    private ImageView emptyIcon;
    private TextView emptyText;
    private ViewGroup emptyAdsContainer;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Redraws the rows from the current list without querying the database again;
     * PlaylistFragment.notifyChildFragments calls this.
     */
    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Refills the empty-state ad container and rebinds all rows so inline ad entries are redrawn
     * as well; runs from onResume and from PlaylistFragment.reloadChildAds.
     */
    public void reloadAds() {
        Utils.loadAds(emptyAdsContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_detail, container, false);
    }

    /**
     * Posting to a Handler on the calling thread's looper makes reloadSongs run on a later pass of
     * the message loop instead of inside the caller, for example after PlaylistFragment.onStart
     * has returned.
     */
    public void refreshSongs() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable and hold focus to receive key events at all; without
        // these two calls the Back listener below never fires.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every
                    // back-stack entry, not just this one; returning true consumes the key.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
                return false;
            }
        });

        // The title is the key for every PlaylistDao call and the extra passed to the add-song
        // screen; without arguments it stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            playlistTitle = bundle.getString("SELECTED_PLAYLIST_TITLE");
        }

        // setupToolbar writes playlistTitle into the toolbar, so it has to run after the arguments
        // are read.
        setupToolbar();

        // Recycler view
        songs = new ArrayList<Object>();
        adapter = new PlaylistSongAdapter(getActivity(), this, songs, playlistTitle);
        // Views are found by ID in the activity's whole layout, not only inside this fragment's
        // view.
        recyclerView = getActivity().findViewById(R.id.rv_pl_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);
        emptyIcon = getActivity().findViewById(R.id.iv_pl_detail_no_song);
        emptyText = getActivity().findViewById(R.id.tv_pl_detail_no_song);
        emptyAdsContainer = getActivity().findViewById(R.id.ll_ads_container_empty_pl_detail);
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // only song rows (type 0) are playable
                if (Utils.getItemType(songs, position) != 0) return;

                playSongAt(position);
            }
        });
        // The first load is posted in the same way as refreshSongs, so it runs after onViewCreated
        // has finished wiring the views.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadSongs();
            }
        });

        // Pull-to-refresh goes through the same posted reload; reloadSongs ends by stopping the
        // spinner.
        swipeRefresh = getActivity().findViewById(R.id.srl_pl_detail);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSongs();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAds();
    }

    /**
     * Installs the layout's toolbar as the support action bar with its built-in title hidden, and
     * shows the playlist title in the toolbar's own TextView. Add opens PlaylistAddSongActivity
     * with the title under the same extra key this fragment reads. Back pops the whole back stack,
     * just like the Back key.
     */
    private void setupToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.tb_pl_detail);

        // The cast requires the host to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView viewTitle = toolbar.findViewById(R.id.tv_pl_detail_title);
        viewTitle.setText(playlistTitle);

        ImageButton btnAdd = toolbar.findViewById(R.id.ib_pl_detail_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.clickAnimation);

                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                intent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
                startActivity(intent);
            }
        });

        ImageButton btnMore = toolbar.findViewById(R.id.ib_pl_detail_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.clickAnimation);
                showMoreMenu(v);
            }
        });

        ImageButton btnBack = toolbar.findViewById(R.id.ib_pl_detail_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.clickAnimation);
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    /**
     * Ads are inserted only when at least one song loaded. With zero songs the list is left empty
     * and the icon, text and ad container take its place. Example: three valid songs give a list
     * of those three plus whatever entries Utils.insertAds adds, with the empty-state views
     * hidden.
     */
    private void reloadSongs() {
        List<Song> loadedSongs = loadSongs();

        if (loadedSongs.size() > 0) {
            songs.clear();
            songs.addAll(loadedSongs);
            Utils.insertAds(songs);
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        // Clears the pull-to-refresh spinner on every reload path, including the first load and
        // programmatic refreshes.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Returns the playlist's songs after pruning stale rows in the database. Example: the playlist
     * holds A, B and C, and B matches no device song by path, title and artist; B is removed, the
     * flag is set, and a second query returns A and C. The second query runs only when something
     * was removed. The local list shadows the songs field.
     */
    private List<Song> loadSongs() {
        List<Song> songs = PlaylistDao.getInstance(getActivity()).getPlaylistSongs(playlistTitle);

        if (songs.size() > 0) {
            // drop playlist entries whose song is no longer on the device
            List<Song> deviceSongs = (List<Song>) AppData.getInstance().get(0);
            boolean playlistDataChanged = false;
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                if (!containsSong(song, deviceSongs)) {
                    playlistDataChanged = true;
                    PlaylistDao.getInstance(getActivity()).removeSongFromPlaylist(song.getPath(), playlistTitle);
                }
            }
            if (playlistDataChanged) {
                songs = PlaylistDao.getInstance(getActivity()).getPlaylistSongs(playlistTitle);
            }
        }

        return songs;
    }

    /**
     * Starts playback from a random song row. The loop keeps drawing until it hits a non-ad:
     * casting a Song to NativeExpressAdView throws, the exception is swallowed, adView stays null
     * and the loop ends. Example: for [Song, ad, Song], a draw of 1 gives a non-null adView and
     * the loop draws again, while 0 or 2 ends it. The same value 4 under AppData key 1 is what
     * playSongAt checks.
     */
    private void playShuffled() {
        if (songs != null && songs.size() > 0) {
            int position;
            // pick a random entry that is not an ad
            while (true) {
                position = new Random().nextInt(songs.size());
                NativeExpressAdView adView = null;
                try {
                    adView = (NativeExpressAdView) songs.get(position);
                } catch (Exception e) {

                }
                if (adView == null) {
                    break;
                }
            }

            AppData.getInstance().put(1, 4);
            ((MainActivity) getActivity()).playSongsFromStart((Song) songs.get(position), playlistTitle, 4);
        }
    }

    /**
     * Asks for a name for a copy of this playlist, prefilled with "Copy of " plus the current
     * title, and forces the soft keyboard open. On Save, an empty name or an existing name only
     * shows a centred toast, and the dialog still closes. A valid name copies the playlist through
     * PlaylistDao and then pops the whole back stack.
     */
    private void saveAsPlaylist() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_save_as_playlist);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText("Copy of " + playlistTitle);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);

        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newPlaylistTitle = input.getText().toString();
                // The name is checked exactly as typed, with no trimming, so a name of only spaces
                // passes this test.
                if (newPlaylistTitle.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (playlistNameExists(newPlaylistTitle)) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    PlaylistDao.getInstance(getActivity()).copyPlaylist(playlistTitle, newPlaylistTitle);
                    Toast.makeText(getActivity(), R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();

                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Runs after all three outcomes, so the keyboard is hidden whether or not the copy
                // was made.
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        // Also covers dismissals that bypass both buttons, such as Back or a tap outside the
        // dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Utils.setKeyboardVisible(getActivity(), false);
            }
        });

        builder.show();
    }

    /**
     * Compares the tapped song with the CurrentSong under AppData key 2 on path, title and artist,
     * and requires AppData key 1 to hold 4. Example: song X tapped again while key 1 is 4 and X is
     * current opens PlayerActivity without restarting it; the same X with any other key 1 value
     * stores 4 and restarts playback through playSongs.
     */
    private void playSongAt(int position) {
        MainActivity activity = (MainActivity) getActivity();

        Song clickedSong = (Song) songs.get(position);
        CurrentSong currentSong = (CurrentSong) AppData.getInstance().get(2);
        int currentLocation = (Integer) AppData.getInstance().get(1);

        if (currentLocation == 4 &&
                clickedSong.getPath().equals(currentSong.getPath()) &&
                clickedSong.getTitle().equals(currentSong.getTitle()) &&
                clickedSong.getArtist().equals(currentSong.getArtist())
                ) {
            // user clicked on the currently playing song -> go back to player
            ((MainActivity) getActivity()).hideBannerLater();

            Intent intent = new Intent(activity, PlayerActivity.class);
            startActivity(intent);
            Utils.setKeyboardVisible(activity, false);
        } else {
            AppData.getInstance().put(1, 4);
            activity.playSongs((Song) songs.get(position), playlistTitle, 4);
        }
    }

    /**
     * Shows the toolbar overflow with two handled items; any other item returns false so it is not
     * consumed. Reflection reaches PopupMenu's private mPopup field to turn on the menu icons.
     */
    private void showMoreMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.ctm_playlist_more, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_shuffle_all:
                        playShuffled();
                        return true;

                    case R.id.menu_save_as:
                        saveAsPlaylist();
                        return true;

                    default:
                        break;
                }

                return false;
            }
        });

        try {
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper popup = (MenuPopupHelper) mPopup.get(popupMenu);
            popup.setForceShowIcon(true);
        } catch (Exception e) {
            // reflection failed; the menu is shown without icons
        }

        popupMenu.show();
    }

    /**
     * Linear scan that needs path, title and artist all equal. Example: a file whose tags were
     * edited after it was added to the playlist counts as missing, and loadSongs deletes its
     * entry.
     */
    private boolean containsSong(Song song, List<Song> songList) {
        boolean contains = false;
        for (int i = 0; i < songList.size(); i++) {
            Song songElement = songList.get(i);
            if (song.getPath().equals(songElement.getPath()) &&
                    song.getTitle().equals(songElement.getTitle()) &&
                    song.getArtist().equals(songElement.getArtist())
                    ) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Exact, case-sensitive match against every stored playlist name; "rock" and "Rock" count as
     * different names.
     */
    private boolean playlistNameExists(String playlistName) {
        boolean exists = false;
        List<Playlist> playlists = PlaylistDao.getInstance(getActivity()).getPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            if (playlistName.equals(playlists.get(i).getName())) {
                exists = true;
                break;
            }
        }

        return exists;
    }
}
