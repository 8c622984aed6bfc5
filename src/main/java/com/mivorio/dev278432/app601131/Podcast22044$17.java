/*
 * Shows the track-info dialog for an item with only its title and description after dialog 3 is
 * removed, blanking the other fields; the analytics label marks this as the error path.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22044$17 implements Runnable {
    final Podcast22044 podcast;
    final AudioItem item;

     Podcast22044$17(Podcast22044 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22044.clearTrackInfo(podcast);
        // Unlike the metadata path, the dialog is prepared here before the fields are filled.
        Podcast22044.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22044.bindTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
