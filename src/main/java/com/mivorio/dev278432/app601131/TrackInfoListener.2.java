/*
 * Receives a TrackInfoFetcher result for one item. A successful result is passed with the item to
 * Audio147117; for error codes -3 and -1 only the returned html is kept in lastBadHtml, and all
 * other errors are ignored.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
    final Audio147117 audio;
    final AudioItem item;

    TrackInfoListener(Audio147117 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        Audio147117.access$3300(this.audio, this.item, result);
    }
}
