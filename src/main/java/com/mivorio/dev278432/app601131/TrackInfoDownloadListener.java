/*
 * Passes stream metadata download results for one AudioItem to its Audio147076 owner: downloaded
 * metadata goes to showTrackInfoWhenMetadataReady, and for codes -3 and -1 the returned html is
 * kept in lastBadHtml. Other codes are ignored.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoDownloadListener implements StreamMetadataDownloader.DownloadListener {
	final Audio147076 owner;
	final AudioItem item;

	@Override
	public final void onMetadataDownloaded(StreamMetadata metadata) {
		this.owner.showTrackInfoWhenMetadataReady(this.item, metadata);
	}

	@Override
	public final void onDownloadStatus(String html, int code) {
		switch(code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		}
	}

	TrackInfoDownloadListener(Audio147076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
