// Stand-in for the support-library FragmentActivity, written on the platform android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

/** A platform Activity whose fragments are the platform's; onCreate needs nothing special. */
public class FragmentActivity extends Activity {

    private FragmentManager supportManager;

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        if (supportManager == null) {
            supportManager = new FragmentManager(getFragmentManager());
        }
        return supportManager;
    }

    /** Object to keep across a configuration change; null by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Hands on to onRetainCustomNonConfigurationInstance(). */
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
