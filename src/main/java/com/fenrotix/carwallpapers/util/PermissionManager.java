/*
 * Wraps the runtime check and request for writing to external storage, and treats Android 12 (API
 * 31) and later as always allowed.
 */
package com.fenrotix.carwallpapers.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        // The user's answer arrives in the activity's onRequestPermissionsResult under the given
        // requestCode.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    public static boolean writePermissionAllowed(Activity activity) {
        // From S on, the check is skipped and true is returned; below S, the result reflects the
        // actual grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowExplanation(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
