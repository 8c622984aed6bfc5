/*
 * Download listener tied to one AudioItem that passes downloaded stream metadata to its
 * Audio147110 owner, and keeps the error body for codes -3 and -1.
 */
package com.mivorio.dev278432.app601131;

final class Audio147110$16 implements Downloader.DownloadListener {
    final Audio147110 owner;
    final AudioItem item;

    Audio147110$16(Audio147110 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata metadata) {
		owner.handleMetadataDownloaded(item, metadata);
    }

    @Override
    public final void onDownloadError(String body, int error) {
		// Any other error code is ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = body;
		}
    }
    
}
