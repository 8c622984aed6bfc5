/*
 * Fallback that closes dialog 3 and opens the same track-info dialog 2 with only item's title and
 * description, with artist, album, year and shoutcast left empty. It logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev278432.app601131;

final class Audio147113$18 implements Runnable {
	final Audio147113 audio;
	final AudioItem item;

	Audio147113$18(Audio147113 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio147113.access$5300(audio);
		Audio147113.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio147113.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
