package com.brivatec.songs.fatnahits;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * A view waiting for the photo at an asset path. Adapters recycle views, so the view's tag names
 * the photo it shows now; a photo decoded for an earlier binding is dropped.
 */
final class ThumbnailRequest {

  private final ImageView view;
  private final String path;

  ThumbnailRequest(ImageView view, String path) {
    this.view = view;
    this.path = path;
  }

  /** Called on the main thread once the photo has been decoded. */
  void fill(BitmapDrawable drawable) {
    // A null tag, or a tag naming another path, drops the photo. A view re-bound to the same path
    // still gets filled.
    if (path.equals(view.getTag())) {
      view.setImageDrawable(drawable);
    }
  }
}
