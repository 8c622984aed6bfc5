package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Radio170926's jobs: play and pause, track info through its own parts. */
public class Radio170926Test extends AudioScreenHarness<Radio170926> {
  public Radio170926Test() {
    super(Radio170926.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Skyline", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
