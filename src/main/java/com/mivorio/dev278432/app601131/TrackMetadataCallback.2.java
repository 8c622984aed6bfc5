/*
 * Fills the activity's track info fields from media metadata, takes title and description from the
 * item, clears the shoutcast field, then refreshes the view, replaces dialog 3 with dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev278432.app601131;

final class TrackMetadataCallback implements MetadataCallback {
    private final Audio147107 activity;
    private final AudioItem item;

    TrackMetadataCallback(Audio147107 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio147107.hideTrackTitleBlink(activity);
        activity.trackInfoTitle = item.title;
        // With null metadata the artist, album and year are blanked, so values from an earlier
        // track do not show through.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio147107.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        Audio147107.refreshTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEasyEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }
}
