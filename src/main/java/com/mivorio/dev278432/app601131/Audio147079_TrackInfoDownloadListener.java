package com.mivorio.dev278432.app601131;

final class Audio147079_TrackInfoDownloadListener {

    final AudioItem item;
    final Audio147079 owner;

    Audio147079_TrackInfoDownloadListener(final Audio147079 owner, final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    public final void onFailure(final String html, final int errorCode) {

        // Only failure codes -3 and -1 keep the html text in owner.lastBadHtml. Every other code
        // is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    public final void onResult(final StreamMetadata metadata) {

        owner.showTrackInfo(this.item, metadata);
    }
}
