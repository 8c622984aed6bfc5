/*
 * Receives the result of a track-info fetch for one audio item. On success it hands the item and
 * the fetched info to its owner; on error codes -3 or -1 it keeps the message in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Podcast21690$15 implements TrackInfoFetcher.ResultListener {
    final Podcast21690 owner;
    final AudioItem item;

    Podcast21690$15(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        Podcast21690.access$2700(this.owner, this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
