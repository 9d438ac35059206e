/*
 * Drives the main screen on top of the shared host setup and checks four behaviours. The playing
 * button can be dragged, is clamped inside the visible area, keeps its place and opens the player
 * on a tap. Back first offers the rating dialog, then an exit dialog whose choice Settings also
 * sets. Ads stay hidden without fill while player closings are counted for the interstitial. The
 * tab strip marks only the chosen tab. Each test starts its own MainActivity, and most first play
 * a song so that the playing button exists.
 */
package com.obralix.andlocalmusic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.andlocalmusic.activities.PlayerActivity;
import com.obralix.andlocalmusic.activities.SettingsActivity;
import com.obralix.andlocalmusic.utils.Animations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppFixture {

    /**
     * Sends a down, one move and an up, all with the same timestamp, so the gesture jumps straight
     * by dx, dy from the point 100, 100. The tests below treat a small or zero offset as a tap.
     */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * Adds one song, grants storage and taps the first row of the Songs list, so that a song plays
     * and the playing button is shown.
     */
    private MainActivity playing() {
        addSong("/music/a/Alpha.mp3", "Artist", "One", 600000);
        MainActivity activity = startMain(true);
        tapRow(list(activity, R.id.rv_song), 0);
        return activity;
    }

    private MainActivity startedOnce() throws InterruptedException {
        MainActivity activity = startMain(true);
        SharedPreferences lib = app.getSharedPreferences("com.banana.lib.PREFS", 0);
        // Polls the START_COUNT value in the other preferences file up to 200 times with 10 ms
        // sleeps, about two seconds in all. The assertion fails if the value has not reached 1 by
        // then, and the back tests rely on this first counted start.
        for (int i = 0; i < 200 && lib.getInt("START_COUNT", 0) < 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, lib.getInt("START_COUNT", 0));
        return activity;
    }

    /**
     * Reads the never-show-exit flag, which both the exit dialog checkbox and the Settings
     * checkbox write.
     */
    private boolean exitSel() {
        return app.getSharedPreferences("com.obralix.andlocalmusic.EXIT_APP_PREF", 0).getBoolean("EXIT_APP_SEL", false);
    }

    @Test
    public void playingButtonSnapsInsideTheScreenKeepsItsPlaceAndTapOpensThePlayer() {
        MainActivity activity = playing();
        View fab = activity.findViewById(R.id.fab_playing);
        View banner = activity.findViewById(R.id.adView3);
        SharedPreferences pref = app.getSharedPreferences("com.obralix.andlocalmusic.FAB_PREF", 0);
        assertEquals(View.VISIBLE, fab.getVisibility());

        // A far drag up and left stops at x 2 and at y 48, below the status bar, and the new y is
        // saved.
        drag(fab, -5000, -5000);
        assertEquals(2f, fab.getX(), 0);
        assertEquals(48f, fab.getY(), 0);
        assertEquals(48f, pref.getFloat("FAB_Y", 0), 0);
        // 720 x 1280 px: status bar 48, size 112, banner 100, tabs 112
        drag(fab, 5000, 5000);
        // The bottom-right clamp gives x = 720 - 112 = 608 and y = 1280 - 100 - 112 - 112 = 956,
        // keeping the button above the banner and the tabs. Both coordinates are saved.
        assertEquals(608f, fab.getX(), 0);
        assertEquals(956f, fab.getY(), 0);
        assertEquals(608f, pref.getFloat("FAB_X", 0), 0);
        assertEquals(956f, pref.getFloat("FAB_Y", 0), 0);

        // A 3 px move saves no new place and counts as a tap, which starts PlayerActivity.
        drag(fab, 3, 3);
        assertEquals(956f, pref.getFloat("FAB_Y", 0), 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the resume the banner stays gone at 1999 ms and shows at 2000 ms. A tap-sized
        // touch on the button then hides it again exactly 1000 ms later.
        main.pause();
        main.resume();
        idle(1999);
        assertEquals(View.GONE, banner.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        drag(fab, 1, -1);
        idle(999);
        assertEquals(View.VISIBLE, banner.getVisibility());
        idle(1);
        assertEquals(View.GONE, banner.getVisibility());

        // A fresh MainActivity reads the saved place back. x returns as 608, while y is expected
        // 50 px above the saved 956.
        main.pause().stop();
        View restored = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.fab_playing);
        settle();
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals(608f, restored.getX(), 0);
        assertEquals(956f - 50, restored.getY(), 0);
    }

    @Test
    public void backShowsTheRateDialogOnceThenAsksBeforeExit() throws Exception {
        // On the first counted start, back shows the platform rating dialog and keeps the activity
        // open.
        MainActivity activity = startedOnce();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof android.app.AlertDialog && rate.isShowing());
        assertFalse(activity.isFinishing());
        rate.dismiss();

        activity.onBackPressed();
        // The second back shows the exit dialog, which holds the shared exit ad view as the first
        // child of its container.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup adContainer = (ViewGroup) exit.findViewById(R.id.ll_ads_container_exit);
        assertSame(Animations.exitAdView, adContainer.getChildAt(0));
        CheckBox box = (CheckBox) exit.findViewById(R.id.cb_never_show_again);
        // The never-show-again box writes the flag on each click, so two clicks leave it false
        // again.
        box.performClick();
        assertTrue(exitSel());
        box.performClick();
        assertFalse(exitSel());
        // Cancel closes the dialog and takes the ad view out of it. Its parent becomes null, so it
        // can be added to the next dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(exit.isShowing());
        assertEquals(null, Animations.exitAdView.getParent());
        assertFalse(activity.isFinishing());

        // A third back builds a new dialog object, and its positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(exit, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowAndSetTheExitChoiceThatBackFollows() throws Exception {
        // The rating dialog is shown and dismissed first, so that a later back reaches the exit
        // choice.
        MainActivity activity = startedOnce();
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.dismiss();

        activity.findViewById(R.id.ib_song_settings).performClick();
        ActivityController<SettingsActivity> settings = next(activity, SettingsActivity.class);
        CheckBox box = (CheckBox) settings.get().findViewById(R.id.cb_settings_exit_app);
        assertFalse(box.isChecked());
        // Checking the Settings box writes the same flag the exit dialog uses, and reopening
        // Settings shows the box checked.
        box.performClick();
        assertTrue(exitSel());
        settings.get().findViewById(R.id.ib_settings_back).performClick();
        assertTrue(settings.get().isFinishing());

        activity.findViewById(R.id.ib_song_settings).performClick();
        SettingsActivity reopened = next(activity, SettingsActivity.class).get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.cb_settings_exit_app)).isChecked());
        // With the flag set, back finishes at once and opens no new dialog: the latest dialog is
        // still the rating one.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adsStayHiddenWithNoFillAndEveryFifthPlayerClosingAsksForTheInterstitial() throws Exception {
        // Without any ad fill, the banner and the four shared ad views stay gone and no load flag
        // is set. The retry counters, read by reflection, are expected at 5 for banners and 3 for
        // interstitials.
        MainActivity activity = playing();
        assertEquals(View.GONE, activity.findViewById(R.id.adView3).getVisibility());
        for (View ad : new View[]{Animations.exitAdView, Animations.songListAdView, Animations.folderListAdView, Animations.playerAdView}) {
            assertEquals(View.GONE, ad.getVisibility());
        }
        assertFalse(Animations.songListAdLoaded || Animations.folderListAdLoaded || Animations.playerAdLoaded || Animations.secondaryInterstitialLoaded);
        for (String[] retries : new String[][]{{"bannerRetryCount", "5"}, {"interstitialCount", "3"}}) {
            Field field = MainActivity.class.getDeclaredField(retries[0]);
            field.setAccessible(true);
            assertEquals(Integer.parseInt(retries[1]), field.getInt(activity));
        }

        View fab = activity.findViewById(R.id.fab_playing);
        // Each pass taps the button, opens the player, backs out of it and resumes main. After
        // closing n the action count is n - 1, and the pending flag is false when that count is a
        // multiple of 5. Passes 1 and 6 (counts 0 and 5) leave it false; passes 2 to 5 leave it
        // true.
        for (int closing = 1; closing <= 6; closing++) {
            drag(fab, 0, 0);
            main.pause();
            ActivityController<PlayerActivity> player = next(activity, PlayerActivity.class);
            player.get().onBackPressed();
            assertTrue(player.get().isFinishing());
            player.pause().stop().destroy();
            main.resume();
            idle(100);
            assertEquals(closing - 1, Animations.actionCount);
            assertEquals((closing - 1) % 5 != 0, Animations.interstitialPending);
            assertEquals(View.GONE, Animations.adView.getVisibility());
        }
    }

    @Test
    public void tabStripShowsFiveTitledTabsWithOnlyTheSelectedOneActive() {
        // Selecting tab 3, Favorites, should give only that tab the toolbar colour and its active
        // icon. The other four keep their inactive icons.
        MainActivity activity = startMain(true);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(3).select();
        idle(100);
        String[] titles = {"Songs", "Albums", "Folders", "Favorites", "Playlists"};
        int[] active = {R.drawable.tab_songs_active, R.drawable.tab_albums_active, R.drawable.tab_folders_active,
                R.drawable.tab_favorites_active, R.drawable.tab_playlists_active};
        int[] inactive = {R.drawable.tab_songs_inactive, R.drawable.tab_albums_inactive, R.drawable.tab_folders_inactive,
                R.drawable.tab_favorites_inactive, R.drawable.tab_playlists_inactive};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            TextView title = (TextView) tab.findViewById(R.id.tv_tab_title);
            ImageView icon = (ImageView) tab.findViewById(R.id.iv_tab_icon);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(i == 3, title.getCurrentTextColor() == activity.getResources().getColor(R.color.colorToolbar));
            assertEquals(i == 3 ? active[i] : inactive[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
