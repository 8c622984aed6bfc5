package com.mivorio.dev278432.app601131;

// -----------------------------------------------------------------------------------------

final class Podcast21687$15 implements MetadataDownloader.DownloadListener {
    /**
     * The activity and the track the metadata was requested for. Both callbacks write their
     * results back into this activity.
     */
    final Podcast21687 outer;
    final AudioItem item;

    Podcast21687$15(Podcast21687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Hands the downloaded metadata of the track on to the activity.
     *
     * @param metadata the downloaded metadata
     */
    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    /**
     * Keeps the response received with the error codes -3 and -1.
     *
     * @param streamResponse the response received
     * @param errorCode the status of the download
     */
    @Override
    public final void onStreamResponse(final String streamResponse, final int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                // Only the latest response is kept; each later -3 or -1 overwrites it. Responses
                // with other codes are dropped.
                this.outer.lastBadHtml = streamResponse;
                break;
            default:
                break;
        }
    }
}

// -----------------------------------------------------------------------------------------
