package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147105's jobs, from its list to track info. */
public class Audio147105Test extends AudioScreenHarness<Audio147105> {
  public Audio147105Test() {
    super(Audio147105.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("City", "/audio147105/remote.ogg");
  }
}
