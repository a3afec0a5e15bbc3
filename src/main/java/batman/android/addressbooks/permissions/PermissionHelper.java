/*
 * Checks runtime permissions for one activity, using the permissions and request code given at
 * construction. ensurePermissions returns true when every permission is already granted. Otherwise
 * it starts a request on M and later and returns false, and the activity's
 * onRequestPermissionsResult receives the answer.
 */
package batman.android.addressbooks.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import batman.android.addressbooks.util.Logger;

public class PermissionHelper {

    private String tag = "PermissionsForM";
    private Activity activity = null;
    private String[] permissions;
    private int requestCode;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode= requestCode;
    }

    /**
     * Returns true when every requested permission is granted; always true below M.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty permissions array has nothing to check, so the result is true.
            for (String permission :  permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return  false;
                }
            }
        }
        return true;
    }

    /**
     * A false result means nothing is granted yet; the caller must wait for the activity's
     * permission callback before acting.
     */
    public boolean ensurePermissions() {
        if (hasAllPermissions()) {
            Logger.debug(tag,"permission invoke now..");
            return true;
        } else {
            Logger.debug(tag,"invoke permission here...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.requestPermissions(permissions,requestCode);
        }
        return false;
    }
}
