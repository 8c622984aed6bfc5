package com.mivorio.dev278432.app601131;

final class TrackInfoDownloadListener
implements Downloader.DownloadListener
{
    final Audio147098 owner;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio147098 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio147098.showTrackInfo(owner, item, streammetadata);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 record a message. All other codes are ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Stored on the owner so it can be shown later.
        owner.metadataErrorMessage = message;
    }
}
