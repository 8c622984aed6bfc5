package com.mivorio.dev278432.app601131;

/**
 * Passes track info for one AudioItem back to the Audio147102 that asked. Errors only record the
 * message and open no dialog.
 */
final class AudioItemFileListener {
    /** The activity that asked for the track info */
    private final Audio147102 owner;
    private final AudioItem item;
    
    AudioItemFileListener(final Audio147102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	public final void onResult(StreamMetadata mediaTags) {
		// No error occurred. Display whatever metadata we received.
		owner.showTrackInfo(item, mediaTags);
	}

	public final void onError(String logMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Other error codes leave lastInvalidHtml as it was.
		owner.lastInvalidHtml = logMessage;
	}
}
