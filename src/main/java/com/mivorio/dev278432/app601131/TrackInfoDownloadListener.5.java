/*
 * Downloader listener for one podcast and one audio item: metadata that arrives is handed to
 * updateMetaData for that item, and an error with code -3 or -1 keeps the URL in
 * lastBadTrackInfoUrl.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	final Podcast22067				podcast;
	final AudioItem					item;
	
	//-----------------------------------------------------------------
	TrackInfoDownloadListener( Podcast22067 podcast, AudioItem item ) {
		this.podcast = podcast;
		this.item = item;
	}
	
	//-----------------------------------------------------------------
	@Override
	public final void onMetadataReceived( StreamMetadata metaData ) {
		podcast.updateMetaData( item, metaData );
	}

	//-----------------------------------------------------------------
	@Override
	public final void onError( String url, int responseCode ) {
		// Any other response code is ignored.
		if ( responseCode == -3 || responseCode == -1 ) {
			podcast.lastBadTrackInfoUrl = url;
		}
	}
}
