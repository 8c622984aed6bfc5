/*
 * Receives track-info fetch results for one item: a result goes to the podcast screen's
 * showTrackInfo, and on an error the returned HTML is kept only for codes -1 and -3.
 */
package com.mivorio.dev278432.app601131;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener
{
	final Podcast22029 podcast;
	final AudioItem item;
	
	TrackInfoListener(Podcast22029 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.podcast.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Other error codes are ignored and leave lastBadHtml unchanged.
		switch ( errorCode )
		{
		case -1:
		case -3:
			this.podcast.lastBadHtml = html;
			break;
		}
	}
}
