package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes to resources and colours.
 */
final class ThemeAttrs {

  private ThemeAttrs() {
  }

  /**
   * The resource an attribute of the context's theme points at, or 0 when it has none.
   */
  static int resolveThemeRes(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true follows references to the final value. A literal value, such as a raw colour,
    // leaves resourceId at 0.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  static Context getThemeOverride(Context context, int themeResId) {
    // Returns a new wrapper and leaves the given context's theme unchanged.
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * The colour of controls drawn in the given theme: its primary text colour.
   */
  static int resolveControlColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /**
   * The colour faded by the theme's disabled alpha, for controls that are off.
   */
  static int adjustColor(Context themed, int color) {
    TypedValue value = new TypedValue();
    // Used when the theme has no disabledAlpha. For example, alpha 255 × 0.5 rounds to 128.
    float alpha = 0.5f;
    if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
      alpha = value.getFloat();
    }
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                      Color.blue(color));
  }

  /**
   * The colour an attribute of the context's theme gives, or 0 when it has none.
   */
  static int resolveColor(Context context, int attr) {
    // An attribute the theme lacks gives 0, which is transparent black.
    TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    int color = values.getColor(0, 0);
    // The array is recycled straight after reading and is not used again.
    values.recycle();
    return color;
  }
}
