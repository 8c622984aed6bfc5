package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147110's jobs, from its list to track info. */
public class Audio147110Test extends AudioScreenHarness<Audio147110> {
  public Audio147110Test() {
    super(Audio147110.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Garden", "/audio147110/remote.ogg");
  }
}
