package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147098's jobs: play and pause, track info through its own parts. */
public class Audio147098Test extends AudioScreenHarness<Audio147098> {
  public Audio147098Test() {
    super(Audio147098.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Island", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
