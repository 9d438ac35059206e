/*
 * Tests PlayerActivity, opened from the main screen's playing button while Bravo, the middle of
 * three 10-minute songs, plays. Helpers open and close the player as a user would, read views,
 * icons, toasts and popup rows, and build playlists through the popup and its name dialog. State
 * is then checked against the service and the playlist database. The tests cover the song display
 * and progress, controls and modes, favorites, playlists, the more menu, wallpaper, the sleep
 * timer, the queue page, closing the player, and the time arithmetic in Utils.
 */
package com.obralix.andlocalmusic;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.obralix.andlocalmusic.activities.*;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.utils.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static com.obralix.andlocalmusic.service.PlayerState.*;
import static com.obralix.andlocalmusic.service.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppFixture {

    /**
     * show() sets both fields each time the player opens, and close() destroys the controller and
     * resumes main.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    // Plays Bravo from the Songs tab, then opens the player by the playing button
    private void open() {
        for (String title : new String[]{"Alpha", "Bravo", "Charlie"}) {
            addSong("/m/" + title + ".mp3", "Art", "Alb", 600000);
        }
        startMain(true);
        // Clears any activity that startMain started, so that next() finds the player.
        shadowOf(main.get()).getNextStartedActivity();
        tapRow(list(main.get(), R.id.rv_song), 1);
        show();
    }

    private void show() {
        // A down and an up at the same spot is a tap on the playing button, which starts
        // PlayerActivity; next() checks that start and builds the activity.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.get().findViewById(R.id.fab_playing).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9, 9, 0));
        }
        player = (controller = next(main.get(), PlayerActivity.class)).get();
    }

    private void close() {
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Destroying the player and then resuming main lets main react to the closing, as when the
        // user comes back.
        controller.pause().stop().destroy();
        main.pause().resume();
        settle();
    }

    private <T extends View> T find(int id) {
        return player.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        settle();
    }

    private String text(int id) {
        return this.<TextView>find(id).getText().toString();
    }

    // The picture of an image view, or the background of another view
    private int icon(int id) {
        View view = find(id);
        // Gives the resource id of an image view's drawable, or of any other view's background,
        // such as the wallpaper layout.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private ListView popup() {
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void pick(int index) {
        // Clicks popup row index with no row view, passing the row index as the item id as well.
        popup().performItemClick(null, index, index);
        settle();
    }

    // "+" in the add-to-playlist popup, then a name and Add
    private void newPlaylist(String name) {
        // The last popup row is the plus item. The name goes into the first child of the dialog's
        // custom container.
        pick(popup().getCount() - 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void assertFavorite(boolean on) {
        assertEquals(on ? R.drawable.ic_favorite_2_active : R.drawable.ic_favorite_2, icon(R.id.ib_favorite));
    }

    private PlaylistDao dao() {
        return PlaylistDao.getInstance(app);
    }

    @Test
    public void showsTheSongItsPositionAndTurningArtwork() {
        open();
        assertEquals("Bravo", text(R.id.tv_song_title));
        assertEquals("Art", text(R.id.tv_song_artist));
        // 600000 ms is shown as 10:00.
        assertEquals("10:00", text(R.id.tv_duration));
        assertEquals(R.drawable.ic_img_song_default_big, icon(R.id.iv_song_avatar));
        assertNotNull(find(R.id.iv_song_avatar).getAnimation());
        String before = text(R.id.tv_position);
        // A minute of play changes the minutes of the position text but not its seconds part. The
        // seek bar sits at position / 6000 percent, within 1, since 6000 ms is 1% of 600000.
        idle(60000);
        assertNotEquals(before, text(R.id.tv_position));
        assertEquals(before.substring(2), text(R.id.tv_position).substring(2));
        assertEquals(service.getPosition() / 6000, this.<SeekBar>find(R.id.sb_progress).getProgress(), 1);

        // The player page rebuilt for the same song shows its artwork again
        close();
        // Sets an 8 x 8 PNG as Bravo's artwork.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        service.getCurrentSong().setArtwork(png.toByteArray());
        show();
        FragmentManager pages = player.getSupportFragmentManager();
        // Finds page 1 of the pager by the tag the fragment pager gives it. Detaching and
        // attaching it rebuilds its view, which must then show the artwork instead of the default
        // picture.
        Fragment page = pages.findFragmentByTag("android:switcher:" + R.id.vp_playlist + ":1");
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        assertNotEquals(R.drawable.ic_img_song_default_big, icon(R.id.iv_song_avatar));
    }

    @Test
    public void controlsAndModesDriveAndFollowTheService() {
        // Modes set before the player opens must already show in its icons at start.
        service.setShuffle(true);
        service.setRepeatMode(REPEAT_ALL);
        open();
        assertEquals(R.drawable.ic_shuffter_sel, icon(R.id.ib_shuffle));
        assertEquals(R.drawable.ic_repeat_all, icon(R.id.ib_repeat));
        click(R.id.ib_shuffle);
        assertFalse(service.isShuffle());
        assertEquals(R.drawable.ic_no_shuffter, icon(R.id.ib_shuffle));
        // Each repeat click steps through current, none, then all again. Each pair holds the
        // expected service mode and icon.
        Object[] cycle = {REPEAT_CURRENT, R.drawable.ic_repeat_one, REPEAT_NONE, R.drawable.ic_no_repeat,
                REPEAT_ALL, R.drawable.ic_repeat_all};
        for (int i = 0; i < 6; i += 2) {
            click(R.id.ib_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(cycle[i + 1], icon(R.id.ib_repeat));
        }

        click(R.id.ib_play);
        assertEquals(PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(R.id.ib_play));
        // Pausing also stops the artwork's turning animation.
        assertNull(find(R.id.iv_song_avatar).getAnimation());
        click(R.id.ib_play);
        assertEquals(STARTED, service.getPlayerState());
        assertEquals(R.drawable.ic_pause_max, icon(R.id.ib_play));

        // Charlie takes 1000 ms to prepare, so the loading indicator shows right after next and is
        // gone 1000 ms later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/m/Charlie.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 1000));
        find(R.id.ib_next).performClick();
        idle(10);
        assertEquals("Charlie", text(R.id.tv_song_title));
        assertEquals(View.VISIBLE, find(R.id.ib_progress).getVisibility());
        // A drag while the song loads seeks nothing, and the position goes on once it plays
        SeekBar bar = find(R.id.sb_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // A touch on the seek bar while the song is loading must not seek.
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        idle(1000);
        assertEquals(View.GONE, find(R.id.ib_progress).getVisibility());
        String before = text(R.id.tv_position);
        idle(60000);
        assertNotEquals(before, text(R.id.tv_position));
        click(R.id.ib_prev);
        assertEquals("Bravo", text(R.id.tv_song_title));

        drag.onStartTrackingTouch(bar);
        // 50% of 600000 ms seeks to 300000.
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(300000, service.getPosition());
    }

    @Test
    public void favoriteButtonAddsOrRemovesTheSong() {
        open();
        assertFavorite(false);
        // The toast, the icon and the Favorites playlist change together, and main's Favorites
        // list follows once the player closes.
        click(R.id.ib_favorite);
        toast("Added to Favorites");
        assertFavorite(true);
        assertEquals("/m/Bravo.mp3", dao().getPlaylistSongs("Favorites").get(0).getPath());
        close();
        assertEquals(1, list(main.get(), R.id.rv_favorite).getAdapter().getItemCount());

        show();
        assertFavorite(true);
        click(R.id.ib_favorite);
        toast("Removed from Favorites");
        assertFavorite(false);
        assertTrue(dao().getPlaylistSongs("Favorites").isEmpty());
        close();
        assertEquals(0, list(main.get(), R.id.rv_favorite).getAdapter().getItemCount());

        // A favorite is the same title, artist and path
        dao().addSongsToPlaylist(Arrays.asList(new Song(9, "Bravo", "Other", "Alb", "1", "/m/Bravo.mp3"),
                new Song(8, "Bravo", "Art", "Alb", "1", "/n/Bravo.mp3")), "Favorites");
        // One stored song differs in artist and the other in path, so neither matches Bravo and
        // the button stays off.
        show();
        assertFavorite(false);
    }

    @Test
    public void addToPlaylistAddsTheSongOrCreatesAPlaylist() {
        dao().createPlaylist("Mix");
        open();
        click(R.id.ib_add_to_playlist);
        // The rows are the existing Mix playlist and the plus item.
        assertEquals(2, popup().getCount());
        pick(0);
        toast("Added to playlist");
        assertEquals("/m/Bravo.mp3", dao().getPlaylistSongs("Mix").get(0).getPath());

        click(R.id.ib_add_to_playlist);
        // An empty name and a duplicate name are refused with toasts. Favorites is stored as
        // lowercase favorites, and creating Road brings the popup to four rows.
        newPlaylist("");
        toast("Please enter a playlist name");
        newPlaylist("Mix");
        toast("A playlist with this name already exists");
        newPlaylist("Favorites");
        assertNotNull(dao().getPlaylist("favorites"));
        assertNull(dao().getPlaylist("Favorites"));
        newPlaylist("Road");
        assertNotNull(dao().getPlaylist("Road"));
        assertEquals(4, popup().getCount());
    }

    @Test
    public void moreMenuAddsSetsTheRingtoneAndOpensEffects() {
        open();
        click(R.id.ib_more);
        // As the picks below use them, the four rows are 0 add to playlist, 1 favorite, 2 ringtone
        // and 3 sound effects.
        assertEquals(4, popup().getCount());
        pick(1);
        toast("Added to Favorites");
        assertEquals(1, dao().getPlaylistSongs("Favorites").size());
        click(R.id.ib_more);
        pick(0);
        assertEquals(2, popup().getCount());

        click(R.id.ib_more);
        pick(2);
        toast("[Bravo] is set as ringtone");
        // The ringtone URI must point at the media-store row for Bravo's path. That row's id is
        // not the same value as the service song's id.
        Cursor rows = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data='/m/Bravo.mp3'", null, null);
        assertTrue(rows.getCount() == 1 && rows.moveToFirst());
        assertNotEquals(service.getCurrentSong().getId(), rows.getString(0));
        assertEquals(rows.getLong(0), ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        rows.close();

        // The effects row starts an activity that carries the player's audio session id.
        click(R.id.ib_more);
        pick(3);
        assertEquals(service.getAudioSessionId(),
                shadowOf(player).getNextStartedActivity().getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // No equalizer answers
        shadowOf(app).checkActivities(true);
        // With activity checking on, nothing resolves the effects intent, so a toast says effects
        // are unsupported.
        click(R.id.ib_more);
        pick(3);
        toast("Sound effects are not supported on this device");

        // When the current list is Favorites, the more menu has three rows.
        service.setCurrentListName("Favorites");
        click(R.id.ib_more);
        assertEquals(3, popup().getCount());
    }

    @Test
    public void pickedWallpaperIsAppliedAndKept() {
        open();
        // The default wallpaper is bg1.
        assertEquals(R.drawable.bg1, icon(R.id.rl_app_bg));
        // The first pass picks wallpaper 2 in the chooser. The second backs out of the chooser,
        // and its result leaves bg2 in place; bg2 also survives reopening the player.
        for (boolean pickOne : new boolean[]{true, false}) {
            click(R.id.ib_bg);
            ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
            BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, request.intent).setup().get();
            if (pickOne) {
                chooser.findViewById(R.id.iv_bg_2).performClick();
            } else {
                chooser.onBackPressed();
            }
            assertTrue(chooser.isFinishing());
            // Hands the chooser's result code and intent back to the player as its activity
            // result.
            shadowOf(player).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            assertEquals(R.drawable.bg2, icon(R.id.rl_app_bg));
        }
        close();
        show();
        assertEquals(R.drawable.bg2, icon(R.id.rl_app_bg));
    }

    @Test
    public void timerDialogSetsOrCancelsTheSleepTimer() {
        open();
        click(R.id.ib_timer);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Sleep timer", dialog.getTitle().toString());
        // Item 2 is 30 minutes, or 1800000 ms.
        dialog.clickOnItem(2);
        toast("Music stops in 30 minutes");
        assertEquals(30 * 60000, service.getSleepTimer());
        idle(59500);
        find(R.id.ib_timer).performClick();
        idle(0);
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // 1800000 - 59500 = 1740500 ms, which is 29 minutes and half a second, shown as 29:00 with
        // the half second dropped.
        assertEquals("Sleep timer: 29:00 left", dialog.getTitle().toString());
        // Item 0 turns the timer off.
        dialog.clickOnItem(0);
        toast("Sleep timer off");
        assertEquals(0, service.getSleepTimer());
    }

    @Test
    public void queuePageMarksAndPlaysTheTappedSong() {
        open();
        // Page 0 is the queue, and the two indicator dots swap colours for it.
        this.<ViewPager>find(R.id.vp_playlist).setCurrentItem(0);
        assertEquals(R.drawable.dot_orange, icon(R.id.iv_playlist_indicator));
        assertEquals(R.drawable.dot_white, icon(R.id.iv_player_indicator));
        ListView queue = find(R.id.lv_playlist);
        assertMarked(queue, 1);
        // Tapping row 2 plays Charlie and moves the playing mark to that row.
        queue.performItemClick(null, 2, 2);
        settle();
        assertEquals(STARTED, service.getPlayerState());
        assertEquals("Charlie", text(R.id.tv_song_title));
        assertMarked(queue, 2);
    }

    /**
     * The queue must hold three rows, and only the row at playing shows the playing mark.
     */
    private static void assertMarked(ListView queue, int playing) {
        assertEquals(3, queue.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View mark = queue.getChildAt(i).findViewById(R.id.iv_row_playing);
            assertEquals(i == playing, mark.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void homeAndBackCloseThePlayer() {
        open();
        // Home finishes the player and leaves an interstitial pending. Back then closes a reopened
        // player without finishing main.
        click(R.id.ib_home);
        assertTrue(player.isFinishing() && Animations.interstitialPending);
        controller.pause().stop().destroy();
        show();
        close();
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void timeProgressAndSeekArithmeticAtStartAndEnd() {
        // Covers edge values. Zero time prints 00:00; progress is 0 at the start, 100 at the end,
        // and 0 for a zero duration instead of failing. Seeking to 0% and 100% maps to 0 and to
        // the full length.
        assertEquals("00:00", Utils.formatTime(0));
        assertEquals(0, Utils.calculateProgress(0, 600000));
        assertEquals(100, Utils.calculateProgress(600000, 600000));
        assertEquals(0, Utils.calculateProgress(5000, 0));
        assertEquals(0, Utils.calculateSeekPosition(0, 600000));
        assertEquals(600000, Utils.calculateSeekPosition(100, 600000));
    }
}
