/*
 * Shows a fallback track-info view: it closes dialog 3, resets the owner's track-info state and
 * fills in only the item's title and description, blanking the other fields. It then refreshes the
 * views, opens dialog 2 and logs an analytics error event.
 */
package com.mivorio.dev278432.app601131;

final class ShowTrackInfoErrorRunnable implements Runnable
{
    ShowTrackInfoErrorRunnable(Audio147114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio147114.clearTrackInfo(this.owner);
        Audio147114.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio147114.updateTrackInfoViews(this.owner);
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
        Analytics.trackEventWithCategory("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Audio147114 owner;
    private final AudioItem item;
}
