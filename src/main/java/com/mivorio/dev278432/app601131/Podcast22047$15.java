/*
 * Callback bound to one Podcast22047 and one AudioItem: track info goes to
 * Podcast22047.showTrackInfo together with both, and an error records its uri on the podcast for
 * the codes checked below.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22047$15 {
    final AudioItem item;

    Podcast22047$15(Podcast22047 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onTrackInfo(StreamMetadata trackInfo) {
        Podcast22047.showTrackInfo(this.podcast, this.item, trackInfo);
    }

    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the uri. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = uri;
        }
    }

    final Podcast22047 podcast;
}
