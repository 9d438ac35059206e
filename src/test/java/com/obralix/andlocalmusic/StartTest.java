/*
 * Runs the main screen over two songs added out of title order and checks the tab count and row
 * order, then checks that a default uncaught-exception handler set before the app starts still
 * gets a crash from another thread.
 */
package com.obralix.andlocalmusic;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest extends AppFixture {

    @Test
    public void mainScreenListsTheDeviceSongsByTitleUnderFiveTabs() {
        addSong("/music/b/Zulu.mp3", "Band", "Two", 3000);
        addSong("/music/a/Alpha.mp3", "Artist", "One", 4000);
        MainActivity activity = startMain(true);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        RecyclerView list = list(activity, R.id.rv_song);
        assertEquals(2, list.getAdapter().getItemCount());
        // Alpha was added second yet shows first, so rows are ordered by title, not by insertion.
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.tv_row_title)).getText().toString());
        assertEquals("Zulu", ((TextView) list.getChildAt(1).findViewById(R.id.tv_row_title)).getText().toString());
    }

    @Test
    public void anUncaughtExceptionGoesOnToTheHandlerBeforeTheApps() throws InterruptedException {
        // A one-slot array lets the lambda store the exception while the reference stays
        // effectively final.
        final Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed[0] = ex);
        try {
            startMain(true);
            final RuntimeException crash = new RuntimeException();
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The handler runs on the crashing thread before that thread ends, so once join
            // returns the slot is filled.
            thread.join();
            assertSame(crash, handed[0]);
        } finally {
            // Clearing the handler keeps it from catching exceptions in later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
