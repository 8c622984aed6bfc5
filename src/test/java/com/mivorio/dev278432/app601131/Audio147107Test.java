package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147107's jobs, from its list to track info. */
public class Audio147107Test extends AudioScreenHarness<Audio147107> {
  public Audio147107Test() {
    super(Audio147107.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Spoken", "/audio147107/remote.ogg");
  }
}
