/*
 * Passes a stream-metadata download result to the owner's static showTrackInfo together with the
 * captured item. On error codes -3 or -1 it stores the returned HTML in the owner's lastBadHtml
 * and ignores every other code.
 */
package com.mivorio.dev278432.app601131;

final class Audio147061$16 implements Downloader.DownloadListener {

    final Audio147061 owner;
    final AudioItem item;

    Audio147061$16(Audio147061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        Audio147061.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
