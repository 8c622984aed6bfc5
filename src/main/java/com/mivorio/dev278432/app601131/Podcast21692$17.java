/*
 * Fallback that fills the owner's track fields from the AudioItem alone, leaving artist, album,
 * year and shoutcast blank, then shows dialog 2 and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev278432.app601131;

final class Podcast21692$17
    implements Runnable {

    final Podcast21692 owner;
    final AudioItem item;

    Podcast21692$17(Podcast21692 podcast, AudioItem audioitem) {
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast21692.access$4700(owner);
        // Unlike the metadata callback, access$4900 runs here before the fields and
        // trackInfoShowing are set.
        Podcast21692.access$4900(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast21692.access$4500(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    	Analytics.trackEasyEventWithCategory("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
