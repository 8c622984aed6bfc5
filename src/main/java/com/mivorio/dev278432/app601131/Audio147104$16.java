/*
 * Forwards a fetched TrackInfo for the captured item to the activity's showTrackInfo. On failure
 * it keeps the returned html in lastBadHtml only for error codes -3 and -1 and ignores any other
 * code.
 */
package com.mivorio.dev278432.app601131;

final class Audio147104$16
    implements TrackInfoFetcher.ResultListener
{

    Audio147104$16(Audio147104 audio147104, AudioItem audioItem)
    {
        activity = audio147104;
        item = audioItem;
    }

    final Audio147104 activity;
    final AudioItem item;

    public final void onItemLoaded(TrackInfo trackinfo)
    {
        activity.showTrackInfo(item, trackinfo);
    }

    public final void onItemFailed(String html, int errorCode)
    {
        switch(errorCode)
        {
        default:
            return;

        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }
}
