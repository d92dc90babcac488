// Stand-in for the support-library ViewPager, written on the platform ViewGroup, Scroller and VelocityTracker.
package android.support.v4.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Horizontal pager. The adapter keeps the current page and one page on each side instantiated
 * (farther ones are destroyed) and puts each page's view into this pager as a child. A child is
 * laid out full size at the position whose page object it belongs to
 * (PagerAdapter.isViewFromObject); a child of no live page gets zero size.
 */
public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Page change listener. */
    public interface OnPageChangeListener {
        /** The scroll state changed to a SCROLL_STATE_ value. */
        void onPageScrollStateChanged(int state);

        /**
         * Pages scrolled: position is the left visible page, positionOffset is in [0, 1) and
         * positionOffsetPixels is the same offset in pixels.
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** position became the current page. */
        void onPageSelected(int position);
    }

    private final SparseArray<Object> items = new SparseArray<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    private int restoredItem = -1;
    private int pageMargin;
    private int scrollState = SCROLL_STATE_IDLE;
    private VelocityTracker velocityTracker;
    private boolean dragging;
    private boolean unableToDrag;
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    private float downX;
    private float downY;
    private float lastX;

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            boolean running = scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), 0);
            reportScroll();
            if (running && !scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledPagingTouchSlop();
        // A page flip on release needs a clear flick (400 dp/s), not just any finger movement.
        minFlingVelocity = Math.max(config.getScaledMinimumFlingVelocity(),
                (int) (400 * context.getResources().getDisplayMetrics().density));
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context, new DecelerateInterpolator());
    }

    public void setAdapter(PagerAdapter newAdapter) {
        stopSettling();
        if (adapter != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            }
            items.clear();
        }
        adapter = newAdapter;
        currentItem = 0;
        scrollTo(0, 0);
        setScrollState(SCROLL_STATE_IDLE);
        if (adapter != null && adapter.getCount() > 0) {
            if (restoredItem >= 0) {
                currentItem = Math.min(restoredItem, adapter.getCount() - 1);
                restoredItem = -1;
            }
            populate();
            scrollTo(currentItem * stride(), 0);
        }
        requestLayout();
    }

    public void setPageMargin(int marginPixels) {
        pageMargin = marginPixels;
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollTo(currentItem * stride(), 0);
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener pageListener) {
        listener = pageListener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, 0f);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, float velocity) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        int dest = item * stride();
        if (smoothScroll && stride() > 0) {
            settleTo(dest, velocity);
        } else {
            stopSettling();
        }
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
        if (!smoothScroll || stride() == 0) {
            if (getScrollX() != dest) {
                scrollTo(dest, 0);
                reportScroll();
            }
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /** Keeps pages currentItem-1 .. currentItem+1 instantiated and destroys the others. */
    private void populate() {
        // The window is fixed at one page on each side; the support-library ViewPager has the same
        // default but lets setOffscreenPageLimit widen it.
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(adapter.getCount() - 1, currentItem + 1);
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position < first || position > last) {
                Object object = items.valueAt(i);
                items.removeAt(i);
                adapter.destroyItem(this, position, object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (items.get(position) == null) {
                Object object = adapter.instantiateItem(this, position);
                if (object != null) {
                    items.put(position, object);
                }
            }
        }
        requestLayout();
    }

    /** Distance between the left edges of neighbouring pages; 0 before the first layout. */
    private int stride() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width > 0 ? width + pageMargin : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int stride = stride();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = -1;
            for (int j = 0; adapter != null && j < items.size() && position < 0; j++) {
                if (adapter.isViewFromObject(child, items.valueAt(j))) {
                    position = items.keyAt(j);
                }
            }
            if (position < 0) {
                child.layout(0, 0, 0, 0);
            } else {
                int left = getPaddingLeft() + position * stride;
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (scrollState == SCROLL_STATE_IDLE && getScrollX() != currentItem * stride) {
            scrollTo(currentItem * stride, 0);
            reportScroll();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Pages always fill the pager, so inflated pages need no layout attributes. */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The attributes are ignored here; the support-library ViewPager reads them into its own
        // LayoutParams, which carry the gravity of decor views.
        return generateDefaultLayoutParams();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) {
            return false;
        }
        return direction < 0 ? getScrollX() > 0
                : getScrollX() < (adapter.getCount() - 1) * stride();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleTouch(ev, true);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        handleTouch(ev, false);
        return true;
    }

    /** Shared by both touch callbacks; intercepting is true while a child may own the gesture. */
    private void handleTouch(MotionEvent ev, boolean intercepting) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A moving page (or one already caught while intercepting) is caught by the finger.
            boolean caught = dragging || scrollState != SCROLL_STATE_IDLE;
            resetTouch();
            pointerId = ev.getPointerId(0);
            downX = lastX = ev.getX();
            downY = ev.getY();
            if (caught) {
                stopSettling();
                startDrag();
            }
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int index = ev.findPointerIndex(pointerId);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (index < 0 || unableToDrag) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!dragging) {
                    float dx = x - downX;
                    if (intercepting && x != lastX
                            && canScroll(this, false, (int) (x - lastX), (int) x, (int) y)) {
                        // A child can scroll that way itself; leave the gesture to it.
                        unableToDrag = true;
                        break;
                    }
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) * 0.5f > Math.abs(y - downY)) {
                        startDrag();
                        lastX = dx > 0 ? downX + touchSlop : downX - touchSlop;
                    } else {
                        unableToDrag = intercepting && Math.abs(y - downY) > touchSlop;
                        lastX = x;
                    }
                }
                if (dragging) {
                    performDrag(x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int stride = stride();
                    int target = stride > 0 ? Math.round(getScrollX() / (float) stride) : currentItem;
                    float velocity = 0f;
                    if (action == MotionEvent.ACTION_UP && index >= 0 && stride > 0) {
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        velocity = velocityTracker.getXVelocity(pointerId);
                        if (Math.abs(velocity) > minFlingVelocity
                                && Math.abs(ev.getX(index) - downX) > touchSlop) {
                            target = getScrollX() / stride + (velocity > 0 ? 0 : 1);
                        }
                    }
                    dragging = false;
                    setCurrentItemInternal(target, true, velocity);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (dragging) {
                    pointerId = ev.getPointerId(ev.getActionIndex());
                    lastX = ev.getX(ev.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerId(ev.getActionIndex()) == pointerId && ev.getPointerCount() > 1) {
                    int other = ev.getActionIndex() == 0 ? 1 : 0;
                    pointerId = ev.getPointerId(other);
                    lastX = ev.getX(other);
                    velocityTracker.clear();
                }
                break;
            default:
                break;
        }
    }

    private void startDrag() {
        dragging = true;
        setScrollState(SCROLL_STATE_DRAGGING);
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Follows the finger, no farther than the neighbouring (instantiated) pages. */
    private void performDrag(float x) {
        int stride = stride();
        float target = getScrollX() + lastX - x;
        float min = Math.max(0, currentItem - 1) * stride;
        float max = Math.min(adapter.getCount() - 1, currentItem + 1) * stride;
        target = Math.max(min, Math.min(max, target));
        scrollTo((int) target, 0);
        lastX = x + target - (int) target;
        reportScroll();
    }

    private void resetTouch() {
        dragging = false;
        unableToDrag = false;
        pointerId = MotionEvent.INVALID_POINTER_ID;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** True if a child of v under (x, y), or v itself when checkSelf, can scroll by dx. */
    private static boolean canScroll(View v, boolean checkSelf, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + v.getScrollX() - child.getLeft();
                int cy = y + v.getScrollY() - child.getTop();
                if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                        && canScroll(child, true, dx, cx, cy)) {
                    return true;
                }
            }
        }
        return checkSelf && v.canScrollHorizontally(-dx);
    }

    private void settleTo(int dest, float velocity) {
        stopSettling();
        int dx = dest - getScrollX();
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        int duration = Math.min(600, 100 + 250 * Math.abs(dx) / Math.max(1, stride()));
        if (velocity != 0f) {
            duration = Math.max(120, Math.min(duration, (int) (2000 * Math.abs(dx) / Math.abs(velocity))));
        }
        setScrollState(SCROLL_STATE_SETTLING);
        scroller.startScroll(getScrollX(), 0, dx, 0, duration);
        postOnAnimation(settleStep);
    }

    private void stopSettling() {
        removeCallbacks(settleStep);
        scroller.forceFinished(true);
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    private void reportScroll() {
        int stride = stride();
        if (stride > 0 && listener != null) {
            int x = Math.max(0, getScrollX());
            listener.onPageScrolled(x / stride, (x % stride) / (float) stride, x % stride);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        // Only the page index is saved; the support-library ViewPager also saves the adapter's
        // state through PagerAdapter.saveState and restores it.
        state.putInt("currentItem", currentItem);
        return state;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(ViewPager.class.getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        if (adapter != null) {
            setCurrentItem(bundle.getInt("currentItem"), false);
        } else {
            restoredItem = bundle.getInt("currentItem");
        }
    }
}
