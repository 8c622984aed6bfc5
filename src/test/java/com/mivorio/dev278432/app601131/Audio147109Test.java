package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147109's jobs, from its list to track info. */
public class Audio147109Test extends AudioScreenHarness<Audio147109> {
  public Audio147109Test() {
    super(Audio147109.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Voice", "/audio147109/remote.ogg");
  }
}
