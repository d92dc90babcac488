// Stand-in for the support-library FragmentManager, written on the platform android.app.FragmentManager.
package android.support.v4.app;

/** Wraps the activity's platform FragmentManager; obtained from FragmentActivity. */
@SuppressWarnings("deprecation")
public class FragmentManager {

    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }
}
