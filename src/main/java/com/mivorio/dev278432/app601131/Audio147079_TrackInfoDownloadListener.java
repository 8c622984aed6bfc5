package com.mivorio.dev278432.app601131;

final class Audio147079_TrackInfoDownloadListener {

    final AudioItem item;
    final Audio147079 owner;

    Audio147079_TrackInfoDownloadListener(final Audio147079 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    public final void onFailure(final String result, final int i) {

        // Only failure codes -3 and -1 keep the result text in owner.lastBadHtml. Every other code
        // is ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = result;
        }
    }

    public final void onResult(final StreamMetadata m) {

        owner.showTrackInfo(this.item, m);
    }
}
