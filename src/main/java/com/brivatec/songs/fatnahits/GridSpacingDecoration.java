package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space around the cells of the photo grid: half the spacing on every side of a cell, so two
 * neighbouring cells are the whole spacing apart.
 */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  private final int halfSpacing;

  GridSpacingDecoration(Context context, float dp) {
    // dp is converted to pixels and halved: 8 dp at density 2.0 gives 16 px, so 8 px on each side.
    halfSpacing = Math.round(dp * context.getResources().getDisplayMetrics().density / 2);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
  }
}
