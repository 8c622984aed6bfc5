package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147108's jobs, from its list to track info. */
public class Audio147108Test extends AudioScreenHarness<Audio147108> {
  public Audio147108Test() {
    super(Audio147108.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Reading", "/audio147108/remote.ogg");
  }
}
