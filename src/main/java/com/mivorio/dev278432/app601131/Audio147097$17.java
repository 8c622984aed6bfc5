/*
 * Handles fetched metadata: closes dialog 3, resets the owner's track-info state, then fills it
 * from the item and metadata, using blank artist, album and year when the metadata is null.
 */
package com.mivorio.dev278432.app601131;

final class Audio147097$17 implements MetadataCallback {
    final Audio147097 owner;
    final AudioItem item;

    Audio147097$17(Audio147097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio147097.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The fields are filled and prepareTrackInfoDialog runs before showDialog(2), so the
        // dialog opens with this item's data; the analytics event is logged afterwards.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio147097.updateTrackInfoDisplay(this.owner);
        this.owner.showingTrackInfo = true;
        Audio147097.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
