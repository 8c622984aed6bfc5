package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147117's jobs, from its list to track info. */
public class Audio147117Test extends AudioScreenHarness<Audio147117> {
  public Audio147117Test() {
    super(Audio147117.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Ocean", "/audio147117/remote.ogg");
  }
}
