package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147079's jobs: play and pause, track info through its own parts. */
public class Audio147079Test extends AudioScreenHarness<Audio147079> {
  public Audio147079Test() {
    super(Audio147079.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Prairie", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
