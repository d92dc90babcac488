// Stand-in for the support-library PagerAdapter, written for the ViewPager stand-in.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the pages of a ViewPager. Page objects are whatever instantiateItem returns. */
public abstract class PagerAdapter {

    public abstract int getCount();

    /** Creates (or finds) the page at position; its view must end up as a child of container. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page at position; its view must leave container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** True if view is the view of page object. */
    public abstract boolean isViewFromObject(View view, Object object);
}
