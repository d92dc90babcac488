/*
 * Looks up, on the worker thread, the map that AudioCacheService holds under the intent's
 * filename. A missing map or a failed write is broadcast as ERROR, a stop before writing as
 * CANCELLED, and success as SAVED. Each broadcast's action is a fixed prefix plus that result, and
 * it carries only the filename. The static notification builder is shared with the updater, so
 * both services show the same foreground notification under the same id.
 */
package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a filename to that file in the app's private
 * files and broadcasts the outcome. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification the saver and the updater run in the foreground with. */
  static Notification foregroundNotification(Context context) {
    // Uses the application context and the audio_cache channel id; setOnlyAlertOnce keeps repeated
    // posts under the same notification id from alerting again.
    return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
        .setContentTitle(context.getString(R.string.status_updating_cache))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService: go to the foreground before anything else.
    startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
    // No file is read here: the map must already be registered, for example by AudioCacheLoader,
    // or the save ends in ERROR.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if (map == null) {
      broadcast("ERROR", filename);
      return;
    }
    if (cancelled) {
      broadcast("CANCELLED", filename);
      return;
    }
    try {
      map.writeFile(getFileStreamPath(filename));
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("ERROR", filename);
      return;
    }
    broadcast("SAVED", filename);
  }

  private void broadcast(String result, String filename) {
    Intent intent = new Intent("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
}
