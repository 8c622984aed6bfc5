package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147097's jobs: play and pause, track info through its own parts. */
public class Audio147097Test extends AudioScreenHarness<Audio147097> {
  public Audio147097Test() {
    super(Audio147097.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Valley", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
