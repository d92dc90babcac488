package com.brivatec.songs.fatnahits;

/**
 * How remote tracks are played: streamed from their URL.
 */
enum StreamType {
  /**
   * Stored by name in preferences, so renaming STREAM stops saved values from being read.
   */
  STREAM
}
