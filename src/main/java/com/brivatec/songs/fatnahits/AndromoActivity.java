package com.brivatec.songs.fatnahits;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content, the action bar (title, Up) and its colours, and
 * calls the hooks that the screens override.
 */
public abstract class AndromoActivity extends FragmentActivity {

  /**
   * One second after onCreate, the screen's onDelayedAdLoad hook runs.
   */
  private static final long AD_LOAD_DELAY_MILLIS = 1000;

  /**
   * Posts to the main looper, so onDelayedAdLoad runs on the UI thread.
   */
  private final Handler adHandler = new Handler(Looper.getMainLooper());
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Tells whether a screen has a parent screen to go Up to.
   */
  public static class NavigationHelper {

    /**
     * A screen listed among its parent classes is a top screen; any other screen can go Up when
     * one of those classes exists.
     */
    public boolean isParentReachable(AndromoActivity activity, String themeName) {
      // No array means no parent to go Up to.
      String[] parents = activity.getParentClassNamesArray();
      if (parents == null) {
        return false;
      }
      boolean parentExists = false;
      for (String name : parents) {
        // This screen is itself listed as a parent, so it is a top screen, even if earlier names
        // were found.
        if (activity.getClass().getName().equals(name)) {
          return false;
        }
        // A name that does not load as a class is skipped; one that loads is enough for true.
        try {
          Class.forName(name);
          parentExists = true;
        } catch (ClassNotFoundException e) {
          // Not part of this build.
        }
      }
      return parentExists;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Applied before super.onCreate and setContentView, so every view inflated afterwards sees the
    // detail overrides.
    if (isDetailActivity()) {
      getTheme().applyStyle(getDetailOverridesResId(), true);
    }
    super.onCreate(savedInstanceState);
    setContentView();

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The Up arrow follows the screen's own isParentReachable override, false by default.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }

    if (getHandleCustomWindowColor()) {
      getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, android.R.attr.colorPrimaryDark));
    }

    // Cancelled in onDestroy, so the hook never runs on a destroyed screen.
    adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The toolbar's colour and the colour of text drawn on it, from the toolbar theme.
    int toolbarTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
    // Stays -1 when no toolbar theme is set; as a colour, -1 is 0xFFFFFFFF, opaque white.
    int textColor = -1;
    if (toolbarTheme != 0) {
      textColor = ThemeAttrs.resolveControlColor(ThemeAttrs.getThemeOverride(this, toolbarTheme));
    }
    onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), textColor);
  }

  @Override
  protected void onDestroy() {
    // Drops the pending ad load if the screen closes within the delay.
    adHandler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  protected abstract void setContentView();

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  /**
   * The inflater and addBaseItems are for overriding screens; the base only defers to the
   * platform.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Subclasses return false to hide the action bar entirely.
   */
  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * An empty array, unlike null, still reaches the loop in NavigationHelper and yields false.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The style applied over the theme when isDetailActivity is true.
   */
  protected int getDetailOverridesResId() {
    return R.style.DetailOverrides_UnpinnedNoImage;
  }

  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();
}
