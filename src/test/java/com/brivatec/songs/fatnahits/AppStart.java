/*
 * Launches each launcher screen through Robolectric with a MAIN/LAUNCHER intent and pumps Host
 * until the screen's list has rows and every visible image is loaded. It then prints the screen's
 * title and a text rendering of its visible view tree. show drives one screen at a time, sharing a
 * single Host. lines and collect walk the content view depth-first, turning text, seek bars and
 * images into one line each and skipping hidden subtrees.
 */
package com.brivatec.songs.fatnahits;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens each launcher screen as the launcher would, with the app's services started
 * and bound by Host, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    Host host = new Host();
    show(host, Audio537557.class);
    show(host, Gallery203405.class);
  }

  private static void show(Host host, Class<? extends Activity> screen) {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
    View content = activity.findViewById(android.R.id.content);
    RecyclerView list = activity.findViewById(R.id.recycler);
    // The list fills and images arrive only after setup returns. The dump therefore waits until at
    // least one row exists and no visible unlabeled image is still without a drawable. lines is
    // run afresh on each check.
    host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 &&
                         !lines(content).contains("[no image yet]"));
    System.out.println("== " + activity.getTitle());
    for (String line : lines(content)) {
      System.out.println("   " + line);
    }
  }

  private static List<String> lines(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    // A hidden view stops the walk for its whole subtree, so children of an invisible or gone
    // parent never print.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons are TextViews and print by their text. A TextView with empty text matches none of
    // the branches below and prints nothing.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    } else if (view instanceof SeekBar) {
      SeekBar bar = (SeekBar) view;
      out.add("[seek bar " + bar.getProgress() + "/" + bar.getMax() + "]");
    } else if (view instanceof ImageView) {
      ImageView image = (ImageView) view;
      // A content description wins over the drawable size, so a labeled image prints its label
      // even before it loads.
      CharSequence label = image.getContentDescription();
      if (label != null) {
        out.add("[" + label + "]");
      } else if (image.getDrawable() == null) {
        out.add("[no image yet]");
      } else {
        // A 48 by 32 pixel drawable prints as [image 48x32].
        out.add("[image " + image.getDrawable().getIntrinsicWidth() + "x"
                + image.getDrawable().getIntrinsicHeight() + "]");
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }
}
