/*
 * Passes a finished download's metadata, together with the captured item, to the owning
 * Audio147105 through access$3300. On error codes -3 or -1 it records the failing location in the
 * owner's lastBadHtml, and it ignores every other code.
 */
package com.mivorio.dev278432.app601131;

final class Audio147105$16 implements Downloader.DownloadListener {
	final Audio147105 owner;
	final AudioItem item;

	Audio147105$16(Audio147105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onDownloaded(StreamMetadata metadata) {
		Audio147105.access$3300(this.owner, this.item, metadata);
	}
    
    @Override
    public final void onFailure(String location, int error) {
    	switch (error) {
    	case -3:
    	case -1:
			// Remember the location that failed with these errors
        	this.owner.lastBadHtml = location;
    		break;
    	}
    }
}
