package com.mivorio.dev278432.app601131;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener
{
    TrackInfoListener(Audio147114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.trackInfoError = message;
    }

    @Override
    public final void onSuccess(TrackInfo pInfo) {

        Audio147114.handleTrackInfo(this.owner, this.item, pInfo);
    }
    private final AudioItem item;
    private final Audio147114 owner;
}
