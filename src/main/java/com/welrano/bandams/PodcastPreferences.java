/*
 * Reads the player type from the default shared preferences by its enum name, with STREAM when
 * none is stored.
 */
package com.welrano.bandams;

import android.content.Context;
import android.preference.PreferenceManager;

// The app's playback settings
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
