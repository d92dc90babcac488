/*
 * Reads the stream type kept under STREAM_TYPE in private preferences; STREAM is the default when
 * none is stored.
 */
package com.brivatec.songs.fatnahits;

import android.content.Context;

/**
 * Reads the audio screens' playback preferences.
 */
final class PodcastPreferences {

  private PodcastPreferences() {
  }

  static StreamType getStreamType(Context context) {
    String name = context.getSharedPreferences("com.brivatec.songs.fatnahits.PodcastPreferences",
                                               Context.MODE_PRIVATE)
        .getString("STREAM_TYPE", StreamType.STREAM.name());
    // valueOf throws if the stored name is no StreamType constant.
    return StreamType.valueOf(name);
  }
}
