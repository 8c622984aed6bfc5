/*
 * Callback that copies one audio item's details into the podcast object's track fields once
 * metadata arrives, then removes dialog 3, shows dialog 2 and logs an analytics event tagged
 * MediaMetadata.
 */
package com.mivorio.dev278432.app601131;

final class MetadataTrackInfoCallback implements MetadataCallback {
    final Podcast22032 podcast;
    final AudioItem item;
    
    MetadataTrackInfoCallback(Podcast22032 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);
        Podcast22032.access$4700(podcast);
        
        podcast.trackTitle = item.title;
        // Title and description always come from the item; a null metadata blanks artist, album
        // and year instead of leaving a previous track's values in place.
        if (metadata != null) {
            podcast.trackArtist = metadata.artist;
            podcast.trackAlbum = metadata.album;
            podcast.trackYear = metadata.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
          
        podcast.trackDescription = item.description;
        Podcast22032.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast22032.access$4900(podcast);
        podcast.showDialog(2);
        
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "MediaMetadata");
    }
}
