/*
 * Opens one SQLite file with two tables: playlist names, and playlist entries that copy each
 * song's fields and point at their playlist by name rather than by row id. Reads return new
 * Playlist or Song objects built from the rows, and writes go straight to the database. Row ids
 * come from AUTOINCREMENT, so sorting by _id gives creation order for playlists and insertion
 * order for songs.
 */
package com.obralix.andlocalmusic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obralix.andlocalmusic.models.Playlist;
import com.obralix.andlocalmusic.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists and their songs, in SQLite. Playlists are known by name; their songs keep the order
 * they were added in. One instance per process.
 */
public class PlaylistDao extends SQLiteOpenHelper {

    private static final String DB_NAME = "playlists.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_PLAYLIST = "playlist";
    private static final String TABLE_SONG = "playlist_song";
    /**
     * This order is the one getPlaylistSongs reads back into the Song constructor and the one
     * copyPlaylist copies in.
     */
    private static final String SONG_COLUMNS = "song_id, title, artist, album, duration, path";

    private static PlaylistDao instance;

    public static synchronized PlaylistDao getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the shared instance
            // does not hold on to an activity.
            instance = new PlaylistDao(context.getApplicationContext());
        }
        return instance;
    }

    private PlaylistDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PLAYLIST
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE " + TABLE_SONG
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name TEXT NOT NULL,"
                + " song_id INTEGER, title TEXT, artist TEXT, album TEXT, duration TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }

    public List<Playlist> getPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_PLAYLIST, new String[]{"name"},
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            playlists.add(new Playlist(cursor.getString(0)));
        }
        cursor.close();
        return playlists;
    }

    /**
     * Returns null when no playlist has that exact name.
     */
    public Playlist getPlaylist(String name) {
        Playlist playlist = null;
        Cursor cursor = getReadableDatabase().query(TABLE_PLAYLIST, new String[]{"name"},
                "name = ?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            playlist = new Playlist(cursor.getString(0));
        }
        cursor.close();
        return playlist;
    }

    public void createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The name column is UNIQUE, so creating a name that already exists is silently ignored
        // and leaves that playlist's songs as they are.
        getWritableDatabase().insertWithOnConflict(TABLE_PLAYLIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Appends the songs in order. A song whose path is already in the playlist is not added again.
     */
    public void addSongsToPlaylist(List<Song> songs, String playlistName) {
        SQLiteDatabase db = getWritableDatabase();
        // All inserts commit together: if any step throws, endTransaction runs without
        // setTransactionSuccessful and every insert of this call is rolled back.
        db.beginTransaction();
        try {
            for (Song song : songs) {
                // The check runs inside the transaction, so it also sees rows inserted earlier in
                // this loop; a path listed twice in songs is stored once.
                Cursor cursor = db.query(TABLE_SONG, new String[]{"_id"}, "playlist_name = ? AND path = ?",
                        new String[]{playlistName, song.getPath()}, null, null, null);
                boolean exists = cursor.moveToFirst();
                cursor.close();
                if (exists) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("playlist_name", playlistName);
                values.put("song_id", Integer.valueOf(song.getId()));
                values.put("title", song.getTitle());
                values.put("artist", song.getArtist());
                values.put("album", song.getAlbum());
                values.put("duration", song.getDuration());
                values.put("path", song.getPath());
                db.insert(TABLE_SONG, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Song> getPlaylistSongs(String playlistName) {
        List<Song> songs = new ArrayList<>();
        // Null gives an empty list; an unknown name does too, since no row matches it.
        if (playlistName == null) {
            return songs;
        }
        Cursor cursor = getReadableDatabase().query(TABLE_SONG, SONG_COLUMNS.split(", "),
                "playlist_name = ?", new String[]{playlistName}, null, null, "_id");
        while (cursor.moveToNext()) {
            // Indexes 0 to 5 follow SONG_COLUMNS: id, title, artist, album, duration, path.
            songs.add(new Song(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        return songs;
    }

    /**
     * Removes every entry of the playlist with that title.
     */
    public void removeSong(String title, String playlistName) {
        getWritableDatabase().delete(TABLE_SONG, "playlist_name = ? AND title = ?",
                new String[]{playlistName, title});
    }

    /**
     * Removes the entry of the playlist with that file path.
     */
    public void removeSongFromPlaylist(String path, String playlistName) {
        getWritableDatabase().delete(TABLE_SONG, "playlist_name = ? AND path = ?",
                new String[]{playlistName, path});
    }

    /**
     * Creates the playlist newName with the songs of name, in the same order.
     */
    public void copyPlaylist(String name, String newName) {
        // If newName already exists this is ignored, and the copied songs are appended after the
        // songs it already has.
        createPlaylist(newName);
        // The first placeholder binds the new name as each copied row's playlist_name and the
        // second selects the source; ORDER BY _id gives the new rows ascending ids in source
        // order, e.g. source ids 4, 9 and 12 become three new ids in that same order.
        getWritableDatabase().execSQL("INSERT INTO " + TABLE_SONG + " (playlist_name, " + SONG_COLUMNS + ")"
                + " SELECT ?, " + SONG_COLUMNS + " FROM " + TABLE_SONG + " WHERE playlist_name = ? ORDER BY _id",
                new Object[]{newName, name});
    }
}
