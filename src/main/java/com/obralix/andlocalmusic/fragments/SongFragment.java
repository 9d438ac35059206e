/*
 * Shows the device's music library as a list that can be searched and pulled to refresh. After the
 * view is created it waits one second, checks the storage permission, then queries MediaStore,
 * sorts the songs by title and stores the full list in AppData under key 0. It then copies that
 * list, plus whatever Utils.addHeaderAndBanners inserts, into the list the adapter displays.
 * Search filters the stored list by title and rewrites the same displayed list, so loading and
 * searching share that list, the adapter and the empty-state views. Tapping a song either reopens
 * the player for the song already playing, or publishes the displayed songs once as a queue and
 * asks MainActivity to play.
 */
package com.obralix.andlocalmusic.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.andlocalmusic.MainActivity;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.activities.SettingsActivity;
import com.obralix.andlocalmusic.adapters.SongAdapter;
import com.obralix.andlocalmusic.data.AdapterUpdateTask;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.data.SongSyncTask;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.DividerItemDecoration;
import com.obralix.andlocalmusic.utils.ItemClickHelper;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SongFragment extends android.support.v4.app.Fragment {

    private int pageNo;

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    /**
     * Backing list handed to the adapter by reference. It is cleared and refilled in place and
     * never reassigned, so the adapter sees the new contents after notifyDataSetChanged. It is
     * typed as Object because entries other than Song can be present, which is why the click
     * listener and toSongList check each item.
     */
    private List<Object> songs;

    private ImageButton settingsButton;
    private AutoCompleteTextView searchInput;

    private ProgressBar progressBar;
    private TextView noSongText;
    private ImageView noSongImage;
    private ViewGroup adsContainer;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set to true once the displayed songs have been published to AppData key 3 as the play queue.
     * It is reset to false whenever the displayed list is rebuilt with results, so the next tap
     * sends the new list.
     */
    private boolean queueSent = false;

    /**
     * Stores the page number in the arguments bundle, where onCreate reads it back; the framework
     * keeps arguments when it recreates a fragment.
     */
    public static SongFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SongFragment fragment = new SongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through newInstance; otherwise getArguments() returns
        // null.
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_song, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup toolbar
        setupToolbar();

        // Progress bar
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_song_loading);
        // MULTIPLY blends the toolbar colour into the spinner drawable, so its tint follows the
        // theme colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar),
                PorterDuff.Mode.MULTIPLY);

        // Set no song text & image
        noSongText = (TextView) getActivity().findViewById(R.id.tv_song_no_song);

        noSongImage = (ImageView) getActivity().findViewById(R.id.iv_song_no_song);
        // The ads container belongs to the empty state: loadSongs and showEmptyState show it only
        // when no songs are listed.
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_song);
        Utils.loadAds(adsContainer);

        // Get list of songs
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_song);

        // The adapter receives this same list object, and all later code mutates it in place.
        songs = new ArrayList<>();
        adapter = new SongAdapter(getActivity(), songs, 0);

        // RecyclerView: song
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_song);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemDecoration itemDecoration = new
                DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Add click listener to RecyclerView item
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Song items
                if (Utils.getItemType(songs, position) == 0) {
                    onSongClicked(position);
                }
            }
        });

        // Load information of device's songs and populate to list view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermissionAndLoad(false);
            }
        }, 1000);

        // Swipe refresh control
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshSongs posts its work to a Handler, so this line runs first. search or
                // loadSongs may then show the progress bar again, and each hides it itself when it
                // finishes.
                refreshSongs();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Installs the song toolbar as the action bar and switches it between title mode and search
     * mode. The search button hides the title, settings and search buttons and shows the search
     * field, while the back and clear buttons reverse that. It requires the host to be an
     * AppCompatActivity, and the settings listener requires MainActivity.
     */
    private void setupToolbar() {
        // Toolbar
        Toolbar toolbarSong = (Toolbar) getActivity().findViewById(R.id.tb_song);

        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbarSong);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Settings button
        settingsButton = (ImageButton) toolbarSong.findViewById(R.id.ib_song_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Settings activity
                ((MainActivity) getActivity()).hideBannerLater();

                Intent intentSettings = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intentSettings);
            }
        });

        // Heading title
        final TextView title = (TextView) toolbarSong.findViewById(R.id.tv_song_title);

        // Search views
        final RelativeLayout searchView = (RelativeLayout) toolbarSong.findViewById(R.id.rl_song_search);
        searchInput = (AutoCompleteTextView) toolbarSong.findViewById(R.id.actv_song_search_track);
        searchInput.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        // Any of these IME actions runs a search on the current text. Returning false leaves the
        // editor's default handling of the action in place.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    // Search for song
                    String query = searchInput.getText().toString();
                    search(query);
                }
                return false;
            }
        });
        // Every change searches at once, on the UI thread, over the whole stored list. Clearing
        // the text with setText(null) also fires this, and the empty query restores the full list
        // because every title contains the empty string.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Do nothing */ }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search for song
                search(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) { /* Do nothing */ }
        });

        // Search button
        final ImageButton searchButton = (ImageButton) toolbarSong.findViewById(R.id.ib_song_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start click animation
                v.startAnimation(Animations.clickAnimation);

                // Hide title
                settingsButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                title.setVisibility(View.GONE);

                // Show search bar
                searchView.setVisibility(View.VISIBLE);
                searchInput.requestFocus();

                // Show keyboard
                Utils.setKeyboardVisible(getActivity(), true);
            }
        });

        // Back button
        ImageButton searchBackButton = (ImageButton) toolbarSong.findViewById(R.id.ib_song_search_back);
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start click animation
                v.startAnimation(Animations.clickAnimation);

                // Remove all input text
                searchInput.setText(null);

                // Show title
                settingsButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);

                // Hide search bar
                searchView.setVisibility(View.GONE);

                // Hide keyboard
                Utils.setKeyboardVisible(getActivity(), false);
            }
        });

        // Button clear search input text
        ImageButton clearSearchTextButton = (ImageButton) toolbarSong.findViewById(R.id.ib_song_clear_search_text);
        clearSearchTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start click animation
                v.startAnimation(Animations.clickAnimation);

                // Clear search input text
                if (searchInput.getText() == null || searchInput.getText().toString().isEmpty()) {
                    // Show title
                    settingsButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);

                    // Hide search bar
                    searchView.setVisibility(View.GONE);

                    // Hide keyboard
                    Utils.setKeyboardVisible(getActivity(), false);
                }
                else {
                    searchInput.setText(null);
                }
            }
        });
    }

    /**
     * Request code 123 is matched in onRequestPermissionsResult, which loads with shouldSync true
     * when the permission is granted. When the permission is already held, shouldSync is passed
     * straight to loadSongs.
     */
    private void checkPermissionAndLoad(boolean shouldSync) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        }
        else {
            // Load songs from device
            loadSongs(shouldSync);
        }
    }

    /**
     * Filters the list in AppData key 0 with a case-insensitive substring match on the title and
     * keeps the stored order; for example, the query "Love" matches the title "lovely day". A list
     * must already be stored under key 0, since get(0) is iterated directly.
     */
    private void search(String query) {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Search
        List<Song> allSongs = (List<Song>) AppData.getInstance().get(0);
        List<Song> tempSongs = new ArrayList<>();
        for (Song s : allSongs) {
            if (s.getTitle().toLowerCase().contains(query.toLowerCase())) {
                tempSongs.add(s);
            }
        }

        // Viewing
        if (tempSongs.size() > 0) {
            songs.clear();
            songs.addAll(tempSongs);

            // Add header and banners
            Utils.addHeaderAndBanners(songs);

            // Clearing queueSent makes the next song tap publish this filtered list as the queue.
            queueSent = false;
            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
        }
        else {
            // Clear old search result
            songs.clear();

            // Add default no song image, text
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
        }

        // Notify data set changed
        adapter.notifyDataSetChanged();

        // Hide progress bar
        progressBar.setVisibility(View.GONE);
        // Also ends a pull-to-refresh, since refreshSongs sends a non-empty query through here.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs synchronously on the caller's thread. It queries MediaStore, sorts by title, stores the
     * full list in AppData key 0, rebuilds the displayed list and empty state, and resets the
     * other tabs. It then posts either an AdapterUpdateTask (no sync) or, one second later, a
     * SongSyncTask, both over the same song objects. With shouldSync true, queryDeviceSongs also
     * reads embedded artwork.
     */
    private void loadSongs(boolean shouldSync) {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Load songs
        final List<Song> allSongs = queryDeviceSongs(shouldSync);

        // Sort by title name
        Collections.sort(allSongs, new Comparator<Song>() {
            @Override
            public int compare(Song lhs, Song rhs) {
                return compareByTitle(lhs, rhs);
            }

            public int compareByTitle(Song lhs, Song rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        // Save songs to app data
        AppData.getInstance().put(0, allSongs);

        if (allSongs.size() > 0) {
            songs.clear();
            songs.addAll(allSongs);

            // Add header and banners
            Utils.addHeaderAndBanners(songs);

            queueSent = false;
            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }
        else {
            // Add default no song image, text
            songs.clear();
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }

        // Notify data set changed
        adapter.notifyDataSetChanged();

        // Hide progress bar
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        // Reset TabLayout
        ((MainActivity) getActivity()).resetTabsExcept(0);

        // Sync file
        if (!shouldSync) {
            // Update adapter only
            Handler h = new Handler();
            // Posted rather than run inline, so the task starts after this method returns. Both
            // tasks receive allSongs, the same list object stored in AppData.
            h.post(new Runnable() {
                @Override
                public void run() {
                    new AdapterUpdateTask(adapter, allSongs).execute();
                }
            });
        }
        else {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sync file
                    new SongSyncTask(getActivity(), allSongs).execute();
                }
            }, 1000);
        }
    }

    /**
     * Reads the rows marked IS_MUSIC from external MediaStore, in title-ascending order, and
     * builds one Song per row, taking the title from the file path via Utils.getTitleFromPath.
     * When shouldSync is true, each file is also opened with a single shared
     * MediaMetadataRetriever to copy its embedded artwork. Returns an empty list if the query
     * returns a null cursor.
     */
    private List<Song> queryDeviceSongs(boolean shouldSync) {
        List<Song>allSongs = new ArrayList<>();

        // Get metadata of songs
        MediaMetadataRetriever mmdr = new MediaMetadataRetriever();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Columns to retrieval
        String[] columns = new String[]{
                MediaStore.Audio.Media._ID,         //0
                MediaStore.Audio.Media.TITLE,       //1
                MediaStore.Audio.Media.ARTIST,      //2
                MediaStore.Audio.Media.ALBUM,       //3
                MediaStore.Audio.Media.DURATION,    //4
                MediaStore.Audio.Media.DATA,        //5
                MediaStore.Audio.Media.ALBUM_ID     //6
        };

        // Selection
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // Sorting method for MediaStore queries
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor songCursor = contentResolver.query(songUri, columns, selection, null, sortOrder);

        if (songCursor != null) {
            // Gets the value in each column for search
            songCursor.moveToFirst();
            while (!songCursor.isAfterLast()) {
                // Create song object
                int id = songCursor.getInt(songCursor.getColumnIndex(columns[0]));
                String artist = songCursor.getString(songCursor.getColumnIndex(columns[2]));
                String album = songCursor.getString(songCursor.getColumnIndex(columns[3]));
                String duration = songCursor.getString(songCursor.getColumnIndex(columns[4]));
                String path = songCursor.getString(songCursor.getColumnIndex(columns[5]));
                Long albumId = songCursor.getLong(songCursor.getColumnIndex(columns[6]));
                // Get 'title' from 'file path'
                String songTitle = Utils.getTitleFromPath(path);

                Song song = new Song(id, songTitle, artist, album, duration, path);
                song.setAlbumId(albumId);

                // Retrieve artwork if syncing
                if (shouldSync) {
                    // The labeled block lets a failed data source skip artwork with break artwork,
                    // while the song is still added to the list below.
                    artwork:
                    {
                        // Get cover art bytes
                        try {
                            // If the path-only overload throws, the overload that takes a header
                            // map is tried before this file's artwork is given up.
                            mmdr.setDataSource(path);
                        }
                        catch (Exception e1) {
                            try {
                                mmdr.setDataSource(path, new HashMap<String, String>());
                            }
                            catch (Exception e2) {
                                // Data source unavailable, skip artwork
                                break artwork;
                            }
                        }

                        try {
                            byte[] artworkBytes = mmdr.getEmbeddedPicture();
                            // setArtwork is skipped for null or zero-length data, so a file
                            // without embedded art leaves the song's artwork unset here.
                            if (artworkBytes != null && artworkBytes.length > 0) {
                                song.setArtwork(artworkBytes);
                            }
                        }
                        catch (Exception e3) {
                            // Artwork is optional
                        }
                    }
                }

                // Add to list
                allSongs.add(song);

                // Let the system know to move cursor to next item
                songCursor.moveToNext();
            }

            // Close cursor
            songCursor.close();
        }

        // Let go of the retriever's native resources and the last file it opened
        try {
            mmdr.release();
        }
        catch (Exception e) {
            // Nothing more is read from it
        }

        return allSongs;
    }

    /**
     * Redraws from the current displayed list without querying or filtering again.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads ads into the empty-state container again and redraws the list.
     */
    public void reloadAds() {
        Utils.loadAds(adsContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads from MediaStore without artwork sync and ignores the search text. It skips the
     * permission check, so the permission must already be held.
     */
    public void reloadSongs() {
        loadSongs(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 123, sent from checkPermissionAndLoad, is handled. A grant triggers
        // the only load that syncs artwork. A denial, or empty result arrays from an interrupted
        // request, stores an empty list and shows the empty state.
        switch (requestCode) {
            case 123:
                boolean shouldSync = true;
                // Check whether permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Load songs from device
                    loadSongs(shouldSync);
                }
                else {
                    showEmptyState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts to a Handler on the calling thread's looper. A non-empty search query runs the search
     * again on the stored list instead of querying MediaStore; otherwise the songs are reloaded
     * through the permission check without sync.
     */
    public void refreshSongs() {
        // Check whether search is executing
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String query = searchInput.getText().toString();
                if (!query.isEmpty()) {
                    search(query);
                }
                else {
                    // Reload songs
                    checkPermissionAndLoad(false);
                }
            }
        });
    }

    /**
     * Puts an empty list in AppData key 0, so a later search iterates it and finds nothing, then
     * shows the no-song views and ads and stops the refresh indicator.
     */
    private void showEmptyState() {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // Clear stored songs
        final List<Song> allSongs = new ArrayList<>();
        AppData.getInstance().put(0, allSongs);
        // Add default no song image, text
        songs.clear();
        noSongImage.setVisibility(View.VISIBLE);
        noSongText.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.VISIBLE);

        // Notify data set changed
        adapter.notifyDataSetChanged();

        // Hide refresh indicator
        swipeRefresh.setRefreshing(false);

        // Hide progress bar
        progressBar.setVisibility(View.GONE);
    }

    /**
     * While AppData key 1 equals 0, compares the tapped song with the CurrentSong in key 2 by
     * title, artist and album; on a match it only opens PlayerActivity. Otherwise it sets key 1 to
     * 0, publishes the displayed songs under key 3 if they were not yet sent, and calls
     * MainActivity.playSongs with the tapped song.
     */
    private void onSongClicked(int position) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // Song is selected
        final Song tempSong = (Song) songs.get(position);

        final CurrentSong curSong = (CurrentSong) AppData.getInstance().get(2);
        // Key 1 must already hold an Integer; the cast unboxes it, and unboxing an absent value
        // throws.
        final int songHandlerPageNo = (int) AppData.getInstance().get(1);
        if (songHandlerPageNo == 0
                && tempSong.getTitle().equals(curSong.getTitle())
                && tempSong.getArtist().equals(curSong.getArtist())
                && tempSong.getAlbum().equals(curSong.getAlbum())) {
            // Not create a new song handler and start a new play back session
            ((MainActivity) getActivity()).hideBannerLater();

            // Open Player
            Intent intentPlayer = new Intent(mainActivity, PlayerActivity.class);
            startActivity(intentPlayer);

            // Hide keyboard
            Utils.setKeyboardVisible(mainActivity, false);
        }
        else {
            AppData.getInstance().put(1, 0);

            if (!queueSent) {
                // The queue is built from the whole displayed list, so after a search it holds
                // only the matching songs. It is not sent again on later taps until a load or a
                // search with results clears queueSent.
                List<Song> convertedSongs = toSongList(songs);
                AppData.getInstance().put(3, convertedSongs);
                queueSent = true;
            }
            if (position >= 0 && position < songs.size()) {
                mainActivity.playSongs(
                        (Song) songs.get(position),
                        "",
                        0);
            }
        }
    }

    /**
     * Copies only the elements that cast to Song, in their original order, and skips the rest by
     * catching the cast failure. For example, a list holding a String followed by two Song objects
     * yields a list of those two songs.
     */
    private List<Song> toSongList(List<Object> items) {
        // This local name hides the songs field within this method.
        List<Song> songs = new ArrayList<>();
        for(int x=0; x < items.size(); x++) {
            Song s;
            try {
                s = (Song) items.get(x);
            }
            catch (Exception e) {
                continue;
            }
            songs.add(s);
        }
        return songs;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the search field still has focus when the fragment resumes, the keyboard is opened
        // again.
        if (searchInput.isFocused()) {
            // Opens keyboard to aid user
            Utils.setKeyboardVisible(getActivity(), true);
        }
    }
}
