package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147076's jobs, from its list to track info. */
public class Audio147076Test extends AudioScreenHarness<Audio147076> {
  public Audio147076Test() {
    super(Audio147076.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Evening", "/audio147076/remote.ogg");
  }
}
