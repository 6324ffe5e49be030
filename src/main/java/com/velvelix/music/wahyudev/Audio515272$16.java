package com.velvelix.music.wahyudev;

final class Audio515272$16 implements TrackInfoProbe.TrackInfoListener {
    final Audio515272 owner;
    final AudioItem item;

    Audio515272$16(Audio515272 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onProbeError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl; any other probe error leaves
        // it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastFailedUrl = url;
        }
    }
}
