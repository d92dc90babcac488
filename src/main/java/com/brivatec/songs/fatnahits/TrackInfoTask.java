package com.brivatec.songs.fatnahits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so the screen can hold and cancel whichever runs.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

  /**
   * Reads artist, album and year from a retriever whose data source is set.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    // Each value is null when the track has no such tag. Year is kept as the text in the tag.
    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                         retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                         retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
  }
}
