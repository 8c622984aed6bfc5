package com.mivorio.dev278432.app601131;

final class Audio147098_TrackInfoDownloadListener
{
    final Audio147098 owner;
    final AudioItem item;
    
    Audio147098_TrackInfoDownloadListener(Audio147098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onMetadata(StreamMetadata metadata)
    {
        Audio147098.showTrackInfo(owner, item, metadata);
    }

    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 record the failure. All other codes are ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Stored on the owner, so the same stream's info is not fetched again.
        owner.lastBadHtml = html;
    }
}
