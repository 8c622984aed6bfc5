/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * emptying artist, album, year and shoutcast, then records an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147073$18
    implements Runnable
{

    final Audio147073 owner;
    final AudioItem item;

    Audio147073$18(Audio147073 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio147073.resetTrackInfoState(owner);
        // The dialog is prepared before the fields are set here, whereas the metadata callback
        // prepares it after filling them.
        Audio147073.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio147073.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
