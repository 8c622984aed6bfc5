package com.mivorio.dev278432.app601131;

/**
 * Keeps the page text only for codes -3 and -1. Other error codes are ignored.
 */
final class Audio147097$16 implements TrackInfoFetcher.ResultListener {
    final Audio147097 owner;
    final AudioItem item;

    Audio147097$16(Audio147097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio147097.access$3300(this.owner, this.item, trackInfo);
    }
}
