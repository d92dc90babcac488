package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or the cached download of an http(s) track) to the public folder of
 * the sound type, adds it to the media store and makes it the default sound of that type. The
 * outcome is broadcast locally as RINGTONE_SET (with the request's extras) or ERROR (with a
 * message).
 */
public class SetRingtoneService extends IntentService {

  static final String EXTRA_AUDIO_ITEM =
      "com.brivatec.songs.fatnahits.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER =
      "com.brivatec.songs.fatnahits.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE =
      "com.brivatec.songs.fatnahits.SetRingtoneService.RINGTONE_TYPE";
  static final String EXTRA_ERROR_MESSAGE =
      "com.brivatec.songs.fatnahits.SetRingtoneService.ERROR_MESSAGE";
  static final String ACTION_RINGTONE_SET =
      "com.brivatec.songs.fatnahits.SetRingtoneService.RINGTONE_SET";
  static final String ACTION_ERROR = "com.brivatec.songs.fatnahits.SetRingtoneService.ERROR";

  private static final String CACHE_FILENAME = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The request must carry an AudioItem, because item is read below without a null check.
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A request without a type sets the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

    // An http(s) track can only be used once it is downloaded into the cache.
    String cachedPath = null;
    if (item.isCacheable()) {
      AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
      if (map == null || !map.isCached(item.uri)) {
        broadcastError(getString(R.string.sound_not_downloaded));
        return;
      }
      // A non-null cachedPath makes the copy read the cached file instead of the asset.
      cachedPath = map.getItemPath(item.uri);
    }

    Uri uri;
    // Both sources are closed here. For an asset, the path is the folder, "/", then the item's
    // uri, e.g. "songs/a.mp3".
    try (InputStream in = cachedPath != null ? new FileInputStream(cachedPath)
                                             : getAssets().open(folder + "/" + item.uri)) {
      // The file gets the last path segment of the item's uri as its name.
      uri = saveSound(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
    } catch (IOException e) {
      // A read or write failure is reported the same way as a media store refusal.
      uri = null;
    }
    if (uri == null) {
      broadcastError(getString(R.string.unable_to_set_sound));
      return;
    }
    // The default changes only after the copy is in the media store.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

    Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras are copied so receivers can tell which item and type were set.
    broadcastIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }

  /**
   * Copies the sound into the public folder of its type and adds it to the media store, flagged
   * for that type. Returns its media store address, or null if the media store refused it.
   */
  private Uri saveSound(InputStream in, String name, String title, int type) throws IOException {
    // Any type other than notification or alarm goes to the ringtones folder.
    String folder = Environment.DIRECTORY_RINGTONES;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      folder = Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      folder = Environment.DIRECTORY_ALARMS;
    }

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    // At most one of the three flags is true. A type outside these three sets none of them.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    ContentResolver resolver = getContentResolver();
    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The media store creates the file in the public folder; the copy is written through it.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      Uri uri = resolver.insert(contentUri, values);
      if (uri != null) {
        // copy closes this output stream. The input stream stays open for the caller to close.
        copy(in, resolver.openOutputStream(uri));
      }
      return uri;
    }

    // Older versions index a file written straight to the public folder.
    File dir = Environment.getExternalStoragePublicDirectory(folder);
    // An existing folder is fine here. If the folder cannot be made, opening the file below throws
    // IOException.
    dir.mkdirs();
    File file = new File(dir, name);
    copy(in, new FileOutputStream(file));
    // The path is recorded only after the whole file has been written.
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    return resolver.insert(contentUri, values);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Only the output is closed here. The caller owns the input.
    try (OutputStream output = out) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
    }
  }

  private void broadcastError(String message) {
    // Error broadcasts carry only the message, not the request's extras.
    Intent broadcastIntent = new Intent(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
  }
}
