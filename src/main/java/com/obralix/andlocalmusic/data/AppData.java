package com.obralix.andlocalmusic.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Session values shared by the screens, by key: 0 the device songs, 1 the page playback came
 * from, 2 the CurrentSong, 3 the queue a song list published. One instance per process.
 */
public class AppData {

    private static AppData instance;

    private final Map<Integer, Object> values = new HashMap<>();

    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    public synchronized Object get(int key) {
        return values.get(key);
    }

    public synchronized void put(int key, Object value) {
        values.put(key, value);
    }
}
