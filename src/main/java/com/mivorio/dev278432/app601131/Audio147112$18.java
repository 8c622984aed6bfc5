package com.mivorio.dev278432.app601131;

final class Audio147112$18
    implements Runnable
{
    final Audio147112 this$0;
    final AudioItem val$item;

    Audio147112$18(Audio147112 audio147112, AudioItem audioitem)
    {
        super();
        this$0 = audio147112;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        // Only title and description are kept. Every other field is cleared so nothing from a
        // previous track remains.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoLayout();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label tells this error path apart from the metadata path.
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
