package com.obralix.andlocalmusic.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.obralix.andlocalmusic.models.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bound service that plays the queue with a MediaPlayer. Every state change is broadcast as
 * ACTION_PLAYER_CHANGE_STATE_ALM with the PlayerState under PLAYER_STATE_ALM; a move to another
 * song made by the service itself is broadcast as ACTION_NEXT_PREV_FROM_SERVICE_ALM.
 */
public class MusicServiceLocal extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public class ServiceBinder extends Binder {
        public MusicServiceLocal getService() {
            return MusicServiceLocal.this;
        }
    }

    private final IBinder binder = new ServiceBinder();
    private final Handler handler = new Handler();
    private final Random random = new Random();

    private MediaPlayer player;
    private PlayerState playerState = PlayerState.IDLE;

    // Queue
    private List<Song> songList = new ArrayList<>();
    private Song currentSong;
    // The song whose file the player holds, null after a reset or an error
    private Song loadedSong;
    private String currentListName;
    private int sortOrder;

    // Modes
    private boolean playFromStart;
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

    // Sleep timer end, on the elapsed-realtime clock; 0 when no timer runs
    private long sleepTimerEnd;
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            sleepTimerEnd = 0;
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sleepRunnable);
        player.release();
        setState(PlayerState.RELEASE);
        super.onDestroy();
    }

    private void setState(PlayerState state) {
        playerState = state;
        Intent intent = new Intent("ACTION_PLAYER_CHANGE_STATE_ALM");
        intent.putExtra("PLAYER_STATE_ALM", state);
        sendBroadcast(intent);
    }

    // The player holds a prepared song in these states
    private boolean isPrepared() {
        return loadedSong != null && (playerState == PlayerState.STARTED
                || playerState == PlayerState.PAUSED || playerState == PlayerState.COMPLETED);
    }

    /**
     * Plays the current song. The song already loaded is resumed, unless setPlayFromStart(true)
     * was called since, which loads it again from its start once.
     */
    public void playSong() {
        if (currentSong == null) {
            return;
        }
        if (!playFromStart && isPrepared() && loadedSong.getPath().equals(currentSong.getPath())) {
            play();
            return;
        }
        playFromStart = false;
        loadedSong = null;
        try {
            player.reset();
            setState(PlayerState.IDLE);
            player.setDataSource(currentSong.getPath());
            setState(PlayerState.INITIALIZED);
            loadedSong = currentSong;
            setState(PlayerState.PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            loadedSong = null;
            setState(PlayerState.ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = getCurrentSongIndex();
        if (repeatMode == RepeatMode.REPEAT_CURRENT) {
            moveTo(currentSong);
        } else if (repeatMode == RepeatMode.REPEAT_ALL || index < songList.size() - 1) {
            moveTo(songList.get(nextIndex()));
            sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        } else {
            setState(PlayerState.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        loadedSong = null;
        setState(PlayerState.ERROR);
        // Handled: no completion follows
        return true;
    }

    public void play() {
        if (isPrepared()) {
            player.start();
            setState(PlayerState.STARTED);
        } else {
            playSong();
        }
    }

    public void pause() {
        if (playerState == PlayerState.STARTED) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.STARTED;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public void resetPlayer() {
        player.reset();
        loadedSong = null;
        setState(PlayerState.IDLE);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    // Next and previous wrap at the ends of the queue; with shuffle, next is another song at random
    private int nextIndex() {
        int size = songList.size();
        int index = getCurrentSongIndex();
        if (shuffle && size > 1) {
            int next;
            do {
                next = random.nextInt(size);
            } while (next == index);
            return next;
        }
        return (index + 1) % size;
    }

    // Starts the song from its beginning, even when it is the one loaded
    private void moveTo(Song song) {
        currentSong = song;
        playFromStart = true;
        playSong();
    }

    public void playNext() {
        if (!songList.isEmpty()) {
            moveTo(songList.get(nextIndex()));
        }
    }

    public void playPrevious() {
        if (!songList.isEmpty()) {
            int size = songList.size();
            moveTo(songList.get((Math.max(getCurrentSongIndex(), 0) - 1 + size) % size));
        }
    }

    /**
     * The current song's place in the queue, by path; -1 when it is not there.
     */
    private int getCurrentSongIndex() {
        if (currentSong != null) {
            for (int i = 0; i < songList.size(); i++) {
                if (currentSong.getPath().equals(songList.get(i).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Pauses playback when the time has run out; 0 cancels the timer.
     */
    public void setSleepTimer(long miliseconds) {
        handler.removeCallbacks(sleepRunnable);
        sleepTimerEnd = 0;
        if (miliseconds > 0) {
            sleepTimerEnd = SystemClock.elapsedRealtime() + miliseconds;
            handler.postDelayed(sleepRunnable, miliseconds);
        }
    }

    /**
     * The time left before the sleep timer pauses playback; 0 when none runs.
     */
    public long getSleepTimer() {
        return sleepTimerEnd == 0 ? 0 : Math.max(0, sleepTimerEnd - SystemClock.elapsedRealtime());
    }

    public void setSongList(List<Song> songList) {
        this.songList = songList != null ? songList : new ArrayList<Song>();
    }

    public List<Song> getSongList() {
        return songList;
    }

    public void setCurrentSong(Song currentSong) {
        this.currentSong = currentSong;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentListName(String currentListName) {
        this.currentListName = currentListName;
    }

    public String getCurrentListName() {
        return currentListName;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setPlayFromStart(boolean playFromStart) {
        this.playFromStart = playFromStart;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }
}
