package com.obralix.andlocalmusic.models;

/**
 * A user playlist, known by its name.
 */
public class Playlist {

    private String name;

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
