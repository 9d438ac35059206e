/*
 * Runs the full-screen player screen on top of a MusicServiceLocal that is bound in onStart and
 * unbound in onStop. Button clicks call the service directly, and the service reports back through
 * two broadcasts that lead to onPlayerStateChanged or updateSongInfo; a handler loop copies the
 * play position onto a percent-based seek bar. Most helpers read musicService, which stays null
 * until onServiceConnected, so that callback paints the icons, song info and player state in one
 * pass. Favorites and user playlists are read and written through PlaylistDao. Banner ad listeners
 * move the control panel's bottom margin between 0 and 65 dp.
 */
package com.obralix.andlocalmusic.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.adapters.PlaylistPagerAdapter;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.fragments.FavoriteFragment;
import com.obralix.andlocalmusic.fragments.PlayingPlaylistFragment;
import com.obralix.andlocalmusic.fragments.PlaylistFragment;
import com.obralix.andlocalmusic.fragments.TimerDialogFragment;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Playlist;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.service.MusicServiceLocal;
import com.obralix.andlocalmusic.service.PlayerState;
import com.obralix.andlocalmusic.service.RepeatMode;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen player with two pages: PLAYLIST_PAGE lists the playing playlist and PLAYER_PAGE
 * holds the player. It binds to MusicServiceLocal between onStart and onStop and mirrors the
 * service state through broadcasts and a 250 ms progress poll.
 */
public class PlayerActivity extends AppCompatActivity implements PlayingPlaylistFragment.PlaylistListener {

    // View pager
    private ViewPager viewPager;
    /**
     * Dot indicators for the two pages. onPageSelected paints the selected page's dot orange and
     * the other white, and onCreate starts with the player dot orange because the pager opens on
     * PLAYER_PAGE.
     */
    private ImageView playlistIndicator ;
    private ImageView playerIndicator;

    // Controls
    private TextView titleView;
    private TextView artistView;
    private TextView positionView;
    private TextView durationView;

    /**
     * Shows play or pause according to the last state handled by onPlayerStateChanged, not
     * according to clicks, so the icon changes only once the service broadcasts its new state.
     */
    private ImageButton playButton;
    /**
     * Visible from PREPARING until STARTED or ERROR arrives in onPlayerStateChanged.
     */
    private ProgressBar loadingIndicator;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton favoriteButton;
    private ImageButton addToPlaylistButton;

    /**
     * Works in percent: onSongSelected sets max to 100, progress comes from
     * Utils.calculateProgress and setBufferProgress fixes secondary progress at 100.
     */
    private SeekBar progressBar;

    // Pages
    private final int PLAYLIST_PAGE = 0;
    /**
     * These indexes follow the pager adapter's page order. PLAYLIST_PAGE is also the position
     * written into the fragment tag that refreshPlaylistFragment builds.
     */
    private final int PLAYER_PAGE = 1;

    // Util
    private Handler handler = new Handler();
    /**
     * Track length taken from the current Song by updateSongInfo, or 0 when it cannot be parsed.
     * Both the drag preview and the progress poll scale against it.
     */
    private int songDuration;
    /**
     * True from a successful bindService until onStop. progressRunnable reschedules itself only
     * while this is set, and onStop checks it so unbindService runs once per bind.
     */
    private boolean isServiceBound = false;

    // Music service
    private MusicServiceLocal musicService;
    /**
     * Built on the first onStart and reused on every later start.
     */
    private Intent serviceIntent;

    // Player ready to accept play and seek actions.
    private boolean isPlaybackReady = true;

    // Background of the player screen
    private RelativeLayout backgroundLayout;

    /**
     * Panel with the playback controls. Its bottom margin is 65 dp while a banner shows below it
     * and 0 otherwise.
     */
    private RelativeLayout controlLayout;
    /**
     * Holds the shared banner. When a banner is already loaded it stays hidden for the first 900
     * ms.
     */
    private ViewGroup adContainer;
    /**
     * Counts reloads of the shared banner after failed loads, per activity instance. It starts at
     * 0, so at most five reloads are tried before the banner is hidden.
     */
    private int adRetryCount;

    // Anchor view for popup menu
    public View anchorView;

