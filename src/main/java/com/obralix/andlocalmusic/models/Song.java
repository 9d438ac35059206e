package com.obralix.andlocalmusic.models;

/**
 * One song of the device. The media store id is kept as a String, and the duration as the
 * string the media store gives, in milliseconds.
 */
public class Song {

    private String id;
    private String title;
    private String artist;
    private String album;
    private String duration;
    private String path;
    private long albumId;
    // Cover art bytes embedded in the file, set only when a sync read them
    private byte[] artwork;

    public Song(int id, String title, String artist, String album, String duration, String path) {
        this.id = String.valueOf(id);
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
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

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public byte[] getArtwork() {
        return artwork;
    }

    public void setArtwork(byte[] artwork) {
        this.artwork = artwork;
    }
}
