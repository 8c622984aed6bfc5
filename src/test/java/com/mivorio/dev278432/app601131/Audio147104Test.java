package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147104's jobs, from its list to track info. */
public class Audio147104Test extends AudioScreenHarness<Audio147104> {
  public Audio147104Test() {
    super(Audio147104.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("River", "/audio147104/remote.ogg");
  }
}
