package com.mivorio.dev278432.app601131;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

import org.junit.Test;

/** Audio147078's jobs: play and pause, track info through its own parts. */
public class Audio147078Test extends AudioScreenHarness<Audio147078> {
  public Audio147078Test() {
    super(Audio147078.class);
  }

  @Test public void playsAndShowsTrackInfo() throws Exception {
    playAndShowInfo("Lakeside", METADATA_KEY_ARTIST, R.id.artist_text, "Sample Voice");
  }
}
