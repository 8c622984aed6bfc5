/*
 * Callback tied to an owner and an item: keeps the error HTML on the owner for codes -3 and -1,
 * and passes track info to the owner's display routine.
 */
package com.mivorio.dev278432.app601131;

final class Audio147097$16 {
    final Audio147097 owner;
    final AudioItem item;

    Audio147097$16(Audio147097 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    public final void onTrackInfo(StreamMetadata trackInfo) {
        Audio147097.showTrackInfo(this.owner, this.item, trackInfo);
    }
}
