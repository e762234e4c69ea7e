/*
 * Reads the saved player type from the app's default shared preferences.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type saved under "player_type", STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        // A saved string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
