/*
 * Fills the activity's track-info fields for the captured item: the title and description come
 * from the item, and the artist, album and year come from the metadata. It then refreshes the
 * playlist adapter, marks track info as shown, swaps dialog 3 for dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev278432.app601131;

final class Audio147104$17
    implements MetadataCallback
{

    Audio147104$17(Audio147104 audio147104, AudioItem audioItem)
    {
        activity = audio147104;
        item = audioItem;
    }

    final Audio147104 activity;
    final AudioItem item;

    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // Null metadata gives empty strings, so no value from a previously shown track remains.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showRefreshAction();
        activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
