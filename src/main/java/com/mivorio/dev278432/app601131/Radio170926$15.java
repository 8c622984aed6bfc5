package com.mivorio.dev278432.app601131;

/**
 * Track-info fetch listener bound to one AudioItem.
 */
final class Radio170926$15 {
    final Radio170926 this$0;
    final AudioItem val$a;

    Radio170926$15(Radio170926 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$a = audioItem;
    }

    public final void onResult(StreamMetadata info) {
        Radio170926.showTrackInfo(this.this$0, this.val$a, info);
    }

    public final void onParseOutput(String output, int parserState) {
        switch (parserState) {
            // Only parser states -3 and -1 keep the raw output in lastBadHtml. Every other state
            // is ignored.
            case -3:
            case -1:
                this.this$0.lastBadHtml = output;
                return;
            default:
                return;
        }
    }
}
