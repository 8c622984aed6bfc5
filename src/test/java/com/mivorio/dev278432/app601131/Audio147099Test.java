package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147099's jobs: play and pause, track info through its own parts. */
public class Audio147099Test extends AudioScreenHarness<Audio147099> {
  public Audio147099Test() {
    super(Audio147099.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Glacier", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
