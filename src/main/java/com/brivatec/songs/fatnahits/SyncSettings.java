package com.brivatec.songs.fatnahits;

/**
 * Download settings of the audio screens.
 */
final class SyncSettings {

  private SyncSettings() {
  }

  /**
   * Queued downloads are started again when the screen syncs its cache.
   */
  static boolean isAutoDownload() {
    // Fixed at true, so callers always take the auto-download branch.
    return true;
  }
}
