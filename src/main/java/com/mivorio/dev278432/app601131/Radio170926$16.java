package com.mivorio.dev278432.app601131;

final class Radio170926$16 implements MetadataCallback {
    final Radio170926 this$0;
    final AudioItem val$a;

    Radio170926$16(Radio170926 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$a = audioItem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from the
     * metadata, or are blank when it is null. The shoutcast field is always cleared, and dialog 3
     * is removed before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata data) {
        this.this$0.removeDialog(3);
        Radio170926.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (data != null) {
            this.this$0.trackInfoArtist = data.artist;
            this.this$0.trackInfoAlbum = data.album;
            this.this$0.trackInfoYear = data.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio170926.updateTrackInfoDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio170926.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Radio", "Show Track Info", "MediaMetadata");
    }
}