    /**
     * OnCreate method.
     * Create fragments and register listeners.
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the fragment manager restores no
        // fragments, so the pager adapter builds its pages anew on each creation.
        super.onCreate(null);

        setContentView(R.layout.activity_player);

        // Any exception while setting up views, ads or listeners is caught at the end of onCreate,
        // and the activity finishes.
        try{
            controlLayout = (RelativeLayout)findViewById(R.id.rl_control_music);
            adContainer = (ViewGroup)findViewById(R.id.ll_ads_container_empty_7);
            adRetryCount = 0;

            // Initialize ad containers
            Utils.initAdContainer(adContainer);

            // The margin starts at 0, so the controls sit at the bottom until a banner is known to
            // be on screen.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)controlLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);

            // If ad banner is already loaded then show
            if (Animations.adViewReady) {
                adContainer.setVisibility(View.GONE);
                // A banner loaded on an earlier screen is hidden first, then shown 900 ms later
                // together with the 65 dp margin.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int px65 = Utils.dpToPx(65, PlayerActivity.this);
                        params.setMargins(0, 0, 0, px65);
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }, 900);
            }

            // Each creation of this screen replaces the listener on the shared banner, so later
            // load results change this activity's control layout.
            Animations.adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams)controlLayout.getLayoutParams();
                    // The margin rises only on the first successful load, while adViewReady is
                    // still false; later reloads leave the layout alone.
                    if (!Animations.adViewReady) {
                        int px65 = Utils.dpToPx(65, PlayerActivity.this);
                        controlParams.setMargins(0, 0, 0, px65);
                    }
                    // Set after the check above so later loads see it and keep the existing
                    // margin.
                    Animations.adViewReady = true;

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Reload ads
                    if (adRetryCount < 5) {
                        // With adRetryCount starting at 0, failures one to five each start a new
                        // load. The sixth failure falls through to the else branch, which hides
                        // the banner, sets the margin back to 0 and clears adViewReady.
                        Animations.adView.loadAd(Animations.adRequest);
                        adRetryCount++;
                    }
                    else {
                        Animations.adView.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams)controlLayout.getLayoutParams();
                        controlParams.setMargins(0, 0, 0, 0);
                        Animations.adViewReady = false;
                    }

                }

            });

            // Initialize top and bottom ad view
            Animations.topAdView = Utils.createAdView(this);
            // Both banners start hidden. setupAdListeners, called next, calls setAdListener on
            // them, so it must run after both views exist.
            Animations.bottomAdView = Utils.createAdView(this);
            Animations.topAdView.setVisibility(View.GONE);
            Animations.bottomAdView.setVisibility(View.GONE);

            // Setup ad listeners
            setupAdListeners();

            // Apply the saved wallpaper
            backgroundLayout = (RelativeLayout)findViewById(R.id.rl_app_bg);
            // The saved value is a drawable resource id, used directly as the background, with
            // R.drawable.bg1 when nothing was saved. onActivityResult applies a returned id the
            // same way.
            SharedPreferences settings = getSharedPreferences("com.obralix.andlocalmusic.WALLPAPER_PREF", 0);
            int bgIndex = settings.getInt("WALLPAPER_INDEX", R.drawable.bg1);
            backgroundLayout.setBackgroundResource(bgIndex);

            // Initialize views
            playlistIndicator = (ImageView)findViewById(R.id.iv_playlist_indicator);
            playerIndicator = (ImageView)findViewById(R.id.iv_player_indicator);
            // The pager opens on PLAYER_PAGE below, so its dot starts highlighted; the page
            // listener keeps both dots in step after that.
            playerIndicator.setImageResource(R.drawable.dot_orange);
            viewPager = (ViewPager)findViewById(R.id.vp_playlist);

            titleView = (TextView)findViewById(R.id.tv_song_title);
            // Marking the title and artist views as selected is what allows marquee scrolling of
            // long text when the layout asks for it.
            titleView.setSelected(true);
            artistView = (TextView)findViewById(R.id.tv_song_artist);
            artistView.setSelected(true);
            positionView = (TextView)findViewById(R.id.tv_position);
            durationView = (TextView)findViewById(R.id.tv_duration);

            // Initialize playlist pager adapter. Swipe right to see the playlist.
            PlaylistPagerAdapter adapter = new PlaylistPagerAdapter(getSupportFragmentManager(), this);
            viewPager.setAdapter(adapter);
            // PLAYLIST_PAGE is index 0 and the pager starts at index 1, so swiping right from the
            // player reveals the playlist.
            viewPager.setCurrentItem(PLAYER_PAGE);
            // A limit of 4 covers more than the two pages, so neither page fragment is torn down
            // while the user swipes between them.
            viewPager.setOffscreenPageLimit(4);


            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {}

                @Override
                public void onPageSelected(int position) {
                    if (position == PLAYLIST_PAGE) {
                        playlistIndicator.setImageResource(R.drawable.dot_orange);
                        playerIndicator.setImageResource(R.drawable.dot_white);
                    } else {
                        playerIndicator.setImageResource(R.drawable.dot_orange);
                        playlistIndicator.setImageResource(R.drawable.dot_white);
                    }
                    // Every page change reloads the song list from the service, so a queue changed
                    // elsewhere shows up after a swipe. Before the service connects this does
                    // nothing.
                    refreshAdapter();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            });

            // UI for the top panel
            ImageButton homeButton = (ImageButton)findViewById(R.id.ib_home);
            ImageButton bgButton = (ImageButton)findViewById(R.id.ib_bg);
            ImageButton timerButton = (ImageButton)findViewById(R.id.ib_timer);
            ImageButton moreButton = (ImageButton)findViewById(R.id.ib_more);

            // UI for the playback controls
            playButton = (ImageButton)findViewById(R.id.ib_play);
            // UI for the loading indicator
            loadingIndicator = (ProgressBar)findViewById(R.id.ib_progress);

            // Set loading indicator color to white
            loadingIndicator.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.MULTIPLY);

            ImageButton prevButton = (ImageButton)findViewById(R.id.ib_prev);
            ImageButton nextButton = (ImageButton)findViewById(R.id.ib_next);
            shuffleButton = (ImageButton)findViewById(R.id.ib_shuffle);
            repeatButton = (ImageButton)findViewById(R.id.ib_repeat);

            // UI for the bottom
            favoriteButton = (ImageButton)findViewById(R.id.ib_favorite);
            addToPlaylistButton = (ImageButton)findViewById(R.id.ib_add_to_playlist);

            // UI for the progress bar
            progressBar = (SeekBar)findViewById(R.id.sb_progress);

            // Set color for progress thumb
            progressBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.colorToolbar), PorterDuff.Mode.SRC_IN);

            // When the user scrolls the progress bar, update the position text view.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the time label here; the progress poll writes the
                    // label itself while it runs.
                    if (fromUser) {
                        if (progress < seekBar.getSecondaryProgress()) {
                            seekBar.setProgress(progress);
                        }
                        // Position within the song
                        int position = (songDuration * progress / 100);
                        // Progress is a percentage, so the position is songDuration scaled by it,
                        // with the multiply done before the divide to keep precision. For example,
                        // songDuration 240000 and progress 25 give 240000 * 25 / 100 = 60000.
                        positionView.setText(Utils.formatTime(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Disable timer updates when user is seeking the progress bar.
                    handler.removeCallbacks(progressRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Removing again before the restart below leaves exactly one pending run of
                    // the poll, however many were posted before.
                    handler.removeCallbacks(progressRunnable);
                    // Do not seek if the player is not ready.
                    if (isPlaybackReady) {
                        // The seek target is scaled against the service's own duration, not
                        // songDuration, so the jump follows what the player reports.
                        int duration = musicService.getDuration();
                        int position = Utils.calculateSeekPosition(seekBar.getProgress(), duration);
                        musicService.seekTo(position);
                    }
                    // The poll restarts even when no seek was sent, so while the player is
                    // preparing the bar moves back to the position the service reports.
                    startProgressTimer();
                }

            });

            // Events.

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Animation
                    view.startAnimation(Animations.clickAnimation);
                    // Exit player
                    Animations.actionCount++;
                    // Both exit paths, this one and onBackPressed, count an action and flag the
                    // interstitial that MainActivity.onResume asks for.
                    Animations.interstitialPending = true;
                    finish();
                }
            });

            bgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    // Open selector
                    Intent intent = new Intent(PlayerActivity.this, BgChooserActivity.class);
                    // Request code 2 is the code onActivityResult checks before it applies the
                    // returned wallpaper.
                    startActivityForResult(intent, 2);
                }
            });

            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    // Open timer dialog
                    TimerDialogFragment dialog = new TimerDialogFragment();
                    // The dialog reads and writes the sleep timer through this listener, so the
                    // value lives in MusicServiceLocal and not in the dialog.
                    dialog.setTimerListener(new TimerDialogFragment.TimerListener() {
                        @Override
                        public long getTimer() {
                            return musicService.getSleepTimer();
                        }

                        @Override
                        public void setTimer(long miliseconds) {
                            musicService.setSleepTimer(miliseconds);
                        }
                    });
                    dialog.show(getFragmentManager(), "Timer Dialog");
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    showMoreMenu(view);
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    Song song = musicService.getCurrentSong();
                    // The icon follows the toggle directly. isFavorite compares title, artist and
                    // path against the stored Favorites list on each click.
                    if (isFavorite(song)) {
                        removeFromFavorites(song);
                        favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                    }
                    else {
                        addToFavorites();
                        favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
                    }
                }
            });

            addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    showAddToPlaylistMenu(view);
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    // Do not act if the player is not ready.
                    if (isPlaybackReady) {
                        if (musicService.isPlaying()) {
                            musicService.pause();
                        } else {
                            musicService.play();
                        }
                    }
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    PlaylistPagerAdapter adapter = (PlaylistPagerAdapter)viewPager.getAdapter();
                    // The player page is marked not playing before the switch. updateSongInfo then
                    // stores the real playing flag read back from the service.
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    musicService.playPrevious();
                    updateSongInfo();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    PlaylistPagerAdapter adapter = (PlaylistPagerAdapter)viewPager.getAdapter();
                    // Same order as the previous button: clear the playing mark, move the service
                    // on, then redraw from the service's current song.
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    musicService.playNext();
                    updateSongInfo();
                }
            });

            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    // false asks for a real toggle of the service flag. onServiceConnected passes
                    // true, which only paints the icon.
                    toggleShuffle(false);
                }
            });

            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(Animations.clickAnimation);
                    cycleRepeatMode(false);
                }
            });

        }catch(Exception ex){
            finish();
        }

    }

    /*
     * onActivityResult
     * Applies the wallpaper chosen in the background screen.
     *
     * Param: request code, result code, intent
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Any result that carries an intent is applied, whatever the result code. A null intent
        // keeps the current wallpaper.
        if (requestCode == 2 && intent != null) {
            // Get wallpaper index
            int wallpaperIndex = intent.getIntExtra("SELECTED_WALLPAPER",  R.drawable.bg1);
            // Set wallpaper
            backgroundLayout.setBackgroundResource(wallpaperIndex);
        }

    }

    /*
     * onBackPressed
     * Exit player.
     *
     */
    @Override
    public void onBackPressed()
    {
        // Exit player
        Animations.actionCount++;
        Animations.interstitialPending = true;
        finish();
    }

