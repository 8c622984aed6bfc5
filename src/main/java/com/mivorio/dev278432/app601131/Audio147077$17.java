package com.mivorio.dev278432.app601131;

final class Audio147077$17 implements MetadataCallback {
    final AudioItem val$a;
    final Audio147077 this$0;

    Audio147077$17(Audio147077 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);
        Audio147077.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        // Null metadata blanks artist, album and year, so the previous track's values are not
        // shown.
        if (metadata != null) {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackYear = metadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio147077.access$5100(this$0);
        // The flag is set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio147077.access$5500(this$0);
        this$0.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
