package com.obralix.andlocalmusic.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.andlocalmusic.R;
import com.obralix.andlocalmusic.data.AppData;
import com.obralix.andlocalmusic.database.PlaylistDao;
import com.obralix.andlocalmusic.fragments.FavoriteFragment;
import com.obralix.andlocalmusic.fragments.PlaylistFragment;
import com.obralix.andlocalmusic.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick device songs and adds them to the playlist named by the
 * "SELECTED_PLAYLIST_TITLE" extra.
 */
public class PlaylistAddSongActivity extends AppCompatActivity {

    private String playlistTitle;
    private boolean isAddingToFavorite;

    /**
     * The device songs, in the same order as the list rows.
     */
    private List<Song> songs;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_add_song);

        playlistTitle = getIntent().getStringExtra("SELECTED_PLAYLIST_TITLE");
        isAddingToFavorite = getIntent().getBooleanExtra("IS_ADDING_TO_FAVORITE", false);

        // Toolbar title
        TextView title = (TextView) findViewById(R.id.tv_add_song_title);
        title.setText(getString(R.string.add_song_title, playlistTitle));

        // Back leaves without adding anything
        ImageButton backButton = (ImageButton) findViewById(R.id.ib_add_song_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button doneButton = (Button) findViewById(R.id.btn_add_song_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCheckedSongs();
            }
        });

        // One "title - artist" row per device song
        songs = (List<Song>) AppData.getInstance().get(0);
        if (songs == null) {
            songs = new ArrayList<Song>();
        }
        List<String> rows = new ArrayList<String>();
        for (Song song : songs) {
            rows.add(song.getTitle() + " - " + song.getArtist());
        }

        listView = (ListView) findViewById(R.id.lv_add_song);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
    }

    /**
     * Adds the ticked songs, in list order, then marks the screen that shows the playlist for
     * refresh. Nothing is written when no song is ticked.
     */
    private void addCheckedSongs() {
        List<Song> picked = new ArrayList<Song>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < songs.size(); i++) {
            if (checked != null && checked.get(i)) {
                picked.add(songs.get(i));
            }
        }

        if (picked.size() > 0) {
            PlaylistDao dao = PlaylistDao.getInstance(this);
            // Favorites is created the first time songs are added to it
            if (dao.getPlaylist(playlistTitle) == null) {
                dao.createPlaylist(playlistTitle);
            }
            dao.addSongsToPlaylist(picked, playlistTitle);

            if (isAddingToFavorite) {
                FavoriteFragment.markForRefresh();
            } else {
                PlaylistFragment.requestDetail();
                PlaylistFragment.requestRefresh();
            }
        }

        finish();
    }
}
