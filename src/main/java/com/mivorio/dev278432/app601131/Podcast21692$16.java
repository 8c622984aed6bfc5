package com.mivorio.dev278432.app601131;

final class Podcast21692$16
    implements MetadataCallback {

    final Podcast21692 this$0;
    final AudioItem val$track;

    Podcast21692$16(Podcast21692 podcast, AudioItem audioitem) {
        this$0 = podcast;
        val$track = audioitem;
    }

    /**
     * Fills the track-info fields, closes dialog 3 and shows dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata track) {
        this$0.removeDialog(3);
        Podcast21692.access$4700(this$0);
        // Title and description always come from the track item, never from the metadata.
        this$0.trackTitle = val$track.title;
        // With null metadata, artist, album and year become empty strings, so no field keeps a
        // previous track's value.
        if(track != null) {
            this$0.trackArtist = track.artist;
            this$0.trackAlbum = track.album;
            this$0.trackYear = track.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared for a podcast track.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$track.description;
        Podcast21692.access$4500(this$0);
        this$0.trackInfoShowing = true;
        Podcast21692.access$4900(this$0);
        this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
