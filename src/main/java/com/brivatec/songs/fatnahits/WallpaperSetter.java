package com.brivatec.songs.fatnahits;

import android.app.Activity;
import android.content.Intent;

/**
 * How the gallery hands a photo to the platform as wallpaper when the "set as" chooser
 * (ACTION_ATTACH_DATA) cannot be used.
 */
final class WallpaperSetter {

  /**
   * Holds only static methods and is never instantiated.
   */
  private WallpaperSetter() {
  }

  /**
   * Whether the "set as" chooser is used even before Gingerbread, where the photo is otherwise
   * streamed straight into WallpaperManager. This app keeps the direct way there.
   */
  static boolean isChooserPreferred() {
    // Returning false keeps the direct WallpaperManager way on releases before Gingerbread.
    return false;
  }

  /**
   * Whether showFallback can be used. Only the PackageManager, which needs a Context, can tell
   * whether an app takes the picker intent; without one the answer is no, and the screen sets
   * the wallpaper directly, which works wherever a wallpaper can be set.
   */
  static boolean isFallbackAvailable() {
    // Always false here, so the screen always sets the wallpaper directly.
    return false;
  }

  /**
   * Opens the platform's wallpaper picker, where the user picks the photo the screen has just
   * exported to Pictures and registered in MediaStore.
   */
  static void showFallback(Activity activity) {
    // startActivity throws ActivityNotFoundException when no app takes this intent;
    // isFallbackAvailable is what answers that.
    activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
  }
}
