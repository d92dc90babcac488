package com.brivatec.songs.fatnahits;

import android.content.Context;

import java.util.Locale;

/**
 * Looks up the theme colours and styles that the screens use.
 */
final class ColorResolver {

  private ColorResolver() {
  }

  static int resolveAccentColor(Context context) {
    return ThemeAttrs.resolveColor(context, android.R.attr.colorAccent);
  }

  /**
   * The style of the screen's toolbar.
   */
  static int resolveToolbarTheme(Context context) {
    return ThemeAttrs.resolveThemeRes(context, R.attr.toolbar_theme);
  }

  static String colorName(Context context, int color) {
    // Only the RGB bits are kept and alpha is dropped, so 0xFF3366CC gives "#3366CC".
    return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
  }
}
