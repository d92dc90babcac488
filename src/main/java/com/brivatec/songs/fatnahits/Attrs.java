package com.brivatec.songs.fatnahits;

/** Attribute sets (styleables) read by the app's custom views. */
final class Attrs {

  private Attrs() {
  }

  static final class Styleable {

    private Styleable() {
    }

    /**
     * Read by AspectRatioImageView: index 0 mode flags, 1 height ratio, 2 anchor view id,
     * 3 width ratio. obtainStyledAttributes needs the ids in ascending order, as aapt gives them.
     */
    static final int[] AspectRatioImageView = {
        R.attr.constrain, R.attr.heightRatio, R.attr.ratioAnchor, R.attr.widthRatio
    };
  }
}
