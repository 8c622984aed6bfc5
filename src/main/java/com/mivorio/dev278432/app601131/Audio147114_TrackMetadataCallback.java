/*
 * Turns a file track's tags, from either an asset or a uri fetch, into the info dialog. It removes
 * progress dialog 3, clears the pending fetch, and takes title and description from the track and
 * artist, album and genre from the metadata. It then shows dialog 2.
 */
package com.mivorio.dev278432.app601131;

final class Audio147114_TrackMetadataCallback implements MetadataCallback
{
    Audio147114_TrackMetadataCallback(Audio147114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The fields are filled and the views updated before showDialog, so the dialog shows this
        // track's values.
        this.owner.removeDialog(3);
        Audio147114.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata the three fields stay empty, which hides their rows in the dialog.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoGenre = metadata.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // The comment is always empty on this path.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio147114.updateTrackInfoViews(this.owner);
        this.owner.trackInfoShowing = true;
        // The scroll is reset after the views were filled. showDialog(2) then runs
        // onPrepareDialog, which fills them again using scroll 0.
        Audio147114.resetTrackInfoState(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEventWithCategory("Audio", "Show Track Info", "MediaMetadata");
    }

    private final Audio147114 owner;
    private final AudioItem item;
}
