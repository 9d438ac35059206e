/*
 * Tests the Favorites and Playlists tabs of the main screen. start seeds three songs and keeps the
 * shared dao; tests then seed playlists straight through that dao and drive tab 3 (Favorites) or
 * tab 4 (Playlists). Checks cover rows on screen, the playback service's current song and list,
 * toasts, and the paths stored per playlist. pick steps main through pause and stop, works the
 * add-songs screen, then restarts and resumes main. This mirrors leaving the screen and coming
 * back.
 */
package com.obralix.andlocalmusic;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.activities.PlaylistAddSongActivity;
import com.obralix.andlocalmusic.activities.SettingsActivity;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.Song;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistsTest extends AppFixture {

    /**
     * Set by start, or directly in the last test; playlist and paths need it set first.
     */
    private PlaylistDao dao;

    /**
     * Three songs with distinct folders, artists and albums, so later checks can tell them apart
     * by path, title or artist.
     */
    private MainActivity start() {
        addSong("/m/a/Alpha.mp3", "Ann", "One", 600000);
        addSong("/m/b/Beta.mp3", "Bob", "Two", 600000);
        addSong("/m/c/Gamma.mp3", "Cid", "Three", 600000);
        dao = PlaylistDao.getInstance(app);
        return startMain(true);
    }

    private Song dev(String title) {
        // Searches the song list held in AppData slot 0, which is where loaded songs live. Returns
        // null when no loaded song has that title.
        for (Song s : (List<Song>) AppData.getInstance().get(0)) {
            if (s.getTitle().equals(title)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Songs are appended in argument order, and the row and path checks depend on that order.
     */
    private void playlist(String name, Song... songs) {
        dao.createPlaylist(name);
        dao.addSongsToPlaylist(asList(songs), name);
    }

    private void tab(int page) {
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(page);
        settle();
    }

    /**
     * Only attached child views are read, which with three songs is every row.
     */
    private List<String> rows(int id) {
        RecyclerView rv = list(main.get(), id);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> paths(String name) {
        List<String> paths = new ArrayList<>();
        for (Song s : dao.getPlaylistSongs(name)) {
            paths.add(s.getPath());
        }
        return paths;
    }

    // Taps rows by text in lv, or in the popup shown last when lv is null
    private void tap(ListView lv, String... texts) {
        // The last window view is taken as the popup opened most recently.
        if (lv == null) {
            List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
            lv = find(views.get(views.size() - 1), ListView.class);
        }
        for (String t : texts) {
            for (int i = 0; i < lv.getCount(); i++) {
                // The text is used as a regex and may be followed by " - " and anything. For
                // example "Alpha" matches both "Alpha" and "Alpha - Ann". Every matching row is
                // clicked, not just the first.
                if (lv.getItemAtPosition(i).toString().matches(t + "( - .*)?")) {
                    lv.performItemClick(null, i, i);
                }
            }
        }
        settle();
    }

    // Ticks songs on the add-songs screen, taps Done and returns
    private void pick(String... titles) {
        main.pause().stop();
        ActivityController<PlaylistAddSongActivity> add = next(main.get(), PlaylistAddSongActivity.class);
        tap((ListView) add.get().findViewById(R.id.lv_add_song), titles);
        add.get().findViewById(R.id.btn_add_song_done).performClick();
        // Done must close the add screen before main comes back.
        assertTrue(add.get().isFinishing());
        main.restart().start().resume();
        settle();
    }

    private void started(Class<?> type) {
        // getNextStartedActivity also removes that intent from the shadow's queue, so each intent
        // is checked once.
        assertEquals(type.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private ListView preview() {
        return (ListView) main.get().findViewById(R.id.lv_pl_preview);
    }

    private void open(String name) {
        tap(preview(), name);
        assertEquals(name, ((TextView) main.get().findViewById(R.id.tv_pl_detail_title)).getText().toString());
    }

    private void more(String item) {
        main.get().findViewById(R.id.ib_pl_detail_more).performClick();
        tap(null, item);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search: descendants are searched before the view itself, so the first match
        // in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(v) ? type.cast(v) : null;
    }

    @Test
    public void favoritesTabEmptyStateAddScreenPullToRefreshAndSettings() throws Exception {
        MainActivity activity = start();
        tab(3);
        // No Favorites playlist exists yet, so the empty-state text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_favorite_no_song).getVisibility());
        activity.findViewById(R.id.ib_favorite_settings).performClick();
        started(SettingsActivity.class);

        activity.findViewById(R.id.ib_favorite_add).performClick();
        // Gamma is ticked before Alpha, but the rows come out as Alpha, Gamma. Tap order does not
        // decide the stored order.
        pick("Gamma", "Alpha");
        assertEquals(asList("Alpha", "Gamma"), rows(R.id.rv_favorite));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_favorite_no_song).getVisibility());

        // Beta is written behind the tab's back, so only a refresh can show it.
        dao.addSongsToPlaylist(asList(dev("Beta")), "Favorites");
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.srl_favorite))).onRefresh();
        settle();
        // Beta lands after the existing two rows.
        assertEquals(asList("Alpha", "Gamma", "Beta"), rows(R.id.rv_favorite));
    }

    @Test
    public void favoriteTapPlaysFavoritesThenOpensPlayerWhoseRemovalTheTabShows() {
        MainActivity activity = start();
        playlist("Favorites", dev("Alpha"), dev("Beta"));
        tab(3);
        // Row 1 is Beta, and playing it queues the whole two-song Favorites list.
        tapRow(list(activity, R.id.rv_favorite), 1);
        assertEquals("Beta", service.getCurrentSong().getTitle());
        assertEquals("Favorites", service.getCurrentListName());
        assertEquals(2, service.getSongList().size());
        assertTrue(service.isPlaying());

        // A second tap on the song already playing opens the player instead of restarting it.
        tapRow(list(activity, R.id.rv_favorite), 1);
        main.pause().stop();
        ActivityController<PlayerActivity> player = next(activity, PlayerActivity.class);
        player.get().findViewById(R.id.ib_favorite).performClick();
        player.pause().stop().destroy();
        main.restart().start().resume();
        settle();
        // Unfavoriting in the player drops Beta from the tab once main resumes.
        assertEquals(asList("Alpha"), rows(R.id.rv_favorite));
    }

    @Test
    public void playlistsTabOpensOneAndGoesBackByButtonAndKey() {
        MainActivity activity = start();
        playlist("Road", dev("Gamma"), dev("Alpha"));
        playlist("Calm", dev("Beta"));
        tab(4);
        assertEquals(2, preview().getCount());
        // Calm sits second because Road was created first.
        assertEquals("Calm", preview().getItemAtPosition(1));
        open("Road");
        assertEquals(asList("Gamma", "Alpha"), rows(R.id.rv_pl_detail));
        activity.findViewById(R.id.ib_pl_detail_back).performClick();
        settle();
        // Closing the detail removes its list from the hierarchy, so the lookup finds nothing.
        assertNull(activity.findViewById(R.id.rv_pl_detail));
        open("Calm");
        assertEquals(asList("Beta"), rows(R.id.rv_pl_detail));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertNull(activity.findViewById(R.id.rv_pl_detail));
    }

    @Test
    public void playlistTapPlaysOrOpensPlayerAddsOnceAndShufflesFromStart() {
        MainActivity activity = start();
        playlist("Road", dev("Beta"), dev("Alpha"));
        tab(4);
        open("Road");
        tapRow(list(activity, R.id.rv_pl_detail), 0);
        assertEquals("Beta", service.getCurrentSong().getTitle());
        assertEquals("Road", service.getCurrentListName());
        // Tapping the song already playing opens the player.
        tapRow(list(activity, R.id.rv_pl_detail), 0);
        started(PlayerActivity.class);

        activity.findViewById(R.id.ib_pl_detail_add).performClick();
        pick("Alpha", "Gamma");
        // Alpha is already in Road, so only Gamma is appended.
        assertEquals(asList("Beta", "Alpha", "Gamma"), rows(R.id.rv_pl_detail));

        // A pick of the paused song must restart it, not resume it
        for (int i = 0; i < 10; i++) {
            idle(5000);
            service.pause();
            more("Shuffle all");
            assertEquals("Road", service.getCurrentListName());
            assertTrue(service.isPlaying() && service.getPosition() < 4000);
        }
    }

    @Test
    public void saveAsRefusesEmptyOrExistingNameElseCopiesInOrder() {
        MainActivity activity = start();
        playlist("Road", dev("Gamma"), dev("Alpha"), dev("Beta"));
        playlist("Calm", dev("Beta"));
        tab(4);
        open("Road");
        // Each pair is the typed name and the expected toast. An empty name and an existing name
        // are refused; the last one copies.
        String[][] cases = {{"", "Please enter a playlist name"}, {"Calm", "A playlist with this name already exists"},
                {"Copy of Road", "Playlist copied"}};
        for (String[] c : cases) {
            more("Save as");
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
            // Every time it opens, the dialog is prefilled with "Copy of Road".
            assertEquals("Copy of Road", input.getText().toString());
            input.setText(c[0]);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A successful copy also closes the detail view.
        assertNull(activity.findViewById(R.id.rv_pl_detail));
        assertEquals("Copy of Road", preview().getItemAtPosition(2));
        // The copy keeps Road's order: Gamma, Alpha, Beta.
        assertEquals(asList("/m/c/Gamma.mp3", "/m/a/Alpha.mp3", "/m/b/Beta.mp3"), paths("Copy of Road"));
    }

    @Test
    public void pruningKeepsExistingFavoritesByPathPlaylistSongsByPathTitleArtist() {
        start();
        // Same id and path as Beta but artist "X".
        Song otherArtist = new Song(Integer.parseInt(dev("Beta").getId()), "Beta", "X", "Two", "1", "/m/b/Beta.mp3");
        // A path that none of the seeded songs has.
        Song gone = new Song(9, "Gamma", "Cid", "Three", "1", "/gone/Gamma.mp3");
        // Same path, title and artist as Alpha but id 99.
        Song alphaOtherId = new Song(99, "Alpha", "Ann", "One", "1", "/m/a/Alpha.mp3");
        playlist("Favorites", dev("Alpha"), otherArtist, gone, dev("Gamma"));
        playlist("Mix", gone, alphaOtherId, otherArtist, dev("Gamma"));
        tab(3);
        // Favorites keep entries whose path is on the device, otherArtist included, and drop gone.
        assertEquals(asList("Alpha", "Beta", "Gamma"), rows(R.id.rv_favorite));
        tab(4);
        open("Mix");
        // Mix also needs title and artist to match. otherArtist goes, while alphaOtherId stays
        // despite its id.
        assertEquals(asList("Alpha", "Gamma"), rows(R.id.rv_pl_detail));
    }

    @Test
    public void removalByTitleTakesAllOfThatTitleByPathOnlyThatFile() {
        // No activity is needed; the dao is used on its own.
        dao = PlaylistDao.getInstance(app);
        Song alpha = song("/m/a/Alpha.mp3");
        playlist("Favorites", alpha, song("/m/b/Beta.mp3"), song("/m/x/Alpha.mp3"));
        playlist("Road", alpha, song("/m/x/Alpha.mp3"));
        // Removing by title drops both Alpha files, whatever their folder.
        dao.removeSong("Alpha", "Favorites");
        assertEquals(asList("/m/b/Beta.mp3"), paths("Favorites"));
        // Removing by path drops only /m/a/Alpha.mp3.
        dao.removeSongFromPlaylist("/m/a/Alpha.mp3", "Road");
        assertEquals(asList("/m/x/Alpha.mp3"), paths("Road"));
    }
}
