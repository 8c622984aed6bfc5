/*
 * Download callback tied to one audio item: a finished download passes the item and its metadata
 * to the owner, and some errors record the received text.
 */
package com.mivorio.dev278432.app601131;

final class Audio147077$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio147077 owner;
    
    Audio147077$16(Audio147077 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata) {
        Audio147077.access$3300(owner, item, metadata);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only these error codes keep the received text
        if (errorCode != -3 && errorCode != -1) {
            // Any other error code leaves lastBadHtml holding whatever it held before.
            return;
        }
        owner.lastBadHtml = html;
    }
}
