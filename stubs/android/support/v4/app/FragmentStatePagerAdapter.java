// Stand-in for the support-library FragmentStatePagerAdapter, written on platform fragment transactions.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * One fragment per page, added to the pager (container id = pager id) with the tag
 * "pager:ID:POSITION". instantiateItem returns an added fragment with that tag if there is one,
 * including one the platform restored after the activity was recreated.
 */
@SuppressWarnings("deprecation")
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final android.app.FragmentManager manager;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.manager = fragmentManager.platform;
    }

    /** Creates the fragment for a page. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "pager:" + container.getId() + ":" + position;
        android.app.Fragment existing = manager.findFragmentByTag(tag);
        if (existing != null && !existing.isRemoving()) {
            return existing;
        }
        Fragment fragment = getItem(position);
        if (fragment == null) {
            return null;
        }
        manager.beginTransaction().add(container.getId(), fragment, tag).commitAllowingStateLoss();
        manager.executePendingTransactions();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        android.app.Fragment fragment = (android.app.Fragment) object;
        if (fragment.isAdded() && !fragment.isRemoving()) {
            // Unlike the library, a removed page's state is not saved; getItem builds it anew.
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof android.app.Fragment
                && ((android.app.Fragment) object).getView() == view;
    }
}
