package com.mivorio.dev278432.app601131;

final class Podcast21690$16 implements MetadataCallback {
    final Podcast21690 this$0;
    final AudioItem val$item;

    Podcast21690$16(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    /**
     * Closes dialog 3 and fills the track info fields before showDialog(2), so the dialog reads
     * the new values.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Podcast21690.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks artist, album and year so that no values from a previous track
        // remain.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast21690.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast21690.access$4900(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
