package com.velvelix.music.wahyudev;

final class Audio515272$17 implements TrackInfoCallback {
    final Audio515272 owner;
    final AudioItem item;

    Audio515272$17(Audio515272 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, and null metadata still opens the dialog.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            // Blank strings rather than null, so the views get empty text when no metadata
            // arrived.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
