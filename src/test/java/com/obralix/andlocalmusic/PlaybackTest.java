/*
 * Checks playback through the bound service and the main screen together. Songs are added to the
 * media store, then the Songs list is tapped or MainActivity's play methods are called. Results
 * are read from three places that must agree: the service, the AppData slots and the playing
 * button. A receiver registered before each test records every state broadcast, plus next or
 * previous broadcasts that carry no state, so tests can assert the exact order of player states.
 * Idling the looper moves song time, completion and the sleep timer forward.
 */
package com.obralix.andlocalmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.service.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obralix.andlocalmusic.service.PlayerState.*;

public class PlaybackTest extends AppFixture {

    /**
     * Broadcast log holding PlayerState values in arrival order, plus the string NEXT for each
     * broadcast without a state extra.
     */
    private final List<Object> heard = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("ACTION_PLAYER_CHANGE_STATE_ALM");
        filter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object state = intent.getSerializableExtra("PLAYER_STATE_ALM");
                heard.add(state != null ? state : "NEXT");
            }
        }, filter);
    }

    private void start(int durationMs, String... titles) {
        for (String title : titles) {
            addSong(path(title), "Art", "Alb", durationMs);
        }
        activity = startMain(true);
        // Drains any activity that startMain started, so later null checks see only what a tap
        // starts.
        shadowOf(activity).getNextStartedActivity();
    }

    private static String path(String title) {
        return "/m/" + title + ".mp3";
    }

    private void tap(int row) {
        tapRow(list(activity, R.id.rv_song), row);
    }

    /**
     * As the casts and asserts here use them, AppData slot 0 holds the device song list, slot 1
     * the list type and slot 2 the current song.
     */
    private Song device(int index) {
        return ((List<Song>) AppData.getInstance().get(0)).get(index);
    }

    private CurrentSong current() {
        return (CurrentSong) AppData.getInstance().get(2);
    }

    /**
     * The song must agree across the service's current song, its STARTED state and AppData's
     * current song.
     */
    private void assertPlaying(String title) {
        assertEquals(path(title), service.getCurrentSong().getPath());
        assertEquals(STARTED, service.getPlayerState());
        assertEquals(path(title), current().getPath());
    }

    private boolean inactiveIcon() {
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_playing);
        assertEquals(View.VISIBLE, fab.getVisibility());
        return shadowOf(fab.getDrawable()).getCreatedFromResId() == R.drawable.playing_icon_inactive;
    }

    // Lets the playing song run to its end
    private void finishSong() {
        // Idles for the remaining time plus 50 ms so the completion callback runs. For a 10000 ms
        // song at position 0 this is 10050 ms.
        idle(service.getDuration() - service.getPosition() + 50);
    }

    @Test
    public void playSongsQueuesTheListPlaysTheSongAndShowsThePlayingButton() {
        start(600000, "Alpha", "Bravo", "Charlie");
        View fab = activity.findViewById(R.id.fab_playing);
        assertEquals(View.GONE, fab.getVisibility());
        // Tapping row 1 queues all three device songs and plays the second one. List type 0 marks
        // the device list.
        tap(1);
        assertEquals(3, service.getSongList().size());
        assertPlaying("Bravo");
        assertFalse(inactiveIcon());
        assertEquals("Gif", fab.getContentDescription());
        assertEquals(0, AppData.getInstance().get(1));
        assertEquals(device(1).getId(), current().getId());
        assertEquals("Alb", current().getAlbum());
        assertTrue(current().isPlaying());
        // Pausing through the service must reach both the button icon and the current song's
        // playing flag.
        service.pause();
        settle();
        assertTrue(inactiveIcon());
        assertFalse(current().isPlaying());

        // The playlist holds Charlie, then Alpha. Playing Charlie from it queues just those two,
        // in that order, and stores list type 4 and the list name.
        PlaylistDao.getInstance(app).createPlaylist("Mix");
        PlaylistDao.getInstance(app).addSongsToPlaylist(Arrays.asList(device(2), device(0)), "Mix");
        activity.playSongs(device(2), "Mix", 4);
        settle();
        assertPlaying("Charlie");
        assertEquals(path("Alpha"), service.getSongList().get(1).getPath());
        assertEquals(2, service.getSongList().size());
        assertEquals(4, AppData.getInstance().get(1));
        assertEquals("Mix", current().getListName());
    }

    @Test
    public void theLoadedSongResumesUnlessPlayedFromStartOnce() {
        start(600000, "Alpha", "Bravo");
        tap(0);
        // A fresh song passes through idle, initialized, preparing and started, with each state
        // broadcast once.
        assertEquals(Arrays.<Object>asList(IDLE, INITIALIZED, PREPARING, STARTED), heard);
        assertEquals(600000, service.getDuration());
        idle(5000);
        service.pause();
        service.seekTo(42000);
        idle(10);
        assertEquals(42000, service.getPosition());
        heard.clear();
        // Playing the paused song again only resumes it: one STARTED broadcast, and the position
        // stays at or past 42000.
        activity.playSongs(device(0), "", 0);
        settle();
        assertEquals(Arrays.<Object>asList(STARTED), heard);
        assertTrue(service.getPosition() >= 42000);

        // playSongsFromStart prepares the song anew and starts under 5000 ms. It does not persist:
        // the next plain playSongs resumes without PREPARING at over 5000 ms.
        activity.playSongsFromStart(device(0), "", 0);
        settle();
        assertTrue(heard.contains(PREPARING));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 5000);
        idle(5000);
        service.pause();
        heard.clear();
        activity.playSongs(device(0), "", 0);
        settle();
        assertFalse(heard.contains(PREPARING));
        assertTrue(service.getPosition() > 5000);

        // After resetPlayer the position is 0, and playSongs prepares the song again.
        service.resetPlayer();
        assertEquals(0, service.getPosition());
        activity.playSongs(device(0), "", 0);
        settle();
        assertTrue(heard.contains(PREPARING));
        assertTrue(service.getPosition() < 5000);
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsAndShuffleNextPicksAnotherSong() {
        start(600000, "Alpha", "Bravo", "Charlie");
        tap(2);
        // From Charlie, the last song, next wraps to Alpha and previous wraps back to Charlie.
        service.playNext();
        settle();
        assertPlaying("Alpha");
        service.playPrevious();
        settle();
        assertPlaying("Charlie");
        service.playPrevious();
        settle();
        assertPlaying("Bravo");

        service.setShuffle(true);
        HashSet<String> picked = new HashSet<>();
        // With shuffle on, 40 next calls from Alpha must reach both Bravo and Charlie and never
        // Alpha itself.
        for (int i = 0; i < 40; i++) {
            service.setCurrentSong(device(0));
            service.playNext();
            picked.add(service.getCurrentSong().getPath());
        }
        assertEquals(new HashSet<>(Arrays.asList(path("Bravo"), path("Charlie"))), picked);
    }

    @Test
    public void onCompletionEachRepeatModeActsAtTheLastSong() {
        start(10000, "Alpha", "Bravo", "Charlie");
        tap(2);
        // Repeat current replays Charlie through PREPARING with no NEXT broadcast. Repeat all then
        // wraps from the last song to Alpha and does broadcast NEXT.
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        heard.clear();
        finishSong();
        assertPlaying("Charlie");
        assertTrue(heard.contains(PREPARING));
        assertFalse(heard.contains("NEXT"));

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        finishSong();
        assertPlaying("Alpha");
        assertTrue(heard.contains("NEXT"));

        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        // Repeat none moves from Bravo to Charlie, then stops at the last song in COMPLETED. It
        // stays on Charlie with the button inactive.
        tap(1);
        finishSong();
        assertPlaying("Charlie");
        finishSong();
        assertEquals(COMPLETED, service.getPlayerState());
        assertEquals(path("Charlie"), service.getCurrentSong().getPath());
        assertTrue(inactiveIcon());
        assertFalse(current().isPlaying());
    }

    @Test
    public void aSongThatCannotBeOpenedBroadcastsErrorAndMainResetsThePlayer() {
        start(600000, "Alpha", "Bravo");
        // Opening Bravo's path throws, so its tap yields IDLE, ERROR, IDLE: the error is reported
        // and main resets the player to idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path("Bravo")), new IOException());
        // Alpha plays and pauses first, so the failing tap replaces a song that is already loaded.
        tap(0);
        service.pause();
        settle();
        heard.clear();
        tap(1);
        assertEquals(Arrays.<Object>asList(IDLE, ERROR, IDLE), heard);
        assertEquals(IDLE, service.getPlayerState());
        assertTrue(inactiveIcon());
        assertFalse(current().isPlaying());
    }

    @Test
    public void theSleepTimerPausesWhenItRunsOutAndZeroCancelsIt() {
        start(600000, "Alpha");
        tap(0);
        // With a 60000 ms timer, 40000 ms remain after 20000 ms. After the other 40000 ms playback
        // pauses and the timer reads 0.
        service.setSleepTimer(60000);
        idle(20000);
        assertEquals(40000, service.getSleepTimer());
        idle(40000);
        assertEquals(PAUSED, service.getPlayerState());
        assertEquals(0, service.getSleepTimer());
        assertTrue(inactiveIcon());

        service.play();
        service.setSleepTimer(60000);
        // Setting 0 cancels the running timer, so the song is still playing 70000 ms later.
        service.setSleepTimer(0);
        assertEquals(0, service.getSleepTimer());
        idle(70000);
        assertEquals(STARTED, service.getPlayerState());
    }

    @Test
    public void tappingThePlayingSongOpensThePlayerAndAnotherSongPlays() {
        start(600000, "Alpha", "Bravo");
        tap(0);
        // The first tap plays the song without opening anything. A second tap on the playing row
        // opens PlayerActivity with no state broadcast, and a tap on another row plays that song
        // without opening the player.
        assertNull(shadowOf(activity).getNextStartedActivity());
        heard.clear();
        tap(0);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(heard.isEmpty());
        assertPlaying("Alpha");
        tap(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertPlaying("Bravo");
    }
}
