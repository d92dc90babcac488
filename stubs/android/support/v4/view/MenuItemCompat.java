// Stand-in for the support-library MenuItemCompat, written on the platform MenuItem API.
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class MenuItemCompat {

    protected MenuItemCompat() {
    }

    /** Starts a refresh spinner: shows an indeterminate ProgressBar as the item's action view. */
    public static void b(MenuItem item) {
        View current = item.getActionView();
        if (current instanceof ProgressBar) {
            return;
        }
        Context context = current != null ? current.getContext() : null;
        if (context == null) {
            // A MenuItem does not expose its Context; inflating a small platform layout as the
            // action view lets the menu supply its own (themed) context.
            item.setActionView(android.R.layout.simple_list_item_1);
            View probe = item.getActionView();
            context = probe != null ? probe.getContext() : null;
        }
        if (context != null) {
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            item.setActionView(spinner);
        } else {
            item.setActionView(null);
        }
    }

    /** Stops the refresh spinner: removes the action view so the icon shows again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
