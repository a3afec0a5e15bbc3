package batman.android.addressbook.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import batman.android.addressbook.support.Logger;

/**
 * Checks the given runtime permissions and requests the ones
 * that are not granted yet, using the given request code.
 */

public class PermissionHelper {

    private Activity activity = null;
    private String[] permissions;
    private int requestCode;

    private String TAG = "PermissionsForM";

    public PermissionHelper(Activity currentActivity, String[] permissions, int requestCode) {
        activity = currentActivity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Below Android 6.0 permissions are granted at install, so this returns true. An empty
     * permissions array also returns true.
     */
    private boolean hasAllPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if all permissions are already granted,
     * otherwise requests them at runtime (version 6.0 and above) and returns false.
     */
    public boolean requestIfNeeded() {

        if (hasAllPermissions()) {
            Logger.debug(TAG, "permission invoke now..");
            return true;
        }

        Logger.debug(TAG, "invoke permission here...");
        // The grant arrives later through the activity's onRequestPermissionsResult with
        // requestCode. This call still returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
        return false;
    }
}
