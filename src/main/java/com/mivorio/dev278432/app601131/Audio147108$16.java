/*
 * A download listener tied to one Audio147108 and one AudioItem. Stream metadata is passed to
 * Audio147108.access$3300 together with the item, and failures with error code -3 or -1 store
 * their URL in lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Audio147108$16 implements Downloader.DownloadListener {
    final Audio147108 audio;
    final AudioItem item;

    Audio147108$16(Audio147108 audio147108, AudioItem audioItem) {
        this.audio = audio147108;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata md) {
        Audio147108.access$3300(this.audio, this.item, md);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other error code returns without changing lastBadHtml.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
