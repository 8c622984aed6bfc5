package com.mivorio.dev278432.app601131;

/**
 * Receives the result of a track info lookup for an audio item.
 */
final class TrackInfoResultListener implements Downloader.ResultListener {
    final Podcast22031 podcast;
    final AudioItem item;

    TrackInfoResultListener(Podcast22031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String upntpExecutionResult, int errorCode) {
        switch (errorCode) {
            // Only error codes -3 and -1 keep the returned text in lastBadHtml. Every other code
            // is ignored.
            case -3:
            case -1:
                // Keep the returned text for these errors
                podcast.lastBadHtml = upntpExecutionResult;
                break;
        }
    }
}
