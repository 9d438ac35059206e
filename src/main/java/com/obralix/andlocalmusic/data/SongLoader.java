package com.obralix.andlocalmusic.data;

import android.content.Context;

import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the play queue for a list name.
 */
public class SongLoader {

    /**
     * A playlist of that name gives its songs; any other name (the song lists pass "") gives the
     * queue the song list published under AppData key 3.
     */
    public static List<Song> loadSongs(Context context, String listName) {
        PlaylistDao dao = PlaylistDao.getInstance(context);
        if (listName != null && !listName.isEmpty() && dao.getPlaylist(listName) != null) {
            return dao.getPlaylistSongs(listName);
        }
        List<Song> queue = (List<Song>) AppData.getInstance().get(3);
        return queue != null ? queue : new ArrayList<Song>();
    }
}
