package com.mivorio.dev278432.app601131;

/**
 * Receives the download result for one track.
 */
final class Podcast21692$15
    implements Downloader.DownloadListener {

    final Podcast21692 this$0;
    final AudioItem val$track;

    Podcast21692$15(Podcast21692 podcast, AudioItem audioitem) {
        this$0 = podcast;
        val$track = audioitem;
    }

    @Override
    public final void onSuccess(TrackInfo trackinfo) {
        Podcast21692.access$2700(this$0, val$track, trackinfo);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other failures are
        // dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
