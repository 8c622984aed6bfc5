package com.mivorio.dev278432.app601131;

/**
 * Passes the fetched info for the captured item back to the activity.
 */
final class Podcast21690$15 implements TrackInfoFetcher.ResultListener {
    final Podcast21690 this$0;
    final AudioItem val$item;

    Podcast21690$15(Podcast21690 podcast, AudioItem audioItem) {
        super();
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        Podcast21690.access$2700(this.this$0, this.val$item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
