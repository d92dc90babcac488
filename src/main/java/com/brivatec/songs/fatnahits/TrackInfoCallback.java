package com.brivatec.songs.fatnahits;

/**
 * Receives a track's tags on the main thread, or null when they could not be read.
 */
interface TrackInfoCallback {

  /**
   * StreamInfoTask calls this once per lookup, from onPostExecute.
   */
  void onTrackInfo(TrackInfo info);
}
