package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147102's jobs: play and pause, track info through its own parts. */
public class Audio147102Test extends AudioScreenHarness<Audio147102> {
  public Audio147102Test() {
    super(Audio147102.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Cliffside", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
