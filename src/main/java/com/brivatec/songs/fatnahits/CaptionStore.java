package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's memory cache of decoded gallery photos, keyed by asset path. A photo not yet cached
 * is decoded on a background thread and handed to its request on the main thread.
 */
final class CaptionStore {

  /**
   * getInstance replaces it whenever it is asked with another application's context.
   */
  private static CaptionStore instance;

  private final Context context;
  // An eighth of the heap, counted in bytes.
  private final LruCache<String, BitmapDrawable> cache =
      new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
          // Counted in bytes to match the limit. A 1000 x 1000 ARGB_8888 photo counts 4,000,000
          // bytes, against a 32 MB limit when maxMemory is 256 MB.
          return value.getBitmap().getByteCount();
        }
      };
  /**
   * There is one thread, so decodes run one at a time in request order, and the recheck in run
   * sees every earlier put.
   */
  private final Executor decoder = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private CaptionStore(Context context) {
    this.context = context;
  }

  /** The one store of the application that context belongs to. */
  static synchronized CaptionStore getInstance(Context context) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      instance = new CaptionStore(app);
    }
    return instance;
  }

  /**
   * The cached photo, or null after queueing its decoding; the request is then filled on the
   * main thread (nothing happens if the asset cannot be decoded).
   */
  BitmapDrawable getBitmap(final String assetPath, final ThumbnailRequest request) {
    BitmapDrawable cached = cache.get(assetPath);
    if (cached != null) {
      return cached;
    }
    // Two requests for the same uncached path both queue here. The second normally finds the photo
    // already cached and decodes nothing.
    decoder.execute(new Runnable() {
      @Override
      public void run() {
        // An earlier request for the same path may have decoded it meanwhile.
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
          drawable = decode(assetPath);
          if (drawable == null) {
            return;
          }
          cache.put(assetPath, drawable);
        }
        final BitmapDrawable result = drawable;
        // Posted so that fill always runs on the main thread, never on the decoder thread.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            request.fill(result);
          }
        });
      }
    });
    return null;
  }

  private BitmapDrawable decode(String assetPath) {
    try (InputStream in = context.getAssets().open(assetPath)) {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      // decodeStream gives null for data it cannot decode, which is treated as a failure just like
      // an IOException.
      return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
