/*
 * Handles one intent at a time on the IntentService worker thread: it checks the filename, checks
 * that the file exists, reads it, then checks for cancellation before registering the map and
 * broadcasting. Every outcome is sent as a local broadcast whose action ends in ERROR,
 * FILE_NOT_FOUND, CANCELLED or LOADED. Each broadcast carries the filename and the merge flag back
 * unchanged; the flag itself is not acted on here.
 */
package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * Set from onDestroy on the main thread and read on the worker thread, hence volatile; it is
   * checked only once, after the file has been read.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
    boolean merge =
        intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", false);
    if (filename == null || filename.length() == 0) {
      broadcast("ERROR", filename, merge);
      return;
    }
    File file = getFileStreamPath(filename);
    if (!file.exists()) {
      broadcast("FILE_NOT_FOUND", filename, merge);
      return;
    }
    AudioCacheMap map;
    try {
      map = AudioCacheMap.readFile(file);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("ERROR", filename, merge);
      return;
    }
    if (cancelled) {
      broadcast("CANCELLED", filename, merge);
      return;
    }
    // Registered before the broadcast: the service looks the map up by filename.
    AudioCacheService.registerCacheMap(filename, map);
    broadcast("LOADED", filename, merge);
  }

  /**
   * The action is the fixed prefix plus the result, for example the prefix followed by LOADED;
   * receivers match on that action and the default category.
   */
  private void broadcast(String result, String filename, boolean merge) {
    Intent intent = new Intent("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
    intent.putExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", merge);
    broadcastManager.sendBroadcast(intent);
  }
}
