/*
 * Passes track-info results for one AudioItem back to an Audio147115 through
 * Audio147115.access$3300; for errors with code -3 or -1, the error text is kept in lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Audio147115$16 implements TrackInfoFetcher.ResultListener {
    final Audio147115 outer;
    final AudioItem item;

    Audio147115$16(Audio147115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio147115.access$3300(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onError(String text, int errorCode) {
        switch(errorCode) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = text;
                return;
            }
            // Every other error code is ignored.
            default: {
                return;
            }
        }
    }
}
