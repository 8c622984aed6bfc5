/*
 * Runnable that, after an asset file error, closes the progress dialog and fills the owner's track
 * info from the item's title and description, leaving the other fields blank. It then shows the
 * track info dialog and logs the event.
 */
package com.mivorio.dev278432.app601131;

final class AssetErrorRunnable implements Runnable 
{
    final Audio147118 owner;
    final AudioItem   item;
    
    AssetErrorRunnable(Audio147118 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() 
    {
        // 3 is the track info progress dialog, 2 the track info dialog
        owner.removeDialog(3) ;
        owner.clearTrackInfo() ;
        // The sync runs before the fields below are set, unlike in MetadataReadyCallback.
        owner.synchronizeTrackInfo();
        owner.trackInfoTitle = item.title ;
        owner.trackInfoArtist = "" ;
        owner.trackInfoAlbum = "" ;
        owner.trackInfoYear = "" ;
        owner.trackInfoShoutcast = "" ;
        owner.trackInfoDescription = item.description ;
        owner.updateTrackInfoTimes() ;
        owner.showingTrackInfo = true ;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)") ;
    }
  

}
