/*
 * Listener that passes fetched track details to the owner for display, and records the path of a
 * bad track info page for two result codes.
 */
package com.mivorio.dev278432.app601131;

final class TrackDownloadListener implements TrackInfoFetcher.ResultListener
{
    final Audio147118  owner;
    final AudioItem    item;
      
    TrackDownloadListener(Audio147118 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo info) 
    {
        owner.showTrackDetailsSoon(item, info);
    }
    
    @Override
    public final void onPathChanged(String path, int resultCode) 
    {
        // Any other code is ignored.
        if ((resultCode == -3) || (resultCode == -1))
        {
            owner.lastBadTrackInfoHtml = path;
            return;
        }
    } 
}
