/*
 * Checks and requests external-storage and location runtime permissions through a fragment. Each
 * get method returns true when access is already held. Otherwise it starts a request and returns
 * false, and the outcome arrives later in the fragment's permission-result callback under the
 * given request code.
 */
package com.syvonex.engage.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionsHelper {

    public static boolean noAccessToExternalStorage(Context ctx) {

        // From Android 13 (Tiramisu) on, the check always reports access, so no storage request is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        else
            return false;
    }

    public static boolean getAccessToExternalStorage(Context context, Fragment fragment, int code) {

        if (noAccessToExternalStorage(context)) {
            fragment.requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, code);

            return false;
        }
        else
            return true;
    }

    public static boolean getAccessToLocation(Context context, Fragment fragment, int code) {

        // Same rule: access is missing only when neither coarse nor fine location is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            fragment.requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, code);

            return false;
        }
        else
            return true;
    }
}
