/*
 * Receives track metadata for one item, fills the owner's track-info fields from it and the item,
 * then shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147077$17 implements MetadataCallback {
    final AudioItem item;
    final Audio147077 owner;

    Audio147077$17(Audio147077 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio147077.access$5300(owner);
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than kept from an earlier track.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio147077.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio147077.access$5500(owner);
        owner.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
