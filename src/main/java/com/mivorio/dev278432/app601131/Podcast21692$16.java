/*
 * Fills the owner's track fields from the AudioItem and the fetched metadata, then runs the
 * owner's access$4500 and access$4900 calls, shows dialog 2 and logs a MediaMetadata analytics
 * event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast21692$16
    implements MetadataCallback {

    final Podcast21692 owner;
    final AudioItem item;

    Podcast21692$16(Podcast21692 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Podcast21692.access$4700(owner);
        owner.trackTitle = item.title;
        // Null metadata blanks artist, album and year, so values from a previous track are not
        // shown.
        if(metadata != null) {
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
        Podcast21692.access$4500(owner);
        // trackInfoShowing is set before access$4900 and showDialog run.
        owner.trackInfoShowing = true;
        Podcast21692.access$4900(owner);
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
