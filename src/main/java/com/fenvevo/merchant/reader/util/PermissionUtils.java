/*
 * Checks runtime permissions and requests them behind an explanation dialog. Each request method
 * supplies an image, a title and a text, then calls one of the two private requestPermission
 * overloads. When the user presses continue, the listener either asks the system for the
 * permission or, if no rationale can be shown and the stored preference says asking is not
 * possible, opens the app's settings page instead. That stored flag is written by
 * setCanAskPermission, and both helper fields must be injected before any request is made.
 */
package com.fenvevo.merchant.reader.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.logging.Log;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.ui.interfaces.PermissionExplanationDialogListener;

import javax.inject.Inject;

import t.a_2;

public class PermissionUtils {

    /**
     * Sentinel meaning there is no settings request code. Settings is then opened with
     * startActivity, so no result is delivered.
     */
    public static final int NO_REQUEST_CODE = -1;

    @Inject
    PermissionDialogHelper mPermissionDialogHelper;

    @Inject
    IdentityAuthLoginFeatureFlag mIdentityAuthLoginFeatureFlag;

    @Inject
    public PermissionUtils() {
    }

    /**
     * Builds an intent for the system page showing this app's details, identified by a package:
     * URI.
     */
    public Intent getSettingsActivityIntent(Activity activity) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }


    public boolean hasCameraPermission(@NonNull Context context) {
        // Each check compares the result of a_2.a with PERMISSION_GRANTED, and any other value
        // counts as not granted.
        int permissionState = a_2.a(context, Manifest.permission.CAMERA);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasContactsPermission(Context context) {
        return a_2.a(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasLocationPermissions(Context context) {
        // Both coarse and fine location must be granted. Coarse is checked first, and a denial
        // there returns at once.
        if (a_2.a(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    public boolean hasWriteExternalStoragePermission(Context context) {
        return a_2.a(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the default camera text and no settings request code, so the settings fallback opens
     * without a result.
     */
    public void requestCameraPermission(Activity activity, int requestCode) {
        requestPermission(activity,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                R.string.sumup_camera_permission_request_text,
                NO_REQUEST_CODE
        );
    }

    /**
     * Unlike the other overloads, this one reuses the same request code for the settings screen.
     * The caller therefore gets a result with that code whether the system dialog or settings was
     * shown.
     */
    public void requestCameraPermission(final Activity activity, final int requestCode, @StringRes int message) {
        requestPermission(activity,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                message,
                requestCode
        );
    }

    /**
     * Fragment variant: the permission result goes to the fragment, and settings opens without a
     * result code.
     */
    public void requestCameraPermission(final Fragment fragment, final int requestCode, @StringRes int message) {
        requestPermission(fragment,
                requestCode,
                Manifest.permission.CAMERA,
                R.drawable.vector_permission_camera_explanation,
                R.string.sumup_verification_camera_permission_request_title,
                message,
                NO_REQUEST_CODE
        );
    }

    public void requestContactsPermission(Fragment fragment, int requestCode, @StringRes int message) {
        requestPermission(fragment,
                requestCode,
                Manifest.permission.READ_CONTACTS,
                R.drawable.vector_permission_contacts_explanation,
                R.string.sumup_contacts_permission_request_title,
                message,
                NO_REQUEST_CODE
        );
    }

    /**
     * Asks for one permission per call. Coarse location comes first and passes
     * requestCodeToStartSettings for the settings fallback; once coarse is granted, fine location
     * is asked for with no settings code.
     */
    public void requestLocationPermissions(Activity activity, int requestCode, int requestCodeToStartSettings) {
        if (a_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(activity,
                    requestCode,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text,
                    requestCodeToStartSettings
            );
        } else if (a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(
                    activity,
                    requestCode,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    R.drawable.vector_permission_location_explanation,
                    R.string.sumup_location_permission_request_title,
                    R.string.sumup_location_permission_request_text,
                    NO_REQUEST_CODE
            );
        } else {
            // Callers must check hasLocationPermissions first, because calling this with both
            // permissions granted throws.
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    public void requestWriteExternalStoragePermission(Activity activity, int requestCode) {
        requestPermission(activity,
                requestCode,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.drawable.vector_permission_storage_explanation,
                R.string.sumup_label_external_storage,
                R.string.sumup_external_storage_permission_request_text,
                NO_REQUEST_CODE
        );
    }

    /**
     * Stores whether a rationale can be shown for the permission right now. requestPermission
     * later reads this value back to choose between asking and opening settings.
     */
    public void setCanAskPermission(Activity activity, String permission) {
        boolean canShow = canShowExplanation(activity, permission);
        ReaderModuleCoreState.Instance().get(IdentityPreferencesManager.class).setCanAskPermission(permission, canShow);
    }

    public void startSettingsActivity(Activity activity) {
        Intent settingsIntent = getSettingsActivityIntent(activity);
        try {
            activity.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            // A missing settings activity is only logged, so the caller gets no callback.
            Log.logErrorFormat("Could not start Settings app.", e);
        }
    }

    public void startSettingsActivity(Activity activity, int requestCode) {
        Intent settingsIntent = getSettingsActivityIntent(activity);
        try {
            // The result arrives in the activity's onActivityResult with requestCode.
            activity.startActivityForResult(settingsIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.logErrorFormat("Could not start Settings app.", e);
        }
    }

    private void requestPermission(final Activity activity, final int requestCode, final String permissionType, @DrawableRes final int imageId, @StringRes final int titleId, @StringRes final int descriptionId, final int requestCodeForSettings) {
        // The system request or the settings screen is reached only from the dialog's continue
        // callback.
        mPermissionDialogHelper.showPermissionExplanationDialog(activity, new PermissionExplanationDialogListener() {

            @Override
            public void onPermissionContinueButtonClicked() {
                // Settings is chosen only when no rationale can be shown now and the stored flag
                // is also false; if either is true, the normal request runs. For example, after a
                // permanent denial with the flag stored as false, pressing continue opens
                // settings.
                if (!canShowExplanation(activity, permissionType) && !getCanAskPermission(permissionType)) {
                    if (requestCodeForSettings != NO_REQUEST_CODE) {
                        startSettingsActivity(activity, requestCodeForSettings);
                    } else {
                        startSettingsActivity(activity);
                    }
                } else {
                    String[] permissions = new String[]{permissionType};

                    // From API 26 onward, asking for either location permission requests both
                    // together, so one system dialog covers them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                            || permissionType.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {

                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    }
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }
        }, imageId, titleId, descriptionId, shouldBeCancelableDialog(requestCode));
    }

    private void requestPermission(final Fragment fragment, final int requestCode, final String permissionType, @DrawableRes final int imageId, @StringRes final int titleId, @StringRes final int descriptionId, final int requestCodeForSettings) {
        // The fragment must be attached, because getActivity is read when the dialog is shown and
        // again inside the callback.
        mPermissionDialogHelper.showPermissionExplanationDialog(fragment.getActivity(), new PermissionExplanationDialogListener() {

            @Override
            public void onPermissionContinueButtonClicked() {
                if (!canShowExplanation(fragment.getActivity(), permissionType) && !getCanAskPermission(permissionType)) {
                    if (requestCodeForSettings != NO_REQUEST_CODE) {
                        startSettingsActivity(fragment.getActivity(), requestCodeForSettings);
                    } else {
                        startSettingsActivity(fragment.getActivity());
                    }
                } else {
                    String[] permissions = new String[]{permissionType};

                    // Requests through the fragment, without the location pairing used in the
                    // activity path, so the result reaches the fragment's callback.
                    fragment.requestPermissions(permissions, requestCode);
                }
            }
        }, imageId, titleId, descriptionId, shouldBeCancelableDialog(requestCode));
    }

    private Boolean canShowExplanation(Activity activity, String permissionType) {

        // For fine location the rationale check is made on coarse location instead; every other
        // permission is checked as given.
        String explanationPermission = permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                ? Manifest.permission.ACCESS_COARSE_LOCATION : permissionType;

        return ActivityCompat.shouldShowRequestPermissionRationale(activity, explanationPermission);
    }

    private Boolean getCanAskPermission(String permissionType) {
        return ReaderModuleCoreState.Instance().get(IdentityPreferencesManager.class).canAskPermission(permissionType);
    }

    private Boolean shouldBeCancelableDialog(int requestCode) {
        // The dialog cannot be cancelled only when the feature flag is enabled and requestCode is
        // 0; every other combination allows cancelling.
        return !(mIdentityAuthLoginFeatureFlag.isEnabled() && requestCode == 0);
    }
}
