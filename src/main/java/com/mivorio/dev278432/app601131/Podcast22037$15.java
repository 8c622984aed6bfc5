package com.mivorio.dev278432.app601131;

final class Podcast22037$15 implements TrackInfoFetcher.ResultListener {
    final Podcast22037 podcast;
    final AudioItem item;

    Podcast22037$15(Podcast22037 podcast_, AudioItem item_) {
        podcast = podcast_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        Podcast22037.access$2700(podcast, item, track);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only statuses -3 and -1 are kept as the message; every other status is ignored.
        if (i != -3 && i != -1) {
            return;
        }
        podcast.trackInfoMessage = s;
    }
}
