/*
 * Maps the five tab positions to their fragments and keeps a reference to each live page, so the
 * main screen can ask a page to reload its data when its tab is selected, or to redraw when the
 * playing song changes. getItem builds a page only when the fragment manager has none, while
 * instantiateItem records whichever instance is actually shown. A tab reloads on selection only
 * after the caller has flagged its data as loaded through setLoadedTabs.
 */
package com.obralix.andlocalmusic.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obralix.andlocalmusic.fragments.FavoriteFragment;
import com.obralix.andlocalmusic.fragments.PlaylistFragment;
import com.obralix.andlocalmusic.fragments.SongFragment;
import com.obralix.andlocalmusic.fragments.SongListFragment;
import com.obralix.andlocalmusic.utils.Animations;

/**
 * The five pages of the main screen: 0 Songs, 1 Albums, 2 Folders, 3 Favorites, 4 Playlists.
 * The page numbers are also the sort orders playback is started with.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    /**
     * Indexed by tab position; an entry stays null until that tab has been instantiated.
     */
    private final Fragment[] pages = new Fragment[5];
    /**
     * All false until setLoadedTabs replaces it, so selecting a tab reloads nothing before then.
     */
    private boolean[] loadedTabs = new boolean[5];

    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return SongFragment.newInstance(0);
            case 1:
            case 2:
                // Albums and Folders share one fragment class; the position passed in tells the
                // instance which of the two lists it is.
                return SongListFragment.newInstance(position);
            case 3:
                return FavoriteFragment.newInstance(3);
            default:
                return PlaylistFragment.newInstance(4);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Runs for fragments the manager restores as well as for new ones, so the stored page is
        // the one on screen rather than only what getItem created.
        pages[position] = (Fragment) super.instantiateItem(container, position);
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(Animations.tabTitles[position]);
    }

    public void setLoadedTabs(boolean[] loadedTabs) {
        // The array is kept, not copied, so later changes the caller makes to it are seen here.
        this.loadedTabs = loadedTabs;
    }

    // The page, once its view exists
    private Fragment page(int position) {
        Fragment page = pages[position];
        // Also null after the page's view is destroyed, so callers never reach a fragment without
        // a view.
        return page != null && page.getView() != null ? page : null;
    }

    /**
     * Refreshes the selected page when the data it shows is loaded.
     */
    public void onTabSelected(int position) {
        Fragment page = page(position);
        if (page == null || !loadedTabs[position]) {
            return;
        }
        if (page instanceof SongFragment) {
            ((SongFragment) page).reloadSongs();
        } else if (page instanceof SongListFragment) {
            ((SongListFragment) page).reloadList();
        } else if (page instanceof FavoriteFragment) {
            ((FavoriteFragment) page).refreshFavorites();
        } else {
            ((PlaylistFragment) page).refreshChildFragments();
        }
    }

    /**
     * Redraws a page, so it marks the song that is playing now.
     */
    public void updatePage(int position) {
        Fragment page = page(position);
        if (page instanceof SongFragment) {
            ((SongFragment) page).refreshList();
        } else if (page instanceof SongListFragment) {
            ((SongListFragment) page).refreshList();
        } else if (page instanceof FavoriteFragment) {
            ((FavoriteFragment) page).updatePage();
        } else if (page instanceof PlaylistFragment) {
            ((PlaylistFragment) page).notifyChildFragments();
        }
    }
}
