/*
 * Bound to one Radio170926 and AudioItem; parsed StreamMetadata goes to Radio170926.showTrackInfo,
 * and raw output for parser states -3 and -1 is kept in the owner's lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Radio170926$15 {
    final Radio170926 owner;
    final AudioItem item;

    Radio170926$15(Radio170926 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    public final void onResult(StreamMetadata info) {
        Radio170926.showTrackInfo(this.owner, this.item, info);
    }

    public final void onParseOutput(String output, int parserState) {
        switch (parserState) {
            case -3:
            case -1:
                this.owner.lastBadHtml = output;
                return;
            default:
                return;
        }
    }
}
