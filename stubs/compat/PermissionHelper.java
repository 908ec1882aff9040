package compat;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the support permission helpers. Both hand on to the framework; the answer to a
 * request comes back to the activity's onRequestPermissionsResult with the given request code.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
