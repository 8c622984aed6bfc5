package com.mivorio.dev278432.app601131;

final class Audio147077$18 implements Runnable {
    final AudioItem val$a;
    final Audio147077 this$0;
    
    Audio147077$18(Audio147077 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // This is the same track-info display as the metadata path, but with every metadata field
        // blank. The analytics label tells the two paths apart.
        this$0.removeDialog(3);
        Audio147077.access$5300(this$0);
        Audio147077.access$5500(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Audio147077.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
