/*
 * Callback run when a track's metadata arrives. It closes the progress dialog, fills the owner's
 * track info from the item and the metadata, syncs it, shows the track info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev278432.app601131;

final class MetadataReadyCallback implements MetadataCallback 
{
    final Audio147118 owner;
    final AudioItem   item; 
    
    MetadataReadyCallback(Audio147118 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) 
    {
        // 3 is the track info progress dialog, 2 the track info dialog
        owner.removeDialog(3) ;
        owner.clearTrackInfo() ;
        owner.trackInfoTitle = item.title ;
        // Null metadata blanks artist, album and year.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist ;
            owner.trackInfoAlbum = metadata.album ;
            owner.trackInfoYear = metadata.year ;
        }
        else
        {
            owner.trackInfoArtist = "" ;
            owner.trackInfoAlbum = "" ;
            owner.trackInfoYear = "" ;
        }
        owner.trackInfoShoutcast = "" ;
        owner.trackInfoDescription = item.description ;
        owner.updateTrackInfoTimes() ;
        owner.showingTrackInfo = true ;
		// The sync runs after the fields are set, so it sees the new values.
		owner.synchronizeTrackInfo();
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata") ;
    }
  

}
