package com.obralix.andlocalmusic.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Rows of a playlist's songs (Favorites or a user playlist), shown as the song lists show them.
 */
public class PlaylistSongAdapter extends SongAdapter {

    public PlaylistSongAdapter(Context context, Fragment fragment, List<Object> items, String playlistTitle) {
        super(context, items, -1);
    }
}
