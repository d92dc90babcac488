// Stand-in for the support-library RecyclerView, written on the platform ListView and GridView.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout holding the platform list view that its LayoutManager makes (a ListView for
 * LinearLayoutManager, a GridView for GridLayoutManager). The Adapter is bridged to that list
 * through a BaseAdapter: each row is a holder's itemView inside a small frame whose padding is
 * the sum of the ItemDecoration offsets. Scrolling, recycling, clicks and long presses (context
 * menus) are the platform list's own.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private final Bridge bridge = new Bridge();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only a hint for the real widget; the platform lists need nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager manager) {
        ViewGroup padded = this;
        if (layoutManager != null && layoutManager.list != null) {
            padded = layoutManager.list;
            removeView(layoutManager.list);
            layoutManager.list = null;
        }
        layoutManager = manager;
        if (manager == null) {
            return;
        }
        AbsListView list = manager.createList(getContext());
        // The padding given to this view moves to the list, so rows scroll under it as they would.
        list.setPadding(padded.getPaddingLeft(), padded.getPaddingTop(),
                padded.getPaddingRight(), padded.getPaddingBottom());
        list.setClipToPadding(padded.getClipToPadding());
        // This view then reports zero padding, unlike the support library, where padding stays on
        // the RecyclerView.
        setPadding(0, 0, 0, 0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setAdapter(bridge);
        manager.list = list;
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (manager.pendingPosition != NO_POSITION) {
            list.setSelection(manager.pendingPosition);
            manager.pendingPosition = NO_POSITION;
        }
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.bridges.remove(bridge);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.bridges.add(bridge);
        }
        if (layoutManager != null && layoutManager.list != null) {
            // Setting the adapter again drops the rows recycled for the old adapter.
            layoutManager.list.setAdapter(bridge);
        } else {
            bridge.notifyDataSetChanged();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        bridge.notifyDataSetChanged();
    }

    /** Supplies the rows; call notifyDataSetChanged after the data changes. */
    public abstract static class Adapter<VH extends ViewHolder> {

        final List<BaseAdapter> bridges = new ArrayList<>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            for (BaseAdapter bridge : new ArrayList<>(bridges)) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    /** Holds one row's view; the app sets its own listeners on itemView. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        Adapter<?> boundAdapter;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this holder is bound to, or NO_POSITION if unbound or out of range. */
        public final int getAdapterPosition() {
            // Unlike the support library, a position past the current item count gives NO_POSITION
            // here.
            if (boundAdapter == null || position >= boundAdapter.getItemCount()) {
                return NO_POSITION;
            }
            return position;
        }
    }

    /** Decides how rows are arranged; see LinearLayoutManager and GridLayoutManager. */
    public abstract static class LayoutManager {

        AbsListView list;
        int pendingPosition = NO_POSITION;

        abstract AbsListView createList(Context context);
    }

    /** Adds space around each row. */
    public abstract static class ItemDecoration {

        /** Sets outRect to the left, top, right and bottom space for view; default none. */
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Passed to ItemDecoration; carries nothing in this stand-in. */
    public static class State {
    }

    /** A row of the platform list: the holder's itemView, padded by the decoration offsets. */
    private static final class Row extends FrameLayout {

        ViewHolder holder;

        Row(Context context) {
            super(context);
        }
    }

    private final class Bridge extends BaseAdapter {

        private final Rect offsets = new Rect();

        @Override
        public int getCount() {
            return adapter != null ? adapter.getItemCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : null;
            if (row == null || row.holder.boundAdapter != adapter) {
                // viewType is always 0 here; the support library passes getItemViewType(position).
                ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                int width = params != null ? params.width : LayoutParams.MATCH_PARENT;
                int height = params != null ? params.height : LayoutParams.WRAP_CONTENT;
                row = new Row(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                // itemView's parent is a Row frame here, not the RecyclerView as in the support
                // library.
                row.addView(holder.itemView, new LayoutParams(width, height));
                row.holder = holder;
                holder.boundAdapter = adapter;
            }
            ViewHolder holder = row.holder;
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (ItemDecoration decoration : decorations) {
                offsets.set(0, 0, 0, 0);
                decoration.getItemOffsets(offsets, holder.itemView, RecyclerView.this, state);
                left += offsets.left;
                top += offsets.top;
                right += offsets.right;
                bottom += offsets.bottom;
            }
            row.setPadding(left, top, right, bottom);
            return row;
        }
    }
}
