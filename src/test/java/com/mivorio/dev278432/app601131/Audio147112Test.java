package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147112's jobs: play and pause, track info through its own parts. */
public class Audio147112Test extends AudioScreenHarness<Audio147112> {
  public Audio147112Test() {
    super(Audio147112.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Marsh", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
