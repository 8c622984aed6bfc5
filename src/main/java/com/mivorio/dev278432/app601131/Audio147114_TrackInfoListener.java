/*
 * Passes a live stream's info result back to the screen. On success the metadata goes to
 * Audio147114.handleTrackInfo, and on an error with code -3 or -1 the message, which the screen
 * passes as the uri, is stored in lastBadHtml.
 */
package com.mivorio.dev278432.app601131;

final class Audio147114_TrackInfoListener
{
    Audio147114_TrackInfoListener(Audio147114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void onError(String message, int code)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastBadHtml = message;
    }

    public final void onSuccess(StreamMetadata metadata) {

        Audio147114.handleTrackInfo(this.owner, this.item, metadata);
    }
    private final AudioItem item;
    private final Audio147114 owner;
}
