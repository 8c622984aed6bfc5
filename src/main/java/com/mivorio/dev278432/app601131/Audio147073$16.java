package com.mivorio.dev278432.app601131;

/**
 * This is the download callback for one item's stream metadata.
 */
final class Audio147073$16
{

    final Audio147073 this$0;
    final AudioItem val$item;

    Audio147073$16(Audio147073 audio147073, AudioItem audioitem)
    {
        this$0 = audio147073;
        val$item = audioitem;
    }

    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    public final void onResult(StreamMetadata streammetadata)
    {
        Audio147073.showTrackInfo(this$0, val$item, streammetadata);
    }
}
