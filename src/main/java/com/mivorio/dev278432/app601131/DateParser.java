package com.mivorio.dev278432.app601131;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of feed items ("Sat, 07 Sep 2002 09:42:31 GMT"), with or without the
 * weekday and the seconds.
 */
public final class DateParser {

  private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z"};

  private DateParser() {
  }

  /**
   * Returns null when the text matches no pattern.
   */
  public static Date parse(String text) {
    for (String pattern : PATTERNS) {
      try {
        return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
      } catch (ParseException e) {
        // try the next pattern
      }
    }
    return null;
  }
}
