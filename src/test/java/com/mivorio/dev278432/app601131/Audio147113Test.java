package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147113's jobs, from its list to track info. */
public class Audio147113Test extends AudioScreenHarness<Audio147113> {
  public Audio147113Test() {
    super(Audio147113.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Harbour", "/audio147113/remote.ogg");
  }
}
