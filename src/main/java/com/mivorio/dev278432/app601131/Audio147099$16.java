/*
 * Callback that passes a stream metadata result on to the activity, or keeps the returned HTML for
 * some errors.
 */
package com.mivorio.dev278432.app601131;

final class Audio147099$16
{
    final Audio147099 activity;
    final AudioItem item;
    
    Audio147099$16(final Audio147099 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    public final void onError(final String html, final int errorCode) {
        // Only codes -3 and -1 keep the HTML; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
    
    public final void onResult(final StreamMetadata trackInfo) {
        Audio147099.showTrackInfo(this.activity, this.item, trackInfo);
    }
}
