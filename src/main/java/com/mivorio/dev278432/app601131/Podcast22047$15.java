package com.mivorio.dev278432.app601131;

/**
 * Listener bound to one item, so results are applied to the item that was requested.
 */
final class Podcast22047$15 {
    final AudioItem item;

    Podcast22047$15(Podcast22047 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onTrackInfo(StreamMetadata trackInfo) {
        Podcast22047.showTrackInfo(this.podcast, this.item, trackInfo);
    }

    public final void onError(String html, int i) {
        // Only codes -3 and -1 keep the returned html. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.podcast.lastBadHtml = html;
        }
    }

    final Podcast22047 podcast;
}
