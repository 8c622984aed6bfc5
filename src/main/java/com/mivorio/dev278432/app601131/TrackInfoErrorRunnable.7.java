/*
 * Runnable for the track-info error path: it removes dialog 3, fills only the item's title and
 * description, blanks the other track fields, shows dialog 2 and logs an analytics event tagged as
 * an AssetFileDescriptor error.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast22032 podcast;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast22032 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22032.access$4700(podcast);
        Podcast22032.access$4900(podcast);
        
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
          
        podcast.trackDescription = item.description;
        Podcast22032.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
