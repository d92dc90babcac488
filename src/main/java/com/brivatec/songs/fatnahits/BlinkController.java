package com.brivatec.songs.fatnahits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread for as long as running stays set. The owner
 * starts it by posting task and setting running, and stops it by removing task.
 */
final class BlinkController {

  boolean running;
  final Handler handler = new Handler(Looper.getMainLooper());
  final long delayMillis = 500;
  final Runnable task;

  BlinkController(final Runnable action) {
    // The action runs before running is checked, so an action that clears running ends the cycle
    // without another post.
    task = new Runnable() {
      @Override
      public void run() {
        action.run();
        if (running) {
          handler.postDelayed(this, delayMillis);
        }
      }
    };
  }
}
