package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147073's jobs: play and pause, track info through its own parts. */
public class Audio147073Test extends AudioScreenHarness<Audio147073> {
  public Audio147073Test() {
    super(Audio147073.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Meadow", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
