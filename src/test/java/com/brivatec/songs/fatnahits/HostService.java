package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part in stopping a service: as on Android, stopSelf() is stopSelf(-1), a stop with
 * no start id, so Host can tell it from stopSelf(startId). Robolectric's ShadowService records no
 * id for it.
 */
@Implements(Service.class)
public class HostService extends ShadowService {

  @Implementation
  @Override
  protected void stopSelf() {
    // With -1, Host destroys the service whatever its latest start id, as Android's stopSelf()
    // does.
    stopSelf(-1);
  }

  /** The same for IntentService, whose own Robolectric shadow is not a HostService. */
  @Implements(IntentService.class)
  public static class OfIntentService extends HostService {
  }
}
