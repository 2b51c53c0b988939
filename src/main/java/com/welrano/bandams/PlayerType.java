package com.welrano.bandams;

// How AudioService plays tracks; the PLAYER_TYPE extras carry the ordinal, 0 for STREAM
public enum PlayerType {
    STREAM
}
