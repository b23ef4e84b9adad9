/*
 * Runtime permission checks and requests for camera, location and microphone via the support
 * library, plus a jump to this app's system settings page. Each check compares checkSelfPermission
 * with PERMISSION_GRANTED. The request methods only start the system dialog; the outcome arrives
 * later in the caller's onRequestPermissionsResult under the requestCode passed in.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.fenvevo.android.logging.Log;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class PermissionUtils {

    public static boolean hasCameraPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, CAMERA) == PERMISSION_GRANTED;
    }

    /**
     * Both coarse and fine location must be granted; either one missing gives false.
     */
    public static boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
               &&
               ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
    }

    public static boolean hasMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, RECORD_AUDIO) == PERMISSION_GRANTED;
    }

    /**
     * Requests one permission per call, coarse first if missing and otherwise fine, so a caller
     * needing both must request again after the first result. Calling when both are already
     * granted throws IllegalStateException, so check hasLocationPermissions first.
     */
    public static void requestLocationPermissions(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION)
            != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ACCESS_COARSE_LOCATION},
                    requestCode);
        } else if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION)
                   != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ACCESS_FINE_LOCATION},
                    requestCode);
        } else {
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    /**
     * Requests without first checking the current grant state.
     */
    public static void requestMicrophonePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{RECORD_AUDIO},
                requestCode);
    }

    /**
     * Opens the system details page for this package, where the user can change permissions; if no
     * activity handles it, the error is logged and nothing else happens.
     */
    public static void startSettingsActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Could not start Settings app.", e);
        }
    }

    /**
     * This overload routes the result to the fragment's onRequestPermissionsResult rather than the
     * activity's.
     */
    public static void requestCameraPermission(@NonNull Fragment activity, int requestCode) {
        activity.requestPermissions(new String[]{CAMERA}, requestCode);
    }

    public static void requestCameraPermission(@NonNull Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, requestCode);
    }

}
