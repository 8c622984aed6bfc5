package com.mivorio.dev278432.app601131;

final class Podcast22030$16 implements MetadataCallback
{
    final Podcast22030 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.removeDialog(3);
        Podcast22030.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast22030.updateTrackInfoDisplay(this$0);
        this$0.results = true;
        Podcast22030.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }

    Podcast22030$16(Podcast22030 podcast, AudioItem item)
    {
        this.this$0 = podcast;
        this.val$item = item;
    }
}
