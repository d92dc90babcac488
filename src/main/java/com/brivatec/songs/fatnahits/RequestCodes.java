package com.brivatec.songs.fatnahits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests never replace
 * each other.
 */
final class RequestCodes {

  /**
   * Codes start at 1000 and count up from there. The atomic increment keeps them distinct across
   * threads until the process restarts.
   */
  private static final AtomicInteger nextCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  static int next() {
    return nextCode.getAndIncrement();
  }
}
