package com.brivatec.songs.fatnahits;

/**
 * The playlist manager's last step and its outcome, kept in its preferences.
 */
enum PlaylistLoadStatus {
  /**
   * Each step (loading, expanding, saving) is followed by the outcomes it can end in.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
