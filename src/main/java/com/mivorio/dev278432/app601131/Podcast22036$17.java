/*
 * Shows the track-info dialog for one AudioItem using only its title and description. Every other
 * field is set to an empty string so nothing carries over from an earlier track.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22036$17 implements Runnable {

    Podcast22036$17(Podcast22036 podcast, AudioItem item) {
        super();
        this.podcast= podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast22036.access$4700(podcast);
        Podcast22036.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast22036.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // This analytics label differs from the one the metadata callback logs, so the two
        // outcomes are recorded separately.
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Podcast22036 podcast;
    final AudioItem item;
}
