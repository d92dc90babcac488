package com.brivatec.songs.fatnahits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt here, so the screens' ad layouts stay empty.
 */
final class AdLoader {

  private AdLoader() {
  }

  static void loadAd(Activity activity, LinearLayout layout) {
  }

  static void loadAds(Activity activity, LinearLayout layout) {
  }

  static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
  }

  static void reload() {
  }
}
