/*
 * Callback holding an owner and an item: onResult passes stream metadata to showTrackInfo, and
 * onError keeps the HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev278432.app601131;

final class Audio147073$16
{

    final Audio147073 owner;
    final AudioItem item;

    Audio147073$16(Audio147073 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }

    public final void onResult(StreamMetadata metadata)
    {
        Audio147073.showTrackInfo(owner, item, metadata);
    }
}
