/*
 * Forwards track metadata for one AudioItem to Podcast22037.showTrackInfo, and records a reported
 * uri on the podcast for the statuses checked in onStatus.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22037$15 {
    final Podcast22037 podcast;
    final AudioItem item;

    Podcast22037$15(Podcast22037 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    public final void onTrackInfo(StreamMetadata track) {
        Podcast22037.showTrackInfo(podcast, item, track);
    }

    public final void onStatus(String uri, int status) {
        // Only statuses -3 and -1 keep the uri; every other status is ignored.
        if (status != -3 && status != -1) {
            return;
        }
        // Overwrites any earlier uri, so only the latest one is kept.
        podcast.lastBadHtml = uri;
    }
}
