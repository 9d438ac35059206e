package com.obralix.andlocalmusic.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obralix.andlocalmusic.fragments.PlayerFragment;
import com.obralix.andlocalmusic.fragments.PlayingPlaylistFragment;
import com.obralix.andlocalmusic.models.Song;

import java.util.List;

/**
 * The player's two pages: 0 the playing queue, 1 the player with the song's artwork. What is set
 * before a page exists is handed to it when it is created.
 */
public class PlaylistPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private PlayingPlaylistFragment playlistFragment;
    private PlayerFragment playerFragment;

    private List<Song> playlist;
    private Song pageSong;
    private boolean playing;

    public PlaylistPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new PlayingPlaylistFragment() : new PlayerFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            playlistFragment = (PlayingPlaylistFragment) fragment;
        } else {
            playerFragment = (PlayerFragment) fragment;
            if (pageSong != null) {
                playerFragment.setSong(context, pageSong);
            }
            playerFragment.setRotating(playing);
        }
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The queue page can take its songs only once its view exists
        if (playlist != null) {
            setPlaylist(playlist);
        }
    }

    public void setPlaylist(List<Song> songs) {
        playlist = songs;
        if (playlistFragment != null && playlistFragment.getView() != null) {
            playlistFragment.setSongs(songs);
        }
    }

    public void setPageSong(int position, Song song) {
        if (position == 1) {
            pageSong = song;
            if (playerFragment != null) {
                playerFragment.setSong(context, song);
            }
        }
    }

    /**
     * The player page's artwork turns while the song plays.
     */
    public void updatePlayingState(int position, boolean isPlaying) {
        if (position == 1) {
            playing = isPlaying;
            if (playerFragment != null) {
                playerFragment.setRotating(isPlaying);
            }
        }
    }

    /**
     * Redraws the queue page, or shows the player page's ad for the new song.
     */
    public void refreshPage(int position) {
        if (position == 0 && playlistFragment != null && playlistFragment.getView() != null) {
            playlistFragment.refreshList();
        } else if (position == 1 && playerFragment != null && playerFragment.getView() != null) {
            playerFragment.showAd();
        }
    }

    /**
     * Resets a page to the current song; the queue page marks the playing one again.
     */
    public void setCurrentPage(int position) {
        refreshPage(position);
    }
}
