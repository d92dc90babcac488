// Stand-in for the support-library Fragment, written on the platform android.app.Fragment.
package android.support.v4.app;

/**
 * A platform fragment. Subclasses need a public no-argument constructor, as the platform
 * re-creates fragments by class name after the activity is recreated.
 */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {

    public Fragment() {
    }
}
