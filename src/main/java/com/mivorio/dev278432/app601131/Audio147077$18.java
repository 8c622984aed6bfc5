/*
 * Fallback for one item when its metadata cannot be read: shows track info using only the item's
 * title and description, with a distinct analytics label.
 */
package com.mivorio.dev278432.app601131;

final class Audio147077$18 implements Runnable {
    final AudioItem item;
    final Audio147077 owner;
    
    Audio147077$18(Audio147077 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio147077.access$5300(owner);
        Audio147077.access$5500(owner);
        owner.trackTitle = item.title;
        // Clearing these fields keeps values from a previously shown track out of the dialog.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio147077.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        AnalyticsHelper.trackEasyEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
