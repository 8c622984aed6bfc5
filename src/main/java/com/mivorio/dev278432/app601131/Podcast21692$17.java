package com.mivorio.dev278432.app601131;

final class Podcast21692$17
    implements Runnable {

    final Podcast21692 this$0;
    final AudioItem val$track;

    Podcast21692$17(Podcast21692 podcast, AudioItem audioitem) {
        this$0 = podcast;
        val$track = audioitem;
    }

    /**
     * Used when metadata cannot be read. Shows the same dialog with only title and description and
     * logs the error under its own analytics label.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast21692.access$4700(this$0);
        Podcast21692.access$4900(this$0);
        this$0.trackTitle = val$track.title;
        // Cleared so no previous track's values remain.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$track.description;
        Podcast21692.access$4500(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    	Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
