package com.brivatec.songs.fatnahits;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's wallpaper service, in place of Robolectric's own WallpaperManager shadow, which names
 * an Android 16 class that the SDK 35 jar lacks. It keeps the stream it is given as the wallpaper
 * and then, as Android does, broadcasts ACTION_WALLPAPER_CHANGED.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {

  @Implementation
  protected void setStream(InputStream data) throws IOException {
    // Replaces any earlier wallpaper, so the latest stream wins.
    Files.copy(data, wallpaper().toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Broadcast after the copy, so a receiver reading the wallpaper sees the new bytes.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
  }

  @Implementation
  protected ParcelFileDescriptor getWallpaperFile(int which) {
    try {
      return ParcelFileDescriptor.open(wallpaper(), ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (FileNotFoundException e) {
      // Null while no wallpaper has been set.
      return null;
    }
  }

  private static File wallpaper() {
    // Kept under Robolectric's temp directory, so each run starts without a wallpaper.
    return RuntimeEnvironment.getTempDirectory().createIfNotExists("wallpaper")
        .resolve("wallpaper").toFile();
  }
}
