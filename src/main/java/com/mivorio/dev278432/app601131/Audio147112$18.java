/*
 * Fallback that removes dialog 3 and shows the track info dialog with only the item's title and
 * description, leaving artist, album, year and shoutcast fields blank, then records the
 * AssetFileDescriptor error event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147112$18
    implements Runnable
{
    final Audio147112 owner;
    final AudioItem item;

    Audio147112$18(Audio147112 audio147112, AudioItem audioitem)
    {
        super();
        owner = audio147112;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
