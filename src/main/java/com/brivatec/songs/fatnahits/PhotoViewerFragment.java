/*
 * Shows one photo viewer page. newInstance puts the page's data into the arguments, and
 * onCreateView reads it back to fill the page. The photo is taken from the CaptionStore: it is set
 * at once when already decoded, otherwise a ThumbnailRequest sets it later. setCaptionsVisible
 * records the caption flag in the arguments even while there is no view, and showCaptions applies
 * that flag whenever the view exists.
 */
package com.brivatec.songs.fatnahits;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, its title and its caption. Everything but the
 * CaptionStore is kept in the arguments, so a page the platform recreates shows the same.
 */
public class PhotoViewerFragment extends Fragment {

  private static final String ARG_PATH = "path";
  private static final String ARG_TITLE = "title";
  private static final String ARG_CAPTION = "caption";
  private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";
  private static final long FADE_MILLIS = 300;

  private CaptionStore captionStore;
  private View captions;

  static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
      boolean captionsVisible, CaptionStore captionStore) {
    Bundle args = new Bundle();
    args.putString(ARG_PATH, assetPath);
    args.putString(ARG_TITLE, title);
    args.putString(ARG_CAPTION, caption);
    args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
    PhotoViewerFragment fragment = new PhotoViewerFragment();
    fragment.setArguments(args);
    fragment.captionStore = captionStore;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = getArguments();
    // A page the platform recreates did not come through newInstance, so the store is null here
    // and the application's store is used.
    if (captionStore == null) {
      captionStore = CaptionStore.getInstance(getActivity());
    }
    View page = inflater.inflate(R.layout.photo_viewer_page, container, false);
    // Long pressing the page opens the screen's context menu (wallpaper, share).
    getActivity().registerForContextMenu(page);

    String path = args.getString(ARG_PATH);
    AspectRatioImageView photo = (AspectRatioImageView) page.findViewById(R.id.photo);
    photo.setTag(path);
    // Null means decoding was queued, and the request fills the photo later on the main thread.
    BitmapDrawable drawable = captionStore.getBitmap(path, new ThumbnailRequest(photo, path));
    if (drawable != null) {
      photo.setImageDrawable(drawable);
    }
    ((TextView) page.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
    ((TextView) page.findViewById(R.id.caption)).setText(args.getString(ARG_CAPTION));

    captions = page.findViewById(R.id.captions);
    showCaptions();
    return page;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // With no view, setCaptionsVisible only records the choice until the next onCreateView applies
    // it.
    captions = null;
  }

  /** Shows or hides the title and caption, fading them when animate is set. */
  void setCaptionsVisible(boolean visible, boolean animate) {
    // Stored before the null check, so a page whose view is gone still shows the choice when
    // rebuilt.
    getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
    if (captions == null) {
      return;
    }
    captions.animate().cancel();
    if (animate) {
      captions.setVisibility(View.VISIBLE);
      // Hiding fades from alpha 1 to 0 and showing from 0 to 1; the view stays VISIBLE during the
      // fade.
      captions.setAlpha(visible ? 0f : 1f);
      captions.animate().alpha(visible ? 1f : 0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
        @Override
        public void run() {
          showCaptions();
        }
      });
    } else {
      showCaptions();
    }
  }

  private void showCaptions() {
    if (captions != null) {
      // The reset undoes the 0 alpha a hiding fade leaves behind.
      captions.setAlpha(1f);
      captions.setVisibility(getArguments().getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
    }
  }
}
