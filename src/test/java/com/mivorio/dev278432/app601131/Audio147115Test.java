package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147115's jobs, from its list to track info. */
public class Audio147115Test extends AudioScreenHarness<Audio147115> {
  public Audio147115Test() {
    super(Audio147115.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Forest", "/audio147115/remote.ogg");
  }
}
