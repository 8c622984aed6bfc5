package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147077's jobs, from its list to track info. */
public class Audio147077Test extends AudioScreenHarness<Audio147077> {
  public Audio147077Test() {
    super(Audio147077.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Night", "/audio147077/remote.ogg");
  }
}
