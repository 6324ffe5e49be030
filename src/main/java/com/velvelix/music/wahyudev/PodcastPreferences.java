/*
 * Reads the chosen player type from the private preferences file that the audio activity uses.
 */
package com.velvelix.music.wahyudev;

import android.content.Context;

/**
 * The player preferences: the player type is kept under "PlayerType", STREAM by default.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A missing key falls back to STREAM; a stored string that is not a PlayerType name makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("com.velvelix.music.player.AudioActivity",
            Context.MODE_PRIVATE).getString("PlayerType", PlayerType.STREAM.name()));
    }
}
