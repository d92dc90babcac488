// Stand-in for the support-library ActivityCompat, written on the platform Activity API.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    /** Asks for the permissions; below API 23 they are granted at install, so nothing is asked. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, gives no callback below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
