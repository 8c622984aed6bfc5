/*
 * Download listener for one AudioItem: success hands the item and track info to
 * Podcast21692.access$2700, and a failure keeps its message only for some codes.
 */
package com.mivorio.dev278432.app601131;

final class Podcast21692$15
    implements Downloader.DownloadListener {

    final Podcast21692 owner;
    final AudioItem item;

    Podcast21692$15(Podcast21692 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onSuccess(TrackInfo trackinfo) {
        Podcast21692.access$2700(owner, item, trackinfo);
    }

    @Override
    public final void onFailure(String message, int errorCode) {
        // Other error codes are ignored, leaving lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = message;
    }
}
