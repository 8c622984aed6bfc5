/*
 * Receives a track's metadata and opens the track info dialog: it removes dialog 3 and earlier
 * track info, fills the fields from the item and the metadata, refreshes the display and shows
 * dialog 2, then logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147099$17 implements MetadataCallback
{
    final Audio147099 activity;
    final AudioItem item;
    
    Audio147099$17(final Audio147099 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio147099.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata the artist, album and year are blanked rather than kept from an
        // earlier track.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio147099.updateTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        Audio147099.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
