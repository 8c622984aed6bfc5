package com.mivorio.dev278432.app601131;

final class Audio147103$17
        implements MetadataCallback
{
    final Audio147103 this$0;
    final AudioItem val$item;

    Audio147103$17(Audio147103 audio147103, AudioItem audioitem)
    {
        this$0 = audio147103;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.showTrackInfoLayout();
        this$0.trackInfoTitle = val$item.title;
        // Null metadata gives empty strings, so the fields never keep the artist, album or year of
        // an earlier track.
        if (trackmetadata != null)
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoControls();
        this$0.showingTrackInfo = true;
        // The fields are filled before prepareTrackInfoDialog and showDialog(2) so the dialog
        // shows this track's values.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
