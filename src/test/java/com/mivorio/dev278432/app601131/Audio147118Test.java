package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147118's jobs, from its list to track info. */
public class Audio147118Test extends AudioScreenHarness<Audio147118> {
  public Audio147118Test() {
    super(Audio147118.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Forest", "/audio147118/remote.ogg");
  }
}
