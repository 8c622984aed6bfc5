/*
 * Download listener for one Podcast22042 and AudioItem: it passes finished metadata to
 * showTrackInfo and records the text of messages with code -1 or -3 as lastStreamError.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22042$15 implements MetadataDownloader.DownloadListener
{
    final Podcast22042 podcast;
    final AudioItem item;

    Podcast22042$15(Podcast22042 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onComplete(StreamMetadata result)
    {
        Podcast22042.showTrackInfo(podcast, item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // Any other code is ignored and leaves lastStreamError unchanged.
        if (code != -3 && code != -1)
        {
            return;
        }
        podcast.lastStreamError = message;
    }
}
