package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147074's jobs: play and pause, track info through its own parts. */
public class Audio147074Test extends AudioScreenHarness<Audio147074> {
  public Audio147074Test() {
    super(Audio147074.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Canyon", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