    /**
     * Binds the activity to the music service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // When the activity starts, bind to the service and register the player receiver.
        if (serviceIntent == null)
        {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        // BIND_AUTO_CREATE starts the service if it is not running.
        // Any setup that needs the service waits for onServiceConnected.
        isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Player activity receiver
        IntentFilter filter = new IntentFilter();
        // These are the only two actions playerReceiver handles. While the activity is stopped
        // nothing is received, so onServiceConnected replays the current state.
        filter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        filter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        // Registered here and unregistered in onStop, so every start has a matching stop.
        registerReceiver(playerReceiver, filter);
    }

    /**
     * Unbinds the activity from the music service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The poll stops first, so no pending run reads the service after it is unbound.
        handler.removeCallbacks(progressRunnable);
        if (isServiceBound)
        {
            // The flag drops before unbinding, so a run of progressRunnable would stop
            // rescheduling itself.
            isServiceBound = false;
            unbindService(serviceConnection);
        }
        // Unregister player activity receiver.
        unregisterReceiver(playerReceiver);
    }

    /**
     * Handles player events.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A state change carries a serialized PlayerState extra. onPlayerStateChanged ignores
            // it while musicService is null.
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction()))
            {
                PlayerState playerState = (PlayerState)intent.getSerializableExtra("PLAYER_STATE_ALM");
                onPlayerStateChanged(playerState);
            }
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction()))
            {
                // Track changes made by the service, rather than by this screen's buttons, reload
                // title, artist, duration, favorite icon and pages.
                updateSongInfo();
            }
        }

    };

    /**
     * Builds the overflow menu from R.menu.menu_player and sends each item to the matching helper.
     * The second item is made visible only when the current list is not named Favorites; otherwise
     * it keeps the visibility from the menu resource. The item handlers call musicService
     * directly.
     */
    private void showMoreMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_player, popupMenu.getMenu());
        if (!"Favorites".equals(musicService.getCurrentListName())) {
            popupMenu.getMenu().getItem(1).setVisible(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.mi_add_to_playlist :
                        // Reuses the same anchor, so the playlist chooser opens where the overflow
                        // menu was.
                        showAddToPlaylistMenu(anchor);
                        return true;

                    case R.id.mi_add_to_favorite :
                        addToFavorites();
                        return true;

                    case R.id.mi_ringtone :
                        setAsRingtone(musicService.getCurrentSong());
                        return true;

                    case R.id.mi_effect :
                        openEqualizer();
                        return true;

                    default :
                        return false;
                }
            }

        });

        // Force the popup to show item icons
        try {
            // The support PopupMenu keeps its MenuPopupHelper in the private field mPopup, which
            // is read by reflection to turn on icons. Any failure is swallowed, and the menu still
            // opens without icons.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper menuPopupHelper = (MenuPopupHelper)field.get(popupMenu);
            menuPopupHelper.setForceShowIcon(true);
        }
        catch (Exception e) { }

        popupMenu.show();
    }

    /**
     * Updates UI when the player state changes.
     * @param state player state
     *
     * @see PlayerState
     */
    private void onPlayerStateChanged(PlayerState state)
    {
        // Broadcasts that arrive before onServiceConnected or after a disconnect are ignored,
        // since several branches read the service.
        if (musicService != null) {
            PlaylistPagerAdapter adapter = ((PlaylistPagerAdapter)viewPager.getAdapter());
            switch (state) {
                // IDLE and INITIALIZED are handled like a pause: play icon, page marked not
                // playing, and a not-playing snapshot stored.
                case IDLE:
                case INITIALIZED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    syncAdapterState(adapter, false);
                    break;
                case PREPARING:
                    // From here until STARTED or ERROR, play clicks and seek releases leave the
                    // service alone, and the spinner is shown.
                    isPlaybackReady = false;
                    loadingIndicator.setVisibility(View.VISIBLE);
                    break;
                case STARTED:
                    isPlaybackReady = true;
                    loadingIndicator.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_pause_max);
                    adapter.updatePlayingState(PLAYER_PAGE, true);
                    syncAdapterState(adapter, true);
                    break;
                case PAUSED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    syncAdapterState(adapter, false);
                    break;
                case STOPPED:
                // STOPPED and COMPLETED also call updateSongInfo, so title, duration and favorite
                // icon are read again from the service's current song.
                case COMPLETED:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    syncAdapterState(adapter, false);
                    updateSongInfo();
                    break;
                case RELEASE:
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    syncAdapterState(adapter, false);
                    break;
                case ERROR:
                    // Resets the player and hides the spinner, leaving the play icon, which
                    // loads the song again.
                    isPlaybackReady = true;
                    musicService.resetPlayer();
                    loadingIndicator.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_play_max);
                    adapter.updatePlayingState(PLAYER_PAGE, false);
                    syncAdapterState(adapter, false);
                    break;
                default :
                    break;
            }
        }
    }

    // Method stores the current song with its playing state and resets the adapter page

    private void syncAdapterState(PlaylistPagerAdapter adapter, boolean isPlaying) {
        // Stores the current song, its list name and the playing flag as a CurrentSong in AppData
        // under key 2, then calls setCurrentPage with PLAYLIST_PAGE on the adapter. Every state
        // branch in onPlayerStateChanged, and updateSongInfo, goes through here, so the stored
        // snapshot follows each change.
        Song song = musicService.getCurrentSong();
        CurrentSong currentSong = CurrentSong.create(song, musicService.getCurrentListName(), isPlaying);
        AppData.getInstance().put(2, currentSong);
        adapter.setCurrentPage(PLAYLIST_PAGE);
    }

    // Method checks if the playlist exist

    private boolean playlistExists(String newPlaylist, List<Playlist> playlists) {
        // Exact, case-sensitive name comparison; an empty list gives false. showNewPlaylistDialog
        // relies on this when it lowercases Favorites.
        boolean exist = false;
        for (int i = 0; i < playlists.size(); i++) {
            String name = playlists.get(i).getName();
            if (newPlaylist.equals(name)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    // Method shows add to playlist menu

    private void showAddToPlaylistMenu(final View anchor) {
        // Save anchor view
        anchorView = anchor;
        // Get the menu with the list of playlists
        final PopupMenu popupMenu = new PopupMenu(this, anchor);
        // Playlist names are added first in DAO order, so the extra + item always lands at index
        // playlists.size(), which the click handler uses to recognize it.
        Menu menu = popupMenu.getMenu();
        final List<Playlist> playlists = PlaylistDao.getInstance(PlayerActivity.this).getPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            menu.add(playlists.get(i).getName());
        }
        // Add "+" at the bottom of the list
        MenuItem menuItem = menu.add("+");
        // The padding spaces widen the + row, and the spans below give the whole padded title a
        // toolbar background, centering, a 1.4x size and white text.
        SpannableString string = new SpannableString("        +        ");
        string.setSpan(new BackgroundColorSpan(ContextCompat.getColor(this, R.color.colorToolbar)), 0,
                string.length(), 0);
        string.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, string.length(),
                0);
        string.setSpan(new RelativeSizeSpan(1.4f), 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length(), 0);
        menuItem.setTitle(string);
        popupMenu.show();
        // Handler
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Index playlists.size() is the + row. The playlists list is the one read when the
                // menu was built, so it matches the menu's items.
                if (popupMenu.getMenu().getItem(playlists.size()).equals(item)) {
                    // Item "+"
                    showNewPlaylistDialog();
                }
                else {
                    // Any other item's title is a playlist name. showNewPlaylistDialog refuses
                    // names that already exist, so a title picks out one playlist.
                    String playlistName = item.getTitle().toString();
                    List<Song> songs = new ArrayList<Song>();
                    songs.add(musicService.getCurrentSong());
                    PlaylistDao.getInstance(PlayerActivity.this).addSongsToPlaylist(songs, playlistName);
                    Toast msg = Toast.makeText(PlayerActivity.this,
                            R.string.msg_added_song_to_playlist, Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                    // Asks PlaylistFragment to refresh, so the added song shows up on that screen.
                    PlaylistFragment.requestRefresh();
                }
                return true;
            }

        });
    }

    /**
     * Toggles shuffle modes. If {@code init} is true,
     * initialize the icon.
     *
     * @param init initialization
     */
    private void toggleShuffle(boolean init) {
        // With init true, only the icon is painted from the service flag. With init false, the
        // flag is flipped in the service and the icon follows. Nothing happens before the service
        // connects.
        if (musicService != null) {
            boolean isShuffle = musicService.isShuffle();
            if (init) {
                if (isShuffle) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
                else {
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
            }
            else {
                if (isShuffle) {
                    musicService.setShuffle(false);
                    shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
                }
                else {
                    musicService.setShuffle(true);
                    shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
                }
            }
        }
    }

    // Method checks if the song is appended to the list of favorites

    private boolean isFavorite(Song song) {
        // A song is a favorite only when title, artist and path all match one entry of the
        // Favorites list. A null song is never a favorite, and the list is read from the DAO on
        // every call.
        boolean isFavorite = false;
        if (song != null) {
            List<Song> favorites = PlaylistDao.getInstance(this).getPlaylistSongs("Favorites");
            for (int i = 0; i < favorites.size(); i++) {
                Song s = favorites.get(i);
                if (song.getTitle().equals(s.getTitle()) &&
                        song.getArtist().equals(s.getArtist()) && song.getPath().equals(s.getPath())) {
                    isFavorite = true;
                    break;
                }
            }
        }
        return isFavorite;
    }

    // Method removes the song from favorites

    private void removeFromFavorites(Song song) {
        // Deletes from Favorites by title, shows a toast, then marks FavoriteFragment for a
        // reload, as addToFavorites does.
        PlaylistDao.getInstance(this).removeSong(song.getTitle(), "Favorites");
        Toast msg = Toast.makeText(this, R.string.msg_removed_song_to_favorite, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
        FavoriteFragment.markForRefresh();
    }

    /**
     * Cycles between repeat modes. If {@code init} is true,
     * initialize the icon.
     *
     * @param init init
     *
     * @see RepeatMode
     */
    private void cycleRepeatMode(boolean init) {
        // A missing mode is first stored as REPEAT_NONE, so the service holds a value once this
        // runs. A click cycles NONE to ALL to CURRENT and back to NONE; init only paints the icon.
        // For example, from REPEAT_ALL a click stores REPEAT_CURRENT and shows the repeat-one
        // icon.
        if (musicService != null) {
            RepeatMode repeatMode = musicService.getRepeatMode();
            if (repeatMode == null) {
                repeatMode = RepeatMode.REPEAT_NONE;
                musicService.setRepeatMode(repeatMode);
            }
            if (init) {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
                else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                }
                else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
            }
            else {
                if (repeatMode == RepeatMode.REPEAT_NONE) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                    repeatButton.setImageResource(R.drawable.ic_repeat_all);
                }
                else if (repeatMode == RepeatMode.REPEAT_ALL) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one);
                }
                else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                    musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                    repeatButton.setImageResource(R.drawable.ic_no_repeat);
                }
            }
        }
    }

    // Method sets the song as a ringtone

    private void setAsRingtone(Song song) {
        try {
            // Save to media store
            ContentValues values = new ContentValues();
            // The row is keyed by the file path. The same path is used below to delete any earlier
            // row before the insert, so one row per file remains.
            values.put(MediaStore.MediaColumns.DATA, song.getPath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            // getContentUriForPath picks the internal or external audio table from the path, so
            // the delete and insert hit the table that holds this file.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
            // Remove existing entry
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { song.getPath() });
            // Insert new row
            Uri newUri = getContentResolver().insert(uri, values);
            // Makes the new row the default phone ringtone. Any exception here or above, from the
            // resolver or RingtoneManager, shows the failure toast instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast msg = Toast.makeText(this, "[" + song.getTitle() + "] " + getString(R.string.msg_set_as_ringtone_ok), Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }
        catch (Exception e) {
            Toast msg = Toast.makeText(this, R.string.msg_set_as_ringtone_failed, Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }
    }

    /**
     * Refreshes playlist adapter.
     */
    private void refreshAdapter()
    {
        // Pushes the service's current song list into the pager adapter. Before the service
        // connects it does nothing.
        PlaylistPagerAdapter adapter = ((PlaylistPagerAdapter)viewPager.getAdapter());
        if (musicService != null)
        {
            adapter.setPlaylist(musicService.getSongList());
        }
    }

    /**
     * Updates Favorite icon's state.
     */
    private void updateFavoriteIcon() {
        // Paints the favorite button from isFavorite. It needs musicService to be set, and it is
        // called from onServiceConnected and from updateSongInfo's service check.
        Song song = musicService.getCurrentSong();
        if (isFavorite(song)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2_active);
        }
        else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_2);
        }
    }

    /**
     * Updates text views for song information.
     * Duration is taken from the song object.
     */
    private void updateSongInfo()
    {
        if (musicService != null) {
            Song song = musicService.getCurrentSong();
            titleView.setText(song.getTitle());
            artistView.setText(song.getArtist());
            positionView.setText(R.string.default_position);
            try {
                // If the Song's duration does not parse as an int, 0 is used, and drag previews
                // then always show time 0.
                songDuration = Integer.valueOf(song.getDuration());
            }catch (Exception ex){
                songDuration = 0;
            }

            durationView.setText(Utils.formatTime(songDuration));
            PlaylistPagerAdapter adapter = (PlaylistPagerAdapter)viewPager.getAdapter();

            // The player page gets the new song before the snapshot is stored and the page is
            // refreshed, so the redraw sees both.
            adapter.setPageSong(PLAYER_PAGE, song);
            updateFavoriteIcon();
            syncAdapterState(adapter, musicService.isPlaying());
            adapter.refreshPage(PLAYER_PAGE);
        }
    }

    /**
     * Starts the media timer. Media player utilities calculate
     * relative progress. The runnable is scheduled to be run in 250ms.
     */
    private void startProgressTimer()
    {
        // Each call posts one more run. onStopTrackingTouch removes pending runs before calling
        // this.
        handler.postDelayed(progressRunnable, 250);
    }

    /**
     * Sets secondary progress of the progress bar to 100.
     */
    private void setBufferProgress()
    {
        // The track is treated as fully buffered. onProgressChanged compares user drags against
        // this value.
        progressBar.setSecondaryProgress(100);
    }

    // Show new playlist dialog
    private void showNewPlaylistDialog() {
        // Input dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Asks for a name and creates an empty playlist. The dismiss listener then reopens the
        // chooser on anchorView, so the new list can be picked at once.
        builder.setTitle(R.string.add_new_playlist_title);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open because the input takes focus before the dialog shows; both
        // buttons hide it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);
        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User typed a title
                String playlistName = input.getText().toString();
                // An empty name only shows a toast. The dialog still closes and the chooser still
                // reopens.
                if (playlistName.isEmpty()) {
                    Toast msg = Toast.makeText(getApplicationContext(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }
                else {
                    // A user playlist named like Favorites is stored in lowercase
                    if (playlistName.equals("Favorites")) {
                        // Only the exact spelling Favorites is changed, to favorites, so a user
                        // list does not take the built-in list's exact name. Other spellings pass
                        // unchanged.
                        playlistName = playlistName.toLowerCase();
                    }
                    // Check whether the playlist exists before creating a new one
                    List<Playlist> playlists =
                            PlaylistDao.getInstance(getApplicationContext()).getPlaylists();
                    // The duplicate check is exact and case-sensitive, as in playlistExists. An
                    // existing name only shows a toast.
                    if (playlistExists(playlistName, playlists)) {
                        Toast msg = Toast.makeText(getApplicationContext(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        msg.setGravity(Gravity.CENTER, 0, 0);
                        msg.show();
                    }
                    else {
                        // Create a new playlist
                        PlaylistDao.getInstance(getApplicationContext()).createPlaylist(playlistName);
                    }
                }
                // Hide keyboard
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide keyboard
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }

        });
        // Refresh fullscreen mode when AlertDialog is closed
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal follows either button and the back key, so fullscreen is set again and
                // the chooser reappears in each case. anchorView is set by showAddToPlaylistMenu,
                // the only place this dialog opens from.
                Utils.setFullscreen(PlayerActivity.this, false);
                if (anchorView != null) {
                    showAddToPlaylistMenu(anchorView);
                }
            }
        });
        builder.show();
    }

    // Method to add the current song to the list of favorites

    private void addToFavorites() {
        // Creates the Favorites list on first use, then adds the current song through the same DAO
        // call used for user playlists.
        Playlist favorites = PlaylistDao.getInstance(this).getPlaylist("Favorites");
        if (favorites == null) {
            PlaylistDao.getInstance(this).createPlaylist("Favorites");
        }
        List<Song> songs = new ArrayList<Song>();
        songs.add(musicService.getCurrentSong());
        PlaylistDao.getInstance(this).addSongsToPlaylist(songs, "Favorites");
        Toast msg = Toast.makeText(this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
        // The Favorites tab reloads on its next resume, as it does after a removal.
        FavoriteFragment.markForRefresh();
    }

    // Method opens the equalizer

    private void openEqualizer() {
        // Opens the system audio effect panel for the service's audio session. If no activity
        // handles the intent, startActivityForResult throws and a toast appears instead.
        // onActivityResult does nothing for request code 3.
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());
            startActivityForResult(intent, 3);
        }
        catch (Exception e) {
            // No support for the equalizer
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bind to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works because the service runs in this process and hands back its own
            // ServiceBinder.
            MusicServiceLocal.ServiceBinder binder = (MusicServiceLocal.ServiceBinder)service;
            // musicService must be set before the helpers below, since each of them reads it.
            musicService = binder.getService();
            refreshAdapter();
            updateFavoriteIcon();
            cycleRepeatMode(true);
            toggleShuffle(true);
            // Set before startProgressTimer because progressRunnable reschedules only while this
            // flag is true.
            isServiceBound = true;
            updateSongInfo();
            // To keep the UI synchronized, update the playback state each time service is bound.
            PlayerState playerState = musicService.getPlayerState();
            onPlayerStateChanged(playerState);
            startProgressTimer();
            // The timer starts before the bar is marked fully buffered; both depend only on the
            // service fields set above.
            setBufferProgress();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Still bound: onStop unbinds. progressRunnable stops with the service gone.
            musicService = null;
        }

    };

    /**
     * Every 250 ms, reads the service position and maps it onto the percent bar against
     * songDuration. A position under 1000 shows the default label instead of a formatted time. The
     * chain stops rescheduling once the activity is unbound or the service is gone, and onStop and
     * onStartTrackingTouch remove pending runs.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (isServiceBound && musicService != null)
            {
                int position = musicService.getPosition();
                if (position < 1000) {
                    positionView.setText(R.string.default_position);
                }
                else {
                    positionView.setText(Utils.formatTime(position));
                }
                progressBar.setProgress(
                        Utils.calculateProgress(position, songDuration));
                // Reschedule
                handler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Handle actions when user click item in playlist
     */
    @Override
    public void onSongSelected(Song song)
    {
        // PlaylistListener callback for a song picked from the list. The service switches to the
        // song and starts it, then the bar resets to 0 of 100 before the info and poll restart.
        musicService.setCurrentSong(song);
        musicService.playSong();
        // Reset progress bar
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // Update song name and duration
        updateSongInfo();
        startProgressTimer();
        setBufferProgress();
    }

    /**
     * On a successful load, each banner becomes visible, flags itself loaded and asks the playlist
     * page to refresh its list. On failure it is hidden and flagged not loaded. This must run
     * after onCreate creates both banner views.
     */
    public void setupAdListeners() {

        // TOP/BOTTOM BANNER AD
        Animations.topAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Animations.topAdView.setVisibility(View.VISIBLE);
                Animations.topAdLoaded = true;
                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.topAdView.setVisibility(View.GONE);
                Animations.topAdLoaded = false;
            }

        });

        Animations.bottomAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Animations.bottomAdView.setVisibility(View.VISIBLE);
                Animations.bottomAdLoaded = true;
                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.bottomAdView.setVisibility(View.GONE);
                Animations.bottomAdLoaded = false;
            }

        });

    }

    // Method refreshes the playlist fragment when the ad is loaded

    public void refreshPlaylistFragment() {

        // Looks up the playlist page by a tag built from the pager's view id and position 0, which
        // is PLAYLIST_PAGE, in the form the support FragmentPagerAdapter gives its pages. null
        // means that page does not exist yet; a found fragment is cast to PlayingPlaylistFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        if (fragment != null) {
            ((PlayingPlaylistFragment)fragment).refreshList();
        }

    }

}
