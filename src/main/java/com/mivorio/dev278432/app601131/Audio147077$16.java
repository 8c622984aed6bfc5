package com.mivorio.dev278432.app601131;

final class Audio147077$16 implements Downloader.DownloadListener {
    final AudioItem val$a;
    final Audio147077 this$0;
    
    Audio147077$16(Audio147077 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata) {
        Audio147077.access$3300(this$0, val$a, metadata);
    }

    /**
     * Only error codes -3 and -1 store the html. Any other code leaves the previous lastBadHtml in
     * place.
     */
    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only these error codes keep the received text
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this$0.lastBadHtml = html;
    }
}
