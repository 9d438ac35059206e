package com.obralix.andlocalmusic.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.andlocalmusic.R;

/**
 * Static holder shared by the screens: tab titles and icons, the click animation, the shared ad
 * views with their flags, and the counters the main screen's interstitial reads.
 */
public class Animations {

    // Tabs, by page of the main pager
    public static final int[] tabTitles = {R.string.tab_songs, R.string.tab_albums, R.string.tab_folders,
            R.string.tab_favorites, R.string.tab_playlists};
    public static final int[] tabIconsActive = {R.drawable.tab_songs_active, R.drawable.tab_albums_active,
            R.drawable.tab_folders_active, R.drawable.tab_favorites_active, R.drawable.tab_playlists_active};
    public static final int[] tabIconsInactive = {R.drawable.tab_songs_inactive, R.drawable.tab_albums_inactive,
            R.drawable.tab_folders_inactive, R.drawable.tab_favorites_inactive, R.drawable.tab_playlists_inactive};

    // A short fade-in played on tapped buttons
    public static final Animation clickAnimation = new AlphaAnimation(0.3f, 1.0f);

    static {
        clickAnimation.setDuration(200);
    }

    public static AdRequest adRequest = new AdRequest.Builder().build();

    // Ad views of the main screen
    public static NativeExpressAdView largeAdView;
    public static AdView exitAdView;
    public static AdView songListAdView;
    public static AdView folderListAdView;
    public static NativeExpressAdView playerAdView;
    public static InterstitialAd secondaryInterstitialAd;

    // Ad views of the player
    public static AdView adView;
    public static AdView topAdView;
    public static AdView bottomAdView;

    public static boolean songListAdLoaded;
    public static boolean folderListAdLoaded;
    public static boolean playerAdLoaded;
    public static boolean secondaryInterstitialLoaded;
    public static boolean adViewReady;
    public static boolean topAdLoaded;
    public static boolean bottomAdLoaded;

    // Closings of the player, and whether the main screen should ask for an interstitial
    public static int actionCount;
    public static boolean interstitialPending;
}
