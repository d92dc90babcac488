package com.brivatec.songs.fatnahits;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

  private TimeFormatter() {
  }

  static String format(int milliSecs) {
    // Negative times show as 0:00, and part seconds are cut off. For example, 59,999 ms gives
    // "0:59" and 3,725,000 ms gives "1:02:05". Locale.US keeps the digits ASCII.
    int totalSecs = Math.max(milliSecs, 0) / 1000;
    int hours = totalSecs / 3600;
    int minutes = (totalSecs / 60) % 60;
    int secs = totalSecs % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
    }
    return String.format(Locale.US, "%d:%02d", minutes, secs);
  }
}
