/*
 * Listens for a download result for one audio item: on success it shows the item's track info, and
 * on error code -3 or -1 it stores the message on the owner.
 */
package com.mivorio.dev278432.app601131;

final class Podcast22035$15 implements Downloader.DownloadListener{
	final Podcast22035 owner;
	final AudioItem item;
	Podcast22035$15(Podcast22035 context, final AudioItem item){
		this.owner=context;
		this.item=item;
	}
	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(this.item, metadata);
	}
	@Override
	public final void onError(String message, int responseCode) {
		if((responseCode==-3)||(responseCode==-1)){
			owner.lastBadHtml=message;
		}
	}
}
