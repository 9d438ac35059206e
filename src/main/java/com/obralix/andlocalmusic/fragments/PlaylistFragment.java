/*
 * Hosts the playlist tab container and decides on each start whether to show the playlist preview
 * list or a playlist's detail. Static flags set through requestDetail and requestRefresh carry
 * these requests across instances until onStart or onResume uses them up. Child fragments are
 * found by the tags FRAG_PLAYLIST_PREVIEW and FRAG_PLAYLIST_DETAIL. The notify, ad-reload and
 * refresh methods forward to whichever of the two is currently registered.
 */
package com.obralix.andlocalmusic.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.andlocalmusic.R;

public class PlaylistFragment extends Fragment {
    /**
     * Static, so one request is shared by every instance; onStart clears it once the detail has
     * been shown.
     */
    private static boolean showDetail = false;
    /**
     * Checked in both onStart and onResume; whichever runs first performs the refresh and clears
     * the flag, so each request triggers one refresh.
     */
    private static boolean refreshPending = false;
    private int pageNo;

    public static void requestDetail() {
        showDetail = true;
    }

    public static void requestRefresh() {
        refreshPending = true;
    }

    public static PlaylistFragment newInstance(int pageNo) {
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_NO", pageNo);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Redraws both children from data they already hold, with no database reload.
     */
    public void notifyChildFragments() {
        FragmentManager manager = getFragmentManager();

        Fragment fragment = manager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if (fragment != null && fragment instanceof PlaylistPreviewFragment) {
            PlaylistPreviewFragment playlistPreviewFragment = (PlaylistPreviewFragment) fragment;
            playlistPreviewFragment.notifyAdapterChanged();
        }

        fragment = manager.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if (fragment instanceof PlaylistDetailFragment) {
            PlaylistDetailFragment playlistDetailFragment = (PlaylistDetailFragment) fragment;
            playlistDetailFragment.notifyAdapterChanged();
        }
    }

    public void reloadChildAds() {
        FragmentManager manager = getFragmentManager();

        Fragment fragment = manager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if (fragment != null && fragment instanceof PlaylistPreviewFragment) {
            PlaylistPreviewFragment playlistPreviewFragment = (PlaylistPreviewFragment) fragment;
            playlistPreviewFragment.reloadAds();
        }

        fragment = manager.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if (fragment != null && fragment instanceof PlaylistDetailFragment) {
            PlaylistDetailFragment playlistDetailFragment = (PlaylistDetailFragment) fragment;
            playlistDetailFragment.reloadAds();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist, container, false);
    }

    /**
     * Unlike notifyChildFragments, this makes both children reload their data from the database.
     */
    public void refreshChildFragments() {
        FragmentManager manager = getFragmentManager();

        Fragment fragment = manager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW");
        if (fragment != null && fragment instanceof PlaylistPreviewFragment) {
            PlaylistPreviewFragment playlistPreviewFragment = (PlaylistPreviewFragment) fragment;
            playlistPreviewFragment.refreshPlaylists();
        }

        fragment = manager.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
        if (fragment != null && fragment instanceof PlaylistDetailFragment) {
            PlaylistDetailFragment playlistDetailFragment = (PlaylistDetailFragment) fragment;
            playlistDetailFragment.refreshSongs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the arguments bundle that newInstance sets.
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!showDetail) {
            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The preview is added only when none is registered, so repeated starts do not stack
            // copies in the container.
            if (fragmentManager.findFragmentByTag("FRAG_PLAYLIST_PREVIEW") == null) {
                fragmentTransaction.add(R.id.fragment_playlist_container, new PlaylistPreviewFragment(), "FRAG_PLAYLIST_PREVIEW");
                fragmentTransaction.commit();
            }
        } else {
            // Clearing the flag first means one request shows the detail once. An existing detail
            // fragment is reused. Because the replace goes on the back stack, popping it brings
            // the preview back.
            showDetail = false;
            FragmentManager fragmentManager = getFragmentManager();

            Fragment fragment = fragmentManager.findFragmentByTag("FRAG_PLAYLIST_DETAIL");
            if (fragment == null) {
                fragment = new PlaylistDetailFragment();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_playlist_container, fragment, "FRAG_PLAYLIST_DETAIL");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            if (fragment instanceof PlaylistDetailFragment) {
                PlaylistDetailFragment playlistDetailFragment = (PlaylistDetailFragment) fragment;
                // refreshSongs posts its reload, so the songs load after this transaction is
                // committed and onStart returns.
                playlistDetailFragment.refreshSongs();
            }
        }

        if (refreshPending) {
            refreshChildFragments();
            refreshPending = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshPending) {
            refreshChildFragments();
            refreshPending = false;
        }
    }
}
