package com.obralix.andlocalmusic.service;

/**
 * States of the music service's player, broadcast on every change.
 */
public enum PlayerState {
    IDLE,
    INITIALIZED,
    PREPARING,
    STARTED,
    PAUSED,
    STOPPED,
    COMPLETED,
    RELEASE,
    ERROR
}
