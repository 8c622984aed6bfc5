package com.mivorio.dev278432.app601131;

final class Audio147061$17 implements MetadataCallback {

    final Audio147061 this$0;
    final AudioItem val$item;

    Audio147061$17(Audio147061 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        Audio147061.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year become empty strings, never null. The title and
        // description always come from the item.
        if (tm != null) {
            this$0.trackInfoArtist = tm.artist;
            this$0.trackInfoAlbum = tm.album;
            this$0.trackInfoYear = tm.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio147061.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio147061.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
