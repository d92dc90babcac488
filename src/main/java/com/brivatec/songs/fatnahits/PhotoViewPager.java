package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.AbsSavedState;

/**
 * The photo viewer's pager. Saved state restored before an adapter is set has no pages to apply
 * to: it waits in pendingState and is applied by setAdapter. The screen drops it once a page is
 * selected, so a late restore cannot move the pager off that page.
 */
public class PhotoViewPager extends ViewPager {

  /**
   * Null when nothing waits. It is package-visible so the screen can clear it.
   */
  Parcelable pendingState;
  private boolean hasAdapter;

  public PhotoViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setAdapter(PagerAdapter adapter) {
    super.setAdapter(adapter);
    hasAdapter = adapter != null;
    if (hasAdapter && pendingState != null) {
      Parcelable state = pendingState;
      // Cleared before applying, so the same state is applied only once.
      pendingState = null;
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (hasAdapter) {
      super.onRestoreInstanceState(state);
    } else {
      // Only the latest state is kept, so a second restore before an adapter replaces the first.
      pendingState = state;
      // The platform requires the call up the chain even when nothing is applied yet.
      super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE);
    }
  }
}
