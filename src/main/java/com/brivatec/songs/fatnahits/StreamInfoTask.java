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
    try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException | IOException e) {
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
