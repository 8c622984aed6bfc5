package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147075's jobs: play and pause, track info through its own parts. */
public class Audio147075Test extends AudioScreenHarness<Audio147075> {
  public Audio147075Test() {
    super(Audio147075.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Desert", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
