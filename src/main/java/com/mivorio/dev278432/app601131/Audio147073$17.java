package com.mivorio.dev278432.app601131;

/**
 * Fills the track info fields from the metadata, replaces dialog 3 with dialog 2, and logs the
 * event.
 */
final class Audio147073$17
    implements MetadataCallback
{

    final Audio147073 this$0;
    final AudioItem val$item;

    Audio147073$17(Audio147073 audio147073, AudioItem audioitem)
    {
        this$0 = audio147073;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        Audio147073.resetTrackInfoState(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata still shows the dialog, with artist, album and year empty.
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio147073.updateTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        Audio147073.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        // The "MediaMetadata" label tells this path apart from the error path in analytics.
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
