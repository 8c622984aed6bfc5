package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147103's jobs, from its list to track info. */
public class Audio147103Test extends AudioScreenHarness<Audio147103> {
  public Audio147103Test() {
    super(Audio147103.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Dawn", "/audio147103/remote.ogg");
  }
}
