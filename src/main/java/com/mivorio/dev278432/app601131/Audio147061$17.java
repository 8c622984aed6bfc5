/*
 * Handles a metadata callback by refilling the owner's track-info fields and showing dialog 2
 * after removing dialog 3. Title and description come from the captured item. Artist, album and
 * year come from the metadata, or are blanked when it is null, and shoutcast is always blanked.
 * Views are refreshed before the dialog is prepared and shown, and an analytics event labelled
 * MediaMetadata is logged.
 */
package com.mivorio.dev278432.app601131;

final class Audio147061$17 implements MetadataCallback {

    final Audio147061 owner;
    final AudioItem item;

    Audio147061$17(Audio147061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio147061.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio147061.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio147061.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
