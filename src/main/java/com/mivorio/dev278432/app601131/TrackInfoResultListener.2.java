/*
 * Passes TrackInfoFetcher results to the activity: a successful fetch goes to showTrackInfo with
 * the item, while an error only records the returned HTML.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    private final Audio147107 activity;
    private final AudioItem item;

    TrackInfoResultListener(Audio147107 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio147107.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 store the HTML in lastBadTrackInfoHtml; -2 and any other code leave it
        // unchanged.
        switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadTrackInfoHtml = html;
            // fall through

        case -2:
        default:
            return;
        }
    }
}
