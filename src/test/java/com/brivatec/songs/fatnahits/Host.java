package com.brivatec.songs.fatnahits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: creates the app's services, hands their
 * binders to bindService, delivers each startService to its service, and puts in the host's media
 * store.
 */
final class Host {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<String, Integer> lastStartId = new HashMap<>();
  private final Set<String> bound = new HashSet<>();
  private int startId;

  Host() {
    // A device's shared storage is mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The media store takes a file's path on insert, as Android 11 and later do.
    ContentProvider store = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
    // Wraps only once, so a second Host in the same run does not wrap its own wrapper.
    if (!(store instanceof HostMediaStore)) {
      ContentProviderController.of(new HostMediaStore(store)).create(MediaStore.AUTHORITY);
    }
    bind(AudioService.class, "com.brivatec.songs.fatnahits.audio.action.START",
         "com.brivatec.songs.fatnahits.audio.action.PLAY");
    bind(AudioCacheService.class, "com.brivatec.songs.fatnahits.AudioCache.action.START");
  }

  /** Hands the service's binder to each bindService with one of the screens' actions. */
  private void bind(Class<? extends Service> type, String... actions) {
    Service service = service(type);
    // Bound services are never destroyed by pump, since the screens hold bindings to them.
    bound.add(type.getName());
    for (String action : actions) {
      Intent intent = new Intent(action, null, app, type);
      // Each action's intent gets the same binder, so any screen binding with one of them reaches
      // this instance.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
          service.onBind(intent));
    }
  }

  /** The running instance of a service, created on first use. */
  <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type.getName());
    if (controller == null) {
      // create() runs only onCreate; starts arrive through pump.
      controller = Robolectric.buildService(type).create();
      services.put(type.getName(), controller);
    }
    return type.cast(controller.get());
  }

  /**
   * Runs the main looper and delivers started services until nothing is left to do; a service
   * that is not one that the screens bind is destroyed, as Android does, once it calls stopSelf()
   * or stopSelf(startId) with its latest start's id, so the next start gets a new instance.
   */
  void pump() {
    // After 1000 rounds it returns even if starts remain; pumpUntil then pumps again.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      services.entrySet().removeIf(entry -> {
        int stopId = shadowOf(entry.getValue().get()).getStopSelfId();
        boolean stopped = !bound.contains(entry.getKey())
            && (stopId == -1 || Integer.valueOf(stopId).equals(lastStartId.get(entry.getKey())));
        if (stopped) {
          entry.getValue().destroy();
        }
        return stopped;
      });
      // One start is delivered per round, after the stop check, so a stop from the last start
      // takes effect before the next.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      try {
        Class<? extends Service> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Start ids count up across all services and never repeat within a Host.
        lastStartId.put(type.getName(), ++startId);
        service(type).onStartCommand(intent, 0, startId);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Pumps until the condition holds, for work that runs on other threads. */
  void pumpUntil(BooleanSupplier condition) {
    // 20 s of wall time, since the awaited work runs on other threads.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      pump();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
