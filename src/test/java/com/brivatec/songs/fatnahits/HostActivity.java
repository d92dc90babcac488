package com.brivatec.songs.fatnahits;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part in managed dialogs. Robolectric's ShadowActivity prepares a dialog only when it
 * first creates it and does not dismiss it on removeDialog; here showDialog, dismissDialog and
 * removeDialog run the platform's own Activity code, as on Android.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

  @RealObject private Activity activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    // A direct reflector runs Activity's own method past the shadow; calling it normally would
    // come back into this shadow.
    return reflector(Platform.class, activity).showDialog(id, args);
  }

  @Implementation
  @Override
  protected void dismissDialog(int id) {
    reflector(Platform.class, activity).dismissDialog(id);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    reflector(Platform.class, activity).removeDialog(id);
  }

  @ForType(value = Activity.class, direct = true)
  interface Platform {
    boolean showDialog(int id, Bundle args);

    void dismissDialog(int id);

    void removeDialog(int id);
  }
}
