/*
 * Forwards a track-info fetch result for one AudioItem to Podcast22036.access$2700. For error ids
 * -3 and -1 it stores the returned html in the podcast's lastBadHtml and ignores all other ids.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22036$15 implements TrackInfoFetcher.ResultListener {

    Podcast22036$15(Podcast22036 podcast, AudioItem item) {
        super();
        this.podcast= podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        Podcast22036.access$2700(podcast, item, info);
    }

    @Override
    public final void onError(String html, int errorId) {
        switch (errorId) {
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                return;
        }
    }

    final Podcast22036 podcast;
    final AudioItem item;
}
