/*
 * Shows an item's track info when its metadata cannot be read. It removes the owner's dialog 3,
 * resets and prepares the track info state, and fills the title and description from the item,
 * leaving the other fields blank. It then refreshes the fields, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147098_TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio147098 owner;
    final AudioItem item;
    
    Audio147098_TrackInfoFallbackRunnable(Audio147098 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio147098.resetTrackInfoState(owner);
        Audio147098.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio147098.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
