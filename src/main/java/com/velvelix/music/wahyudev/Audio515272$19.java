package com.velvelix.music.wahyudev;

import android.widget.Toast;

final class Audio515272$19 implements Runnable {
    final Audio515272 owner;

    Audio515272$19(Audio515272 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
