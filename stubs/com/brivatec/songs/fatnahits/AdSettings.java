package com.brivatec.songs.fatnahits;

/**
 * Stand-in for the ad service's settings: ads are not rebuilt here.
 */
final class AdSettings {

  private AdSettings() {
  }

  enum AdPlacement {
    CONTENT
  }
}
