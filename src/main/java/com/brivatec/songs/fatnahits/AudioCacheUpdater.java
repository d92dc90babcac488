package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the active one: the entry is set
 * DOWNLOADED, flagged, with its path, in the map registered for that file (else the file's own
 * contents), and the file is written. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * Set on destroy and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService: go to the foreground before anything else.
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored without a broadcast.
    if (!"com.brivatec.songs.fatnahits.AudioCacheUpdater.action.SET_DOWNLOADED"
        .equals(intent.getAction())) {
      return;
    }
    String filename =
        intent.getStringExtra("com.brivatec.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.KEY");
    String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.PATH");
    // Every extra must be present and non-empty; otherwise ERROR is broadcast with the request's
    // extras.
    if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
        path == null || path.length() == 0) {
      broadcast("ERROR", intent);
      return;
    }
    try {
      File file = getFileStreamPath(filename);
      // The registered map is preferred so its in-memory changes are kept when the file is
      // rewritten.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        // A missing file starts an empty map, so the first download creates the file.
        map = file.exists() ? AudioCacheMap.readFile(file) : new AudioCacheMap(null);
      }
      if (cancelled) {
        broadcast("CANCELLED", intent);
        return;
      }
      // Path and flag are set before the state, so the state listener already sees a cached entry.
      map.setPath(key, path);
      map.setFlag(key, true);
      map.setStatus(key, CacheItem.State.DOWNLOADED);
      map.writeFile(file);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("ERROR", intent);
      return;
    }
    broadcast("SAVED", intent);
  }

  /** Passes the request's extras back: the key, the path and the downloader's autoplay ones. */
  private void broadcast(String result, Intent request) {
    Intent intent = new Intent("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers get the original extras back, whatever the result.
    intent.putExtras(request.getExtras());
    broadcastManager.sendBroadcast(intent);
  }
}
