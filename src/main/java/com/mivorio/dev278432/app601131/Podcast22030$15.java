package com.mivorio.dev278432.app601131;

/**
 * Download listener for one item. Only error codes -1 and -3 keep the html in
 * lastBadTrackInfoHtml; other codes are ignored.
 */
final class Podcast22030$15
{
    final Podcast22030 owner;
    final AudioItem item;

    public final void onPlaylistError(String html, int errorCode) {
        if ((errorCode == -1) || (errorCode == -3)) {
            owner.lastBadTrackInfoHtml = html;
        }
    }

    public final void onPlaylistResult(StreamMetadata metadata) {
        Podcast22030.showTrackInfo(owner, item, metadata);
    }

    Podcast22030$15(Podcast22030 podcast, AudioItem item)
    {
        this.owner = podcast;
        this.item = item;
    }
}
