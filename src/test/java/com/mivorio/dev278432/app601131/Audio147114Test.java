package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147114's jobs: play and pause, track info through its own parts. */
public class Audio147114Test extends AudioScreenHarness<Audio147114> {
  public Audio147114Test() {
    super(Audio147114.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Pine", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
