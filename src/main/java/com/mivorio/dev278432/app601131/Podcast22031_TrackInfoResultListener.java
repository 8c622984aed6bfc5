package com.mivorio.dev278432.app601131;

/**
 * Receives the result of a track info lookup for an audio item.
 */
final class Podcast22031_TrackInfoResultListener {
    final Podcast22031 podcast;
    final AudioItem item;

    Podcast22031_TrackInfoResultListener(Podcast22031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void onSuccess(StreamMetadata trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }

    public final void onError(String text, int errorCode) {
        switch (errorCode) {
            // Only error codes -3 and -1 keep the returned text in lastBadHtml. Every other code
            // is ignored.
            case -3:
            case -1:
                // Keep the returned text for these errors
                podcast.lastBadHtml = text;
                break;
        }
    }
}
