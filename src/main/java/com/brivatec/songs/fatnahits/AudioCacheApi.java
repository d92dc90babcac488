package com.brivatec.songs.fatnahits;

/**
 * The audio cache as its users see it.
 */
interface AudioCacheApi {

  /**
   * Told each time a track's cache state changes.
   */
  interface Listener {

    /**
     * The item is the track's URL key; called outside the map's lock, possibly off the main
     * thread.
     */
    void onStatusChanged(String item, CacheItem.State status);
  }
}
