/*
 * Fills the owner's track-info fields for one audio item and shows dialog 2 once metadata arrives.
 * Title and description always come from the item, while artist, album and year come from the
 * metadata. Dialog 3 is removed first, and the event is logged to analytics under "MediaMetadata".
 */
package com.mivorio.dev278432.app601131;

final class Podcast21690$16 implements MetadataCallback {
    final Podcast21690 owner;
    final AudioItem item;

    Podcast21690$16(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Podcast21690.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            // With no metadata these are cleared to empty, so values from an item shown earlier do
            // not appear.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast21690.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast21690.access$4900(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
