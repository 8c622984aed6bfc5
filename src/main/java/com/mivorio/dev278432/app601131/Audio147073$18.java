package com.mivorio.dev278432.app601131;

/**
 * Fallback that shows only the item title and description, with every other field empty.
 */
final class Audio147073$18
    implements Runnable
{

    final Audio147073 this$0;
    final AudioItem val$item;

    Audio147073$18(Audio147073 audio147073, AudioItem audioitem)
    {
        this$0 = audio147073;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio147073.resetTrackInfoState(this$0);
        // Here prepareTrackInfoDialog runs before the fields are set, the reverse of the metadata
        // path.
        Audio147073.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio147073.updateTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks this as the error path.
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
