// Stand-in for the support-library LinearLayoutManager, written on the platform ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** Vertical list of rows, shown by a platform ListView without dividers. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    AbsListView createList(Context context) {
        ListView listView = new ListView(context);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    /** Adapter position of the first row shown in full, or NO_POSITION (also before layout). */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = list.getClipToPadding() ? list.getPaddingTop() : 0;
        int bottom = list.getHeight() - (list.getClipToPadding() ? list.getPaddingBottom() : 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Shows the row at position at the top; works before the list is laid out too. */
    public void scrollToPosition(int position) {
        if (list == null) {
            pendingPosition = position;
        } else {
            // Puts the row at the top; the support library scrolls only enough to show it.
            list.setSelection(position);
        }
    }
}
