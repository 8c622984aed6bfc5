/*
 * Listener that hands fetched track info and the item to Audio.access$3300, and keeps error data
 * only for some response codes.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {

    // Fields
    final Audio audio;
    final AudioItem item;

    // Constructors
    TrackInfoResultListener(Audio audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String data, int responseCode) {
        // Only codes -3 and -1 store the raw data in lastBadHtml; any other code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = data;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio.access$3300(this.audio, this.item, trackInfo);
    }
}
