package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147065's jobs, from its list to track info. */
public class Audio147065Test extends AudioScreenHarness<Audio147065> {
  public Audio147065Test() {
    super(Audio147065.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Morning", "/audio147065/remote.ogg");
  }
}
