package com.brivatec.songs.fatnahits;

import android.os.Build;

/** What the platform the app runs on can do, known without a Context. */
final class DeviceCapabilities {

  private DeviceCapabilities() {
  }

  /** True where the platform has no WallpaperManager (before API level 5), so no wallpaper can be set. */
  static boolean isWallpaperUnsupported() {
    // ECLAIR is API level 5, so this holds only on levels 1 to 4.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
  }
}
