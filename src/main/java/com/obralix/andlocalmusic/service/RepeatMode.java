package com.obralix.andlocalmusic.service;

/**
 * What the service plays when a song completes.
 */
public enum RepeatMode {
    REPEAT_NONE,
    REPEAT_ALL,
    REPEAT_CURRENT
}
