package com.mivorio.dev278432.app601131;

final class Audio147112$16 
{
    final Audio147112 owner;
    final AudioItem item;
    
    Audio147112$16(Audio147112 audio147112, AudioItem audioitem)
    {
        super();
        owner = audio147112;
        item = audioitem;
        
    }

    public final void onComplete(StreamMetadata trackinfo /* result */)
    {
        // Shows the loaded info for the item captured when this listener was created.
        owner.showTrackInfo(item, trackinfo);
    }

    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 store the url in lastBadTrackHtml; all others are dropped.
        if (errorCode != -3 && errorCode != -1)
        {
            // other error codes are ignored
        } 
        else
        {
            owner.lastBadTrackHtml = url;
        }
    }
}
