package com.brivatec.songs.fatnahits;

/**
 * One track's entry in the audio cache: its file, its state and whether the file is there.
 */
final class CacheItem {

  /**
   * Download states (READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR) and the player
   * states the screen shows on a row (PLAYING, STREAMING, PAUSED, STOPPED); NONE for a track that
   * was never downloaded.
   */
  enum State {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED,
    CANCELLED,
    ERROR
  }

  /** Set while the downloaded file is known to exist. */
  boolean flagged;
  State state = State.NONE;
  /** The file's name in the cache directory. */
  String filename = "";
  /** The saved playback position, in milliseconds. */
  int progress;

  /**
   * Each call gives a new item with state NONE, an empty file name, flagged unset and progress 0.
   */
  static CacheItem empty() {
    return new CacheItem();
  }
}
