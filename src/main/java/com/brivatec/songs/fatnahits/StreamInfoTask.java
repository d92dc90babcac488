package com.brivatec.songs.fatnahits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. Reports null when they cannot be read.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

  private final TrackInfoCallback callback;

  StreamInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An empty header map is passed. A failure here is a RuntimeException, which leads to the
      // null result below.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // Callers get null, not an empty TrackInfo, when the tags cannot be read.
      return null;
    } finally {
      // release(), not close(): the retriever can be closed only from API level 29 on.
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more to do with it.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
