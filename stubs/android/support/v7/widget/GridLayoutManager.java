// Stand-in for the support-library GridLayoutManager, written on the platform GridView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

/** Rows of spanCount equal-width columns, shown by a platform GridView. */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        if (spanCount < 1) {
            throw new IllegalArgumentException("spanCount must be at least 1: " + spanCount);
        }
        this.spanCount = spanCount;
    }

    @Override
    AbsListView createList(Context context) {
        GridView gridView = new GridView(context);
        gridView.setNumColumns(spanCount);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        return gridView;
    }
}
