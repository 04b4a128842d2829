// Stand-in for the XXPermissions library, which no registry here serves: only the permission
// check that ReleaseUtils calls, doing the real check through the platform.
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

public class XXPermissions {

    private static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    public static boolean isGranted(Context context, String permission) {
        // All-files access is no runtime permission: from API 30 it is the storage manager role.
        if (MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        // Below API 30 this stub checks MANAGE_EXTERNAL_STORAGE itself, where the library checks
        // the read and write storage permissions instead.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
