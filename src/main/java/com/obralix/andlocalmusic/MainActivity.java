/*
 * Hosts the main five-page tab screen of a local music player and keeps it in step with a bound
 * playback service. onStart binds the service and registers a receiver for the service's state
 * broadcasts. Both the connection callback and the receiver feed updatePlayingState, which writes
 * the current song and sort order into the shared AppData store under keys 2 and 1 and asks the
 * pager adapter to refresh the visible page. Pages call playSongs or playSongsFromStart to load a
 * list and start playback, and markTabLoaded to record which pages are filled. A draggable
 * floating button, whose position is kept in preferences, opens the player screen on a tap. The
 * activity also creates and loads a banner, an interstitial and several ad views that it stores in
 * static fields on Animations.
 */
package com.obralix.andlocalmusic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.banana.lib.LibInitializer;
import com.banana.lib.RateDialogHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.adapters.MainPagerAdapter;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.data.SongLoader;
import com.obralix.andlocalmusic.fragments.SongFragment;
import com.obralix.andlocalmusic.fragments.SongListFragment;
import com.obralix.andlocalmusic.models.CurrentSong;
import com.obralix.andlocalmusic.models.Song;
import com.obralix.andlocalmusic.service.MusicServiceLocal;
import com.obralix.andlocalmusic.service.PlayerState;
import com.obralix.andlocalmusic.utils.Animations;
import com.obralix.andlocalmusic.utils.Utils;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. playSongs,
     * playSongsFromStart and showPlayingFab use it without a null check, so they expect a
     * connected service.
     */
    private MusicServiceLocal musicService;
    /**
     * Created on the first onStart and reused for every later bind.
     */
    private Intent serviceIntent;
    /**
     * Holds the result of bindService from onStart. onStop unbinds only while this is true and
     * then clears it, so a bind that returned false is never unbound.
     */
    private boolean serviceBound = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * One flag per page, sized 5 in onCreate to match the five tabs built in initTabs.
     * markTabLoaded sets entries, and the array itself is handed to the pager adapter.
     */
    private boolean tabLoaded[];

    /**
     * positionFab adds to the margins with +=, so the bottom shift at the end of onCreate is applied
     * at most once to this activity's layout.
     */
    private boolean fabPositioned = false;

    private FloatingActionButton playingFab;

    private InterstitialAd interstitialAd;
    private AdView bannerAdView;

    /**
     * Counts interstitial reloads after failures. It is reset to 0 when an ad closes and on every
     * onStart, which caps retries at 3 between resets.
     */
    private int interstitialCount = 0;

    private boolean adsReady;
    private boolean bannerShown;

    /**
     * Static, so requestAdOnResume can set it without an instance. hideBannerLater sets it and
     * onResume consumes it once.
     */
    private static boolean adOnResumePending = false;

    /**
     * The handler that was in place before the app's own (the system's, which ends the process),
     * and the app's own, so that a recreated activity hands on to the first, not to the one it
     * replaces.
     */
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static Thread.UncaughtExceptionHandler appExceptionHandler;

    private LinearLayout exitAdContainer;

    /**
     * Counts banner reloads after failed loads. It is never reset, so the banner retries at most 5
     * times for the activity's lifetime.
     */
    private int bannerRetryCount = 0;

    //connect to the service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to return its own ServiceBinder, which means the bind
            // is in-process.
            MusicServiceLocal.ServiceBinder binder = (MusicServiceLocal.ServiceBinder) service;
            //get service
            musicService = binder.getService();
            if (musicService != null) {
                serviceBound = true;
                // The button is shown here only when the service already holds a song, for example
                // when the activity is recreated while music plays.
                if (musicService.getCurrentSong() != null) {
                    showPlayingFab();
                    updatePlayingState(musicService.isPlaying());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Still bound: onStop unbinds
            musicService = null;
        }
    };

    /**
     * Inflates a fresh tab view when given null, as initTabs does, and otherwise restyles the
     * existing custom view. It then picks the icon and title colour from the Animations tables by
     * position, so position must be within those tables and within the tab count.
     */
    private void updateTab(View tabView, int position, boolean isSelected) {
        if (tabView == null) {
            tabView = getLayoutInflater().inflate(R.layout.title_tab_layout, null);
        }
        ImageView iconTab = (ImageView) tabView.findViewById(R.id.iv_tab_icon);
        TextView titleTab = (TextView) tabView.findViewById(R.id.tv_tab_title);
        titleTab.setText(Animations.tabTitles[position]);
        if (isSelected) {
            iconTab.setImageResource(Animations.tabIconsActive[position]);
            titleTab.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorToolbar));
        } else {
            iconTab.setImageResource(Animations.tabIconsInactive[position]);
            titleTab.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorToolbarInactive));
        }
        tabLayout.getTabAt(position).setCustomView(tabView);
    }

    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are registered in onStart. The state change carries a serialized
            // PlayerState under the extra key.
            if ("ACTION_PLAYER_CHANGE_STATE_ALM".equals(intent.getAction())) {
                PlayerState playerState = (PlayerState) intent.getSerializableExtra("PLAYER_STATE_ALM");
                onPlayerStateChanged(playerState);
            }

            // This broadcast carries no payload, so the playing flag is read from the service
            // itself.
            if ("ACTION_NEXT_PREV_FROM_SERVICE_ALM".equals(intent.getAction()) && musicService != null) {
                updatePlayingState(musicService.isPlaying());
            }
        }
    };

    /**
     * Only STARTED shows the animated icon and stores the state as playing. Every other listed
     * state shows the inactive icon and stores it as not playing. ERROR also has the service reset
     * its player first.
     */
    private void onPlayerStateChanged(PlayerState playerState) {
        switch (playerState) {
            case IDLE: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case INITIALIZED: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case STARTED: {
                showPlayingIcon(true);
                updatePlayingState(true);
            }
            break;

            case PAUSED: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case STOPPED: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case COMPLETED: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case RELEASE: {
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;

            case ERROR: {
                if (musicService != null) {
                    musicService.resetPlayer();
                }
                showPlayingIcon(false);
                updatePlayingState(false);
            }
            break;
        }
    }

    /**
     * With setPosition false, the button is raised by the smart banner height so it sits above the
     * banner. With true, it is pinned to the top-start corner and offset by the saved x and by y
     * minus 50. Because margins are added to, each call stacks on earlier ones. Example: a saved
     * (300, 800) adds 300 to the left margin and 750 to the top margin.
     */
    private void positionFab(boolean setPosition, float x, float y) {

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playingFab.getLayoutParams();

        if (!setPosition) {
            int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);

            params.bottomMargin += bannerHeight;

        } else {
            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin += (Math.round(y) - 50);
            params.leftMargin += (Math.round(x));
        }

        playingFab.setLayoutParams(params);
    }

    /**
     * Does nothing until the service is connected and holds a song. Otherwise it stores a
     * CurrentSong snapshot under AppData key 2 and the service's sort order under key 1. It then
     * has the adapter refresh only the page currently on screen.
     */
    private void updatePlayingState(boolean isPlaying) {
        if (musicService != null && musicService.getCurrentSong() != null) {
            Song song = musicService.getCurrentSong();
            AppData.getInstance().put(2,
                    CurrentSong.create(song, musicService.getCurrentListName(), isPlaying));
            AppData.getInstance().put(1, musicService.getSortOrder());

            MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
            pagerAdapter.updatePage(viewPager.getCurrentItem());
        }

    }

    /**
     * The animated icon is a raw GIF loaded through Glide, with the source data cached on disk.
     * The inactive state uses a static drawable instead.
     */
    private void showPlayingIcon(boolean showPlaying) {
        if (showPlaying) {
            playingFab.setContentDescription("Gif");
            Glide
                    .with(this)
                    .load(R.raw.playing_icon)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .into(playingFab);
        } else {
            playingFab.setImageResource(R.drawable.playing_icon_inactive);
        }
    }

    /**
     * Makes the next onResume of this activity show the banner again after 2 seconds. The flag is
     * static, so it is shared by every instance.
     */
    public static void requestAdOnResume() {
        adOnResumePending = true;
    }

    /**
     * Runs the library setup on a new thread so onCreate does not wait for it. Exceptions from the
     * setup, or from starting the thread, are printed and swallowed.
     */
    private void startBackgroundInit() {
        try {
            Thread bgThread = new Thread() {
                public void run() {
                    try {
                        LibInitializer.initialize(MainActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            bgThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means saved fragment state is not restored,
        // so the pager builds fresh page fragments after a recreate.
        super.onCreate(null);
        setContentView(R.layout.root_layout);

        // Example: on the first create, the system handler is saved. On a recreate, the default is
        // already appExceptionHandler, so the saved system handler is kept and chaining never
        // reaches an earlier app handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != appExceptionHandler) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // This replaces the default handler for every thread, including the background
                // init thread. The handler logs the message, then hands the exception on to the
                // handler it replaced.
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2], String.valueOf(ex.getLocalizedMessage()));
                if (defaultExceptionHandler != null) {
                    defaultExceptionHandler.uncaughtException(thread, ex);
                }
            }
        });
        // Remembered so the next onCreate can recognise this handler as the app's own.
        appExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With five pages, a limit of 4 keeps every page within range of any selected page. Each
        // page stays alive once it has been created.
        viewPager.setOffscreenPageLimit(4);

        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        initTabs();//Load on MainThread
        // Created after initTabs, which does not touch it. The size 5 matches the five tabs built
        // there.
        tabLoaded = new boolean[5];

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Restyles every tab so only the selected one shows the active icon and colour.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View v = tabLayout.getTabAt(i).getCustomView();
                    updateTab(v, i, position == i);
                }

                // The adapter gets the current loaded flags before it is told which tab was
                // selected. An exception here is printed, and the page change carries on.
                try {
                    MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
                    pagerAdapter.setLoadedTabs(tabLoaded);
                    pagerAdapter.onTabSelected(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (musicService != null) {
                    updatePlayingState(musicService.isPlaying());
                }
                Utils.setKeyboardVisible(MainActivity.this, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        playingFab = (FloatingActionButton) findViewById(R.id.fab_playing);
        // The button position is stored under FAB_X and FAB_Y. The default 999999 marks that no
        // position has been saved yet.
        SharedPreferences positionPref = getSharedPreferences("com.obralix.andlocalmusic.FAB_PREF", MODE_PRIVATE);
        float fabX = positionPref.getFloat("FAB_X", 999999);
        float fabY = positionPref.getFloat("FAB_Y", 999999);
        // A saved position is applied once here. Setting fabPositioned skips the banner shift
        // further down, because snapToBounds already kept the saved y above the banner before it
        // was stored.
        if (fabX != 999999 && fabY != 999999) {
            fabPositioned = true;
            positionFab(true, fabX, fabY);
        }

        // The button stays hidden until the service reports a song or a page starts playback.
        playingFab.setVisibility(View.GONE);
        playingFab.setOnTouchListener(new View.OnTouchListener() {

            // downX and downY hold the position at press time, used to tell a tap from a drag. dX
            // and dY hold the offset between the view and the finger, so the grab point stays
            // under the finger while dragging.
            float downX, downY;
            float dX, dY;

            // Set to 0 on a press and to 2 once any move arrives. ACTION_UP returns true only when
            // no move came.
            int touchState;

            private void savePosition(float x, float y) {

                // Uses the same file and keys that onCreate reads. apply writes them
                // asynchronously.
                SharedPreferences.Editor editor = getSharedPreferences("com.obralix.andlocalmusic.FAB_PREF", MODE_PRIVATE).edit();
                editor.putFloat("FAB_X", x);
                editor.putFloat("FAB_Y", y);
                editor.apply();
            }

            // Clamps x to [2, screenWidth - size] and y to [statusBarHeight, screenHeight - (size
            // + the banner height + tab height)]. For example, with width 1080 and size 168, x is
            // at most 912.
            private void snapToBounds(View v) {
                int[] screen = Utils.getScreenSize(MainActivity.this);
                int size = (int) getResources().getDimension(R.dimen.fab_size);
                int statusBarHeight = Utils.getStatusBarHeight(MainActivity.this);

                if (v.getX() < 2) {
                    v.setX(2);
                } else if (v.getX() > screen[0] - size) {
                    v.setX(screen[0] - size);
                }

                if (v.getY() < statusBarHeight) {
                    v.setY(statusBarHeight);
                } else {
                    // The lower bound also leaves room for the banner and the tab bar. Example:
                    // with screen height 1920, size 168, banner 150 and tab height 144, the offset
                    // is 462, so y is at most 1458.
                    int offset = size + (AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this) + (int) getResources().getDimension(R.dimen.tab_height));
                    if (v.getY() > screen[1] - offset) {
                        v.setY(screen[1] - offset);
                    }
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only down, move and up are handled; any other action returns false.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = view.getX();
                        downY = view.getY();
                        // Raw screen coordinates are used because the view itself moves during the
                        // drag, so coordinates relative to the view would shift with it.
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        touchState = 0;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        touchState = 2;
                        view.setY(event.getRawY() + dY);
                        view.setX(event.getRawX() + dX);
                        return true;
                    case MotionEvent.ACTION_UP:
                        snapToBounds(view);

                        // a press that barely moved counts as a click and opens the player
                        if (Math.abs(view.getX() - downX) < 5 && (Math.abs(view.getY() - downY) < 5)) {
                            // A tap opens the player and hides the banner a second later. onResume
                            // restores the banner when the user comes back.
                            hideBannerLater();
                            Intent playerIntent = new Intent(MainActivity.this, PlayerActivity.class);
                            startActivity(playerIntent);
                            Utils.setKeyboardVisible(MainActivity.this, false);
                        } else {
                            // Only a drag stores a new position, after it has been clamped.
                            savePosition(view.getX(), view.getY());
                        }

                        if (touchState == 0) {
                            return true;
                        }
                        return false;
                }
                return false;
            }

        });

        // Key 2 gets an empty, not-playing song and key 1 the page -1, meaning no page has started
        // playback.
        // updatePlayingState overwrites both once a song exists.
        AppData.getInstance().put(2, CurrentSong.create("", "", "", "", false));
        AppData.getInstance().put(1, -1);

        //init background lib
        startBackgroundInit();

        // Loads the same GIF into a separate image view, so Glide's disk cache already holds the
        // source data when showPlayingIcon asks for it.
        ImageView iconCache = (ImageView) findViewById(R.id.iv_playing_icon_cache);
        Glide
                .with(this)
                .load(R.raw.playing_icon)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .dontTransform()
                .into(iconCache);

        adsReady = true;
        //INTERSTITIAL
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is retried at most 3 times, until the counter is reset by a close
                // or by onStart.
                if (interstitialCount < 3) {
                    interstitialAd.loadAd(Animations.adRequest);
                    interstitialCount++;
                }
            }

            @Override
            public void onAdClosed() {
                // After a shown ad closes, a new one is loaded right away with the retry budget
                // restored.
                interstitialCount = 0;
                interstitialAd.loadAd(Animations.adRequest);
            }
        });
        interstitialAd.loadAd(Animations.adRequest);

        //BANNER
        bannerAdView = (AdView) findViewById(R.id.adView3);
        // The banner starts hidden and appears 2.5 seconds after a successful load.
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.loadAd(Animations.adRequest);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bannerAdView.setVisibility(View.VISIBLE);
                        bannerShown = true;
                    }
                }, 2500);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAdView.setVisibility(View.GONE);
                // Reloads up to 5 times across the activity's life, since bannerRetryCount is
                // never reset. After that the banner stays hidden.
                if (bannerRetryCount < 5) {
                    bannerAdView.loadAd(Animations.adRequest);
                    bannerRetryCount++;
                } else {
                    bannerShown = false;
                }
            }
        });

        // Runs only when no saved position was applied above. It raises the default position by
        // the banner height.
        if (!fabPositioned) {
            positionFab(false, -1, -1);
            fabPositioned = true;
        }

        // These static fields are replaced on every onCreate with new views built from this
        // activity.
        Animations.largeAdView = Utils.createLargeAdView(MainActivity.this);
        Animations.exitAdView = Utils.createExitAdView(MainActivity.this);
        Animations.songListAdView = Utils.createListAdView(MainActivity.this);
        Animations.folderListAdView = Utils.createListAdView(MainActivity.this);
        Animations.playerAdView = Utils.createPlayerAdView(MainActivity.this);

        Animations.exitAdView.setVisibility(View.GONE);
        Animations.exitAdView.setVisibility(View.GONE);
        Animations.songListAdView.setVisibility(View.GONE);
        Animations.folderListAdView.setVisibility(View.GONE);
        Animations.playerAdView.setVisibility(View.GONE);

        // Must follow the creation above, since the listeners attach to the views just stored.
        setAdListeners();
        // A count of -1 with nothing pending restarts the state that onResume tests before showing
        // an interstitial.
        Animations.actionCount = -1;
        Animations.interstitialPending = false;
    }

    /**
     * Each ad view shows itself on load and hides on failure. The song and folder list views also
     * set their loaded flags and reload the list pages. The secondary interstitial is created
     * here, and its listener only records whether it has loaded.
     */
    public void setAdListeners() {
        Animations.exitAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.exitAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.exitAdView.setVisibility(View.GONE);
            }
        });
        Animations.songListAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.songListAdView.setVisibility(View.VISIBLE);
                Animations.songListAdLoaded = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.songListAdView.setVisibility(View.GONE);
                Animations.songListAdLoaded = false;
            }
        });
        Animations.folderListAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.folderListAdView.setVisibility(View.VISIBLE);
                Animations.folderListAdLoaded = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.folderListAdView.setVisibility(View.GONE);
                Animations.folderListAdLoaded = false;
            }
        });
        Animations.playerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Animations.playerAdView.setVisibility(View.VISIBLE);
                Animations.playerAdLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Animations.playerAdView.setVisibility(View.GONE);
                Animations.playerAdLoaded = false;
            }
        });
        Animations.secondaryInterstitialAd = Utils.createInterstitialAd(this);
        Animations.secondaryInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Animations.secondaryInterstitialLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Animations.secondaryInterstitialLoaded = false;
            }
        });
    }

    /**
     * Looks pages up by the tag form that FragmentPagerAdapter gives its fragments,
     * "android:switcher:" plus the pager id and position. So position 0 must hold a SongFragment
     * and position 2 a SongListFragment. Pages not yet created are skipped.
     */
    public void refreshFragments() {
        Fragment fragmentSongs = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        Fragment fragmentFolder = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":2");
        if (fragmentSongs != null) ((SongFragment) fragmentSongs).reloadSongs();
        if (fragmentFolder != null) ((SongListFragment) fragmentFolder).reloadList();
    }

    /**
     * Flags the banner to be restored on the next onResume, then hides it one second later.
     */
    public void hideBannerLater() {
        requestAdOnResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerAdView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // When the rating dialog is shown, the back press is used up and the activity stays open.
        if (RateDialogHelper
                .showIfNeeded(MainActivity.this,
                        1,
                        "app@company.example",
                        getString(R.string.app_name))) {

        } else {
            // The choice saved from the exit dialog's checkbox decides whether back asks first or
            // closes at once.
            SharedPreferences exitAppPref = getSharedPreferences("com.obralix.andlocalmusic.EXIT_APP_PREF", 0);
            boolean shouldExitApp = exitAppPref.getBoolean("EXIT_APP_SEL", false);

            if (!shouldExitApp) {
                showExitDialog();
            } else {
                finish();
            }
        }
    }

    /**
     * The shared exit ad view is added to the dialog's container and removed again on dismiss. A
     * view can have only one parent, and the next dialog adds it again.
     */
    private void showExitDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        View checkLayout = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        exitAdContainer = (LinearLayout) checkLayout.findViewById(R.id.ll_ads_container_exit);
        exitAdContainer.addView(Animations.exitAdView);

        CheckBox cbNeverShowAgain = (CheckBox) checkLayout.findViewById(R.id.cb_never_show_again);
        // The choice is saved as soon as the box changes, whichever button then closes the dialog.
        cbNeverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("com.obralix.andlocalmusic.EXIT_APP_PREF", 0).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });

        builder.setView(checkLayout);
        builder.setPositiveButton(R.string.msg_yes, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (Animations.exitAdView.getParent() != null) {
                    ((ViewGroup) Animations.exitAdView.getParent()).removeView(Animations.exitAdView);
                }
            }
        });

        builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void initTabs() {
        // Tab 0 starts selected, matching the pager's first page.
        updateTab(null, 0, true);
        updateTab(null, 1, false);
        updateTab(null, 2, false);
        updateTab(null, 3, false);
        updateTab(null, 4, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An interstitial runs only when one is pending and actionCount is a multiple of 5. Counts
        // 0, 5 and 10 qualify. The -1 set in onCreate gives -1 in Java's remainder and does not.
        // If the ad is not loaded, a load is requested instead, and the pending flag is cleared
        // either way.
        if (Animations.interstitialPending && Animations.actionCount % 5 == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                interstitialAd.loadAd(Animations.adRequest);
            }
            Animations.interstitialPending = false;
        }

        // Brings the banner back two seconds after returning from a screen opened through
        // hideBannerLater.
        if (adOnResumePending) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bannerAdView.setVisibility(View.VISIBLE);
                }
            }, 2000);

            adOnResumePending = false;
        }
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard each time the activity leaves the foreground.
        Utils.setKeyboardVisible(this, false);
        super.onPause();
    }

    /**
     * Called from onServiceConnected once the service holds a song. It matches the icon to the
     * service's current player state.
     */
    private void showPlayingFab() {
        if (playingFab.getVisibility() != View.VISIBLE) {
            playingFab.setVisibility(View.VISIBLE);
        }
        onPlayerStateChanged(musicService.getPlayerState());
    }

    /**
     * The service receives the list, song, list name and sort order before updatePlayingState
     * reads them back into AppData, and before playSong starts playback. The list is reloaded by
     * name through SongLoader rather than taken from the caller. The playing flag stored here is
     * the state before playSong; a later STARTED broadcast updates it.
     */
    public void playSongs(Song song, String currentListname, int sortOrder) {
        playingFab.setVisibility(View.VISIBLE);
        playingFab.bringToFront();

        List<Song> songList = SongLoader.loadSongs(this, currentListname);
        musicService.setSongList(songList);
        musicService.setCurrentSong(song);
        musicService.setCurrentListName(currentListname);
        musicService.setSortOrder(sortOrder);

        updatePlayingState(musicService.isPlaying());

        musicService.playSong();
    }

    /**
     * tabIndex must be between 0 and 4. The same array is passed again so the adapter sees the
     * change.
     */
    public void markTabLoaded(int tabIndex) {
        MainPagerAdapter pagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
        tabLoaded[tabIndex] = true;
        pagerAdapter.setLoadedTabs(tabLoaded);
    }

    /**
     * Sets the service's play-from-start flag, then takes the normal playSongs path.
     */
    public void playSongsFromStart(Song song, String currentListname, int sortOrder) {
        musicService.setPlayFromStart(true);
        playSongs(song, currentListname, sortOrder);
    }

    /**
     * Sets every flag except tabIndex to true and leaves tabIndex as it was. The array is not
     * passed to the adapter here; the adapter gets it on the next page change or markTabLoaded.
     */
    public void resetTabsExcept(int tabIndex) {
        for (int i = 0; i < tabLoaded.length; i++) {
            if (i != tabIndex) {
                tabLoaded[i] = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), MusicServiceLocal.class);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later on the main thread, so musicService can still be null right after this
        // call.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE_ALM");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
        // Registered in onStart and unregistered in onStop, so state broadcasts update the screen
        // only while it is visible.
        registerReceiver(playerStateReceiver, intentFilter);

        // Each start restores the interstitial retry budget.
        interstitialCount = 0;
    }

    @Override
    protected void onStop() {
        // onServiceDisconnected is not called for a normal unbind, so musicService keeps its last
        // reference after onStop.
        super.onStop();

        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        unregisterReceiver(playerStateReceiver);
    }

}
