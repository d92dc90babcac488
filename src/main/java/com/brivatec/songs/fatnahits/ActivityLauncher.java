/*
 * A static helper that starts the given intent from the given activity; it cannot be instantiated.
 */
package com.brivatec.songs.fatnahits;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's screens. */
final class ActivityLauncher {

  private ActivityLauncher() {
  }

  static void start(Activity activity, Intent intent) {
    activity.startActivity(intent);
  }
}
