package com.brivatec.songs.fatnahits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services; clients read the service back through serviceRef.
 */
public class LocalBinder<S> extends Binder {

  public final WeakReference<S> serviceRef;

  public LocalBinder(S service) {
    // The service is held weakly, so clients must expect get() to return null once it has been
    // collected.
    serviceRef = new WeakReference<>(service);
  }
}
