/*
 * Fallback that shows the item's title and description with empty artist, album, year and
 * shoutcast fields, then logs the event under an error label. Unlike the metadata callback, it
 * calls prepareTrackInfoDialog before filling the fields.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22030$17 implements Runnable
{
    final Podcast22030 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast22030.resetTrackInfoState(owner);
        Podcast22030.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast22030.updateTrackInfoDisplay(owner);
        owner.results = true;
        owner.showDialog(2);
        Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Podcast22030$17(Podcast22030 podcast, AudioItem item)
    {
        this.owner = podcast;
        this.item = item;
    }
}
