/*
 * Contract for playlist parsers. parse turns a byte stream plus identifying context into a
 * ParseResult with playlist info, items and a completion flag, while isLoaded and reset report and
 * clear parser state.
 */
package com.mivorio.dev278432.app601131;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser {
  public List<String> getNames();
  public ParseResult parse(final ByteArrayInputStream playlistStream, final String playlistId, final String baseUrl, final String group, final AudioItem.Kind kind, String state);
  public boolean isLoaded();
  public void reset();

  public final static class ParseResult {
    public PlaylistInfo info;
    public List<AudioItem> items;
    public boolean complete;
  }
}
