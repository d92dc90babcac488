package com.brivatec.songs.fatnahits;

/**
 * A stream server's status: the numbers of its "7.html" status line and the song playing.
 */
final class ShoutcastTrackInfo {

  /**
   * Compared by identity, so a real status of all zeros and "" is still not EMPTY.
   */
  private static final ShoutcastTrackInfo EMPTY = new ShoutcastTrackInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /**
   * The STATUS field, second on the status line.
   */
  final int statusCode;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  ShoutcastTrackInfo(int currentListeners, int statusCode, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.statusCode = statusCode;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /**
   * The shared instance that stands for "no status"; the screen compares it by identity.
   */
  static ShoutcastTrackInfo empty() {
    return EMPTY;
  }

  /**
   * The song title, or "".
   */
  String getInfo() {
    // The constructor accepts null, so this always returns a non-null string.
    return songTitle != null ? songTitle : "";
  }
}
