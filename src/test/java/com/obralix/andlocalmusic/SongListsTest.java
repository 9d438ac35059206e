/*
 * Tests the Songs, Albums and Folders pages of the main screen. Songs are seeded by path, and main
 * starts with storage allowed or denied. Each page is read back as one space-joined string through
 * rows, tabs and titles, so one assertEquals covers a whole list. The ArtRetriever shadow hands
 * out embedded artwork by file path. page fetches page 0 directly, while other pages are found by
 * their pager fragment tag and laid out by hand so their rows bind. Checks also cover AppData slot
 * 0 (loaded songs), slot 3 (play queue) and the playback service.
 */
package com.obralix.andlocalmusic;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.Animations;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SongListsTest extends AppFixture {

    // The host's retriever, reading the artwork embedded in a file
    @Implements(MediaMetadataRetriever.class)
    public static class ArtRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Keyed by the data-source path. A path with no entry yields null, meaning no artwork.
         */
        static final Map<String, byte[]> ART = new HashMap<>();
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            // Kept so getEmbeddedPicture can look up the file last set.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return ART.get(path);
        }
    }

    @Test
    @Config(shadows = ArtRetriever.class)
    public void firstSyncStoresArtworkThatAReloadPutsBack() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap encoded as PNG bytes serves as Cover's artwork.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ArtRetriever.ART.put("/music/a/Cover.mp3", png.toByteArray());
        // refreshFragments, page(0) and settle together get the rows bound before they are read.
        start(true, "Cover", "Plain").refreshFragments();
        page(0);
        settle();

        List<Song> songs = (List<Song>) AppData.getInstance().get(0);
        // The artwork bytes are stored on the loaded Song itself.
        assertArrayEquals(png.toByteArray(), songs.get(0).getArtwork());
        assertEquals("Band", ((TextView) page(0).getChildAt(0).findViewById(R.id.tv_row_artist)).getText().toString());
        // Cover sorts before Plain, so row 0 shows the real artwork and row 1 the default.
        assertNotEquals(R.drawable.ic_img_song_default, art(0));
        assertEquals(R.drawable.ic_img_song_default, art(1));
    }

    @Test
    public void deniedStorageShowsTheEmptyStateAndKeepsNoSongs() {
        start(false, "Alpha");

        // With storage denied the list is empty.
        assertEquals("", rows(0));
        visible(View.VISIBLE, R.id.iv_song_no_song, R.id.tv_song_no_song, R.id.ll_ads_container_empty_song);
        assertTrue(((List<?>) AppData.getInstance().get(0)).isEmpty());
    }

    @Test
    public void searchMatchesIgnoringCaseAndClearOrBackCloseIt() {
        // Titles are seeded unsorted. The list orders them as "Alpha Beta alphabet": capitals come
        // first, since 'A' < 'B' < 'a'.
        TextView input = (TextView) start(true, "alphabet", "Beta", "Alpha").findViewById(R.id.actv_song_search_track);
        int[] title = {R.id.tv_song_title, R.id.ib_song_settings, R.id.ib_song_search};

        tap(R.id.ib_song_search);
        visible(View.GONE, title);
        visible(View.VISIBLE, R.id.rl_song_search);
        // "LPH" matches Alpha and alphabet, ignoring case.
        input.setText("LPH");
        assertEquals("Alpha alphabet", rows(0));
        input.setText("zz");
        assertEquals("", rows(0));
        visible(View.VISIBLE, R.id.iv_song_no_song, R.id.tv_song_no_song);

        // The first clear tap empties the text and restores the full list while the bar stays
        // open. A second tap with empty text closes it.
        tap(R.id.ib_song_clear_search_text);
        assertEquals("Alpha Beta alphabet", rows(0));
        visible(View.VISIBLE, R.id.rl_song_search);
        tap(R.id.ib_song_clear_search_text);
        visible(View.VISIBLE, title);
        visible(View.GONE, R.id.rl_song_search);

        tap(R.id.ib_song_search);
        input.setText("beta");
        assertEquals("Beta", rows(0));
        tap(R.id.ib_song_search_back);
        assertEquals("Alpha Beta alphabet", rows(0));
        visible(View.VISIBLE, title);
        visible(View.GONE, R.id.rl_song_search);
    }

    @Test
    public void pullRerunsTheTypedSearchOrReloadsTheMediaStore() throws Exception {
        TextView input = (TextView) start(true, "Beta", "Alpha").findViewById(R.id.actv_song_search_track);
        // Zeta is added after loading, so only a reload of the store can show it.
        addSong("/music/a/Zeta.mp3", "Band", "One", 600000);

        tap(R.id.ib_song_search);
        input.setText("et");
        // "et" also occurs in Zeta, yet only Beta shows. The rerun searches the list loaded at
        // start. The false result means the spinner stopped.
        assertFalse(pull());
        assertEquals("Beta", rows(0));
        input.setText("");
        // With the text empty, the pull reloads the store and Zeta appears.
        assertFalse(pull());
        assertEquals("Alpha Beta Zeta", rows(0));
    }

    @Test
    public void tapQueuesTheListOnceAndPlaysOrOpensThePlayingSong() {
        MainActivity activity = start(true, "Zulu", "Alpha", "Mike");
        // Clears intents sent while starting, so the null check below sees only taps.
        shadowOf(activity).clearNextStartedActivities();

        // In sorted order, row 1 is Mike.
        tapRow(page(0), 1);
        List<Song> queue = (List<Song>) AppData.getInstance().get(3);
        assertEquals("Alpha Mike Zulu", titles(queue));
        // The service plays the very list stored in slot 3.
        assertSame(queue, service.getSongList());
        assertEquals("Mike", service.getCurrentSong().getTitle());
        assertEquals(0, service.getSortOrder());
        assertTrue(service.isPlaying());

        tapRow(page(0), 2);
        // A second tap reuses the same queue instance.
        assertSame(queue, AppData.getInstance().get(3));
        assertEquals("Zulu", service.getCurrentSong().getTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Tapping the song already playing opens the player.
        tapRow(page(0), 2);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumsPageGroupsByAlbumAndPlaysTheTappedSongsGroup() {
        // Album One holds Zulu (folder x) and Alpha (folder y); album Two holds Mike (folder x).
        startGrouped();

        select(1);
        // Positions run 0 header One, 1 Alpha, 2 Zulu, 3 header Two, 4 Mike. Tapping 2 plays Zulu
        // and queues only album One.
        assertEquals("[One] Alpha Zulu [Two] Mike", rows(1));
        tapRow(page(1), 2);
        assertEquals("Alpha Zulu", titles((List<Song>) AppData.getInstance().get(3)));
        assertEquals("Alpha Zulu", titles(service.getSongList()));
        assertEquals("Zulu", service.getCurrentSong().getTitle());
        assertEquals(1, service.getSortOrder());
    }

    @Test
    public void selectedTabIsDrawnActiveAndRefreshedAndMarksThePlayingSong() {
        startGrouped();
        assertEquals("Songs*+ Albums Folders Favorites Playlists", tabs());
        // The Folders page shows nothing before it is selected.
        assertEquals("", rows(2));

        select(2);
        assertEquals("Songs Albums Folders*+ Favorites Playlists", tabs());
        assertEquals("[/music/x] Mike Zulu [/music/y] Alpha", rows(2));
        // Position 2 is Zulu, so the queue becomes folder x.
        tapRow(page(2), 2);
        assertEquals("Mike Zulu", titles(service.getSongList()));
        assertEquals("[/music/x] Mike Zulu* [/music/y] Alpha", rows(2));
        service.pause();
        settle();
        // Pausing clears the playing mark.
        assertEquals("[/music/x] Mike Zulu [/music/y] Alpha", rows(2));
    }

    @Test
    public void adAndHeaderRowsAreNotPlayableAndStayOutOfTheQueue() throws Exception {
        startGrouped();
        // Both ad rows show only once their ad views report a load.
        adLoaded(Animations.songListAdView);
        adLoaded(Animations.folderListAdView);
        settle();

        assertEquals("ad Alpha Mike Zulu", rows(0));
        // Row 0 is the ad, and tapping it plays nothing.
        tapRow(page(0), 0);
        assertNull(service.getCurrentSong());
        // Position 3 is Zulu; the queue leaves the ad out.
        tapRow(page(0), 3);
        assertEquals("Alpha Mike Zulu", titles((List<Song>) AppData.getInstance().get(3)));

        select(2);
        assertEquals("ad [/music/x] Mike Zulu* [/music/y] Alpha", rows(2));
        tapRow(page(2), 0);
        tapRow(page(2), 1);
        // The ad and header taps changed nothing, so the sort order is still the Songs page's 0.
        assertEquals(0, service.getSortOrder());
    }

    private MainActivity start(boolean allow, String... titles) {
        for (String title : titles) {
            // Each title becomes /music/a/<title>.mp3 by "Band" on album "One".
            addSong("/music/a/" + title + ".mp3", "Band", "One", 600000);
        }
        return startMain(allow);
    }

    private void startGrouped() {
        addSong("/music/x/Zulu.mp3", "Band", "One", 600000);
        addSong("/music/y/Alpha.mp3", "Band", "One", 600000);
        addSong("/music/x/Mike.mp3", "Band", "Two", 600000);
        startMain(true);
    }

    private void select(int page) {
        ((ViewPager) main.get().findViewById(R.id.viewpager)).setCurrentItem(page);
        settle();
    }

    private void tap(int id) {
        main.get().findViewById(id).performClick();
    }

    // The ad service fills the ad view: the listener the main screen set hears of it
    private static void adLoaded(View ad) throws Exception {
        // Walks up the class chain, since the listener field may be declared in a superclass. Only
        // fields typed exactly AdListener are fired.
        for (Class<?> type = ad.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == AdListener.class) {
                    field.setAccessible(true);
                    ((AdListener) field.get(ad)).onAdLoaded();
                }
            }
        }
    }

    // Pulls the Songs list down; answers whether the indicator still spins afterwards
    private boolean pull() throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) main.get().findViewById(R.id.srl_song);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Firing the listener directly does not start the spinner, so it is set first. The return
        // value then shows whether the screen turned it off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
        return layout.isRefreshing();
    }

    private RecyclerView page(int page) {
        if (page == 0) {
            return list(main.get(), R.id.rv_song);
        }
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
        View list = main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView();
        // Without an exact measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(720 | View.MeasureSpec.EXACTLY, 1280 | View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 720, 1280);
        return (RecyclerView) list;
    }

    // Headers in brackets, ad rows as "ad", songs by title with * when marked playing
    private String rows(int page) {
        RecyclerView list = page(page);
        String text = "";
        // Every adapter position is read, so every holder must be bound. A row that is itself a
        // TextView is a header; a row with no title view is an ad.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = (TextView) row.findViewById(R.id.tv_row_title);
            text += " " + (row instanceof TextView ? "[" + ((TextView) row).getText() + "]" : title == null ? "ad"
                    : title.getText() + (row.findViewById(R.id.iv_row_playing).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return text.trim();
    }

    // Tab titles, then * for the active icon and + for the active colour
    private String tabs() {
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.sliding_tabs);
        String text = "";
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            TextView title = (TextView) tab.findViewById(R.id.tv_tab_title);
            // The resource id the tab icon was created from is compared with the active icon for
            // that tab.
            int icon = shadowOf(((ImageView) tab.findViewById(R.id.iv_tab_icon)).getDrawable()).getCreatedFromResId();
            // "+" marks any text colour other than the inactive toolbar colour.
            text += " " + title.getText() + (icon == Animations.tabIconsActive[i] ? "*" : "")
                    + (title.getCurrentTextColor() == main.get().getResources().getColor(R.color.colorToolbarInactive) ? "" : "+");
        }
        return text.trim();
    }

    private static String titles(List<Song> songs) {
        String text = "";
        for (Song song : songs) {
            text += " " + song.getTitle();
        }
        return text.trim();
    }

    // The resource the artwork of a Songs row was drawn from
    private int art(int position) {
        View row = page(0).findViewHolderForAdapterPosition(position).itemView;
        // Compared by tests against ic_img_song_default to tell real artwork from the placeholder.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_row_art)).getDrawable()).getCreatedFromResId();
    }

    private void visible(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, main.get().findViewById(id).getVisibility());
        }
    }
}
