package com.obralix.andlocalmusic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.models.Song;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: sizes, time and progress arithmetic, the soft keyboard, list
 * item types and the ad views.
 */
public class Utils {

    /**
     * Width and height of the screen in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Milliseconds as minutes and seconds, "mm:ss".
     */
    public static String formatTime(int miliseconds) {
        int seconds = miliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The position as a percentage of the duration, 0 to 100; 0 when the duration is unknown.
     */
    public static int calculateProgress(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, position * 100 / duration);
    }

    /**
     * The position in milliseconds at a percentage of the duration.
     */
    public static int calculateSeekPosition(int progress, int duration) {
        return (int) ((long) duration * progress / 100);
    }

    /**
     * Hides the status bar, or shows it again when showSystemUi is true.
     */
    public static void setFullscreen(Activity activity, boolean showSystemUi) {
        if (showSystemUi) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows the soft keyboard for the focused view, or hides it. A fragment that has left its
     * activity passes null: there is no keyboard of its own to change.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        if (activity == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (visible && focused != null) {
            manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        } else if (!visible) {
            manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The file name without its extension.
     */
    public static String getTitleFromPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 0 for a song, 1 for a group header, 2 for an ad view. Only songs are playable.
     */
    public static int getItemType(List<?> items, int position) {
        Object item = items.get(position);
        if (item instanceof Song) {
            return 0;
        }
        return item instanceof String ? 1 : 2;
    }

    // List ads

    /**
     * Puts the song list ad at the top of a song list once it has loaded.
     */
    public static void addHeaderAndBanners(List<Object> items) {
        if (Animations.songListAdLoaded) {
            items.add(0, Animations.songListAdView);
        }
    }

    /**
     * Puts the native ad at the top of a playlist once it has loaded.
     */
    public static void insertAds(List<Object> items) {
        if (Animations.playerAdLoaded) {
            items.add(0, Animations.playerAdView);
        }
    }

    /**
     * Puts the player's top and bottom ads around the playing queue once they have loaded.
     */
    public static void preparePlaylistItems(List<Object> items) {
        if (Animations.topAdLoaded) {
            items.add(0, Animations.topAdView);
        }
        if (Animations.bottomAdLoaded) {
            items.add(Animations.bottomAdView);
        }
    }

    // Ad views

    // Shows the ad view once an ad loaded, hides it when none did
    private static AdListener showWhenLoaded(final View adView) {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * A banner, hidden until an ad loads; its load is already requested.
     */
    public static AdView createAdView(Context context) {
        AdView adView = new AdView(context);
        adView.setVisibility(View.GONE);
        adView.setAdListener(showWhenLoaded(adView));
        adView.loadAd(Animations.adRequest);
        return adView;
    }

    public static AdView createExitAdView(Context context) {
        return createAdView(context);
    }

    public static AdView createListAdView(Context context) {
        return createAdView(context);
    }

    /**
     * A native ad, hidden until an ad loads; its load is already requested.
     */
    public static NativeExpressAdView createLargeAdView(Context context) {
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setVisibility(View.GONE);
        adView.setAdListener(showWhenLoaded(adView));
        adView.loadAd(Animations.adRequest);
        return adView;
    }

    public static NativeExpressAdView createPlayerAdView(Context context) {
        return createLargeAdView(context);
    }

    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_id));
        interstitialAd.loadAd(Animations.adRequest);
        return interstitialAd;
    }

    /**
     * Fills an empty-state ads container with a new banner.
     */
    public static void loadAds(ViewGroup container) {
        container.removeAllViews();
        container.addView(createAdView(container.getContext()));
    }

    /**
     * Moves the player's shared banner into the container, creating it the first time.
     */
    public static void initAdContainer(ViewGroup container) {
        if (Animations.adView == null) {
            Animations.adView = createAdView(container.getContext().getApplicationContext());
        }
        if (Animations.adView.getParent() != null) {
            ((ViewGroup) Animations.adView.getParent()).removeView(Animations.adView);
        }
        container.addView(Animations.adView);
    }
}
