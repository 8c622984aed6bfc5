/*
 * Shows track info for the captured item with only its title and description, clearing the artist,
 * album, year and shoutcast fields. It uses the same steps as the metadata callback but logs a
 * different analytics label.
 */
package com.mivorio.dev278432.app601131;

final class Audio147104$18
    implements Runnable
{

    Audio147104$18(Audio147104 audio147104, AudioItem audioItem)
    {
        activity = audio147104;
        item = audioItem;
    }

    final Audio147104 activity;
    final AudioItem item;

    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.showRefreshAction();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
