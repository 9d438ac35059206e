/*
 * Holds a copy of a playing song's fields and is built only through the two static create methods,
 * since the class has getters and no setters. The Song overload calls the plain overload and then
 * adds the id and album.
 */
package com.obralix.andlocalmusic.models;

/**
 * Snapshot of the playing song, kept under AppData key 2: which song it is, the list it plays
 * from and whether it is playing.
 */
public class CurrentSong {

    private String id;
    private String title;
    private String artist;
    private String album;
    private String path;
    private String listName;
    private boolean playing;

    /**
     * Built from loose values, so id and album stay null here and getId and getAlbum return null
     * for such a snapshot.
     */
    public static CurrentSong create(String title, String artist, String path, String listName, boolean playing) {
        CurrentSong currentSong = new CurrentSong();
        currentSong.title = title;
        currentSong.artist = artist;
        currentSong.path = path;
        currentSong.listName = listName;
        currentSong.playing = playing;
        return currentSong;
    }

    /**
     * The list name and playing flag come from the caller, not from the song.
     */
    public static CurrentSong create(Song song, String listName, boolean playing) {
        CurrentSong currentSong = create(song.getTitle(), song.getArtist(), song.getPath(), listName, playing);
        currentSong.id = song.getId();
        currentSong.album = song.getAlbum();
        return currentSong;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public String getListName() {
        return listName;
    }

    public boolean isPlaying() {
        return playing;
    }
}
