package com.brivatec.songs.fatnahits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets. Reports null when they cannot be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

  private final TrackInfoCallback callback;

  AssetInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    // Only the first descriptor is read; the task closes it whatever the outcome.
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // release(), not close(): the retriever can be closed only from API level 29 on.
      try {
        retriever.release();
        afd.close();
      } catch (IOException e) {
        // Nothing more to do with them.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    // Info may be null here when the tags could not be read.
    callback.onTrackInfo(info);
  }
}
