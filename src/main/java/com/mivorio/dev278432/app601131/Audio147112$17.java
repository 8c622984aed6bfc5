package com.mivorio.dev278432.app601131;

final class Audio147112$17 
    implements MetadataCallback
{
    final Audio147112 this$0;
    final AudioItem val$item;

    Audio147112$17(Audio147112 audio147112, AudioItem audioitem)
    {
        super();
        this$0 = audio147112;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata /* meta */)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfoLoading();
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, these fields are cleared to empty strings so values from a previous
        // track are not shown.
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
        this$0.refreshTrackInfoLayout();
        this$0.showingTrackInfo = true;
        // Runs only after the fields are set and the layout is refreshed.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
