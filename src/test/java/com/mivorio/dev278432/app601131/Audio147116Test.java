package com.mivorio.dev278432.app601131;

import org.junit.Test;

/** Audio147116's jobs, from its list to track info. */
public class Audio147116Test extends AudioScreenHarness<Audio147116> {
  public Audio147116Test() {
    super(Audio147116.class);
  }

  @Test public void walksItsJobs() throws Exception {
    walk("Rain", "/audio147116/remote.ogg");
  }
}
