/*
 * Shows the item's track info on the outer object when a stream-metadata lookup succeeds; on
 * failure types -3 or -1 only, it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Audio147078$16 {
    final AudioItem item;
    final Audio147078 outer;

    Audio147078$16(Audio147078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void onSuccess(StreamMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    public final void onFailure(String html, int failureType) {
        if (failureType == -3 || failureType == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
