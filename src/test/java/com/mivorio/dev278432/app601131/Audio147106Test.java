package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147106's jobs: play and pause, track info through its own parts. */
public class Audio147106Test extends AudioScreenHarness<Audio147106> {
  public Audio147106Test() {
    super(Audio147106.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Tundra", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
