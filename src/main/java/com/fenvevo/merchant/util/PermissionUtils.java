/*
 * Checks and requests Android runtime permissions for camera, microphone and location, from an
 * Activity or a Fragment. When the feature flag checked by each request method is on, an
 * explanation dialog from PermissionDialogHelper comes first. Its continue button then chooses
 * between the system permission dialog and this app's settings page. When the flag is off, the
 * system dialog is asked for directly. The choice combines the current rationale state with a
 * per-permission flag kept in the user preferences, which setCanAskPermission writes.
 */
package com.fenvevo.merchant.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

public class PermissionUtils {

    /**
     * A request for fine location is answered with the rationale state of coarse location while
     * coarse location is not granted.
     */
    private static Boolean canShowExplanation(Activity activity, String permission) {
        String adjustedPermission = permission;
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            adjustedPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, adjustedPermission);
    }

    private static Boolean getCanAskPermission(String permission) {
        // Reads the flag last written by setCanAskPermission; both requestPermission overloads
        // combine it with the rationale state to decide whether the system dialog is still used.
        return CoreState.Instance().getUserPreferences().canAskPermission(permission);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermissions(Context context) {
        // check both permissions distinctively to get the granted status for both of them
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Reached only when coarse is granted, so the result is true only when both coarse and
        // fine are granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Flag on: the explanation dialog runs first through the Fragment overload. Flag off: the
     * fragment asks directly. In both cases the result reaches the fragment's own callback.
     */
    public static void requestCameraPermission(final Fragment fragment, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(fragment, requestCode,
                    Manifest.permission.CAMERA,
                    R.drawable.vector_permission_camera_explanation,
                    R.string.sumup_verification_camera_permission_request_title,
                    R.string.sumup_camera_permission_request_text);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Precondition: call only while hasLocationPermissions is false, because having both granted
     * throws. Coarse is checked before fine, so with coarse granted and fine denied, fine is
     * requested. With the flag on and API 26 or later, requestPermission widens either one to both
     * location permissions.
     */
    public static void requestLocationPermissions(final Activity activity, final int requestCode) {
        // check both permissions distinctively to identify which one has to be requested
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                requestPermission(activity, requestCode,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        R.drawable.vector_permission_location_explanation,
                        R.string.sumup_location_permission_request_title,
                        R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                requestPermission(activity, requestCode,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.drawable.vector_permission_location_explanation,
                        R.string.sumup_location_permission_request_title,
                        R.string.sumup_location_permission_request_text);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }
        } else {
            throw new IllegalStateException("Permission already granted, should not have been requested");
        }
    }

    /**
     * Same pattern as camera: with the flag on, the microphone explanation dialog comes first;
     * with it off, RECORD_AUDIO is requested straight away.
     */
    public static void requestMicrophonePermission(final Activity activity, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(activity, requestCode,
                    Manifest.permission.RECORD_AUDIO,
                    R.drawable.vector_permission_microphone_explanation,
                    R.string.sumup_verification_microphone_permission_request_title,
                    R.string.sumup_microphone_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    requestCode);
        }
    }

    /**
     * Nothing is requested until the explanation dialog's continue button is pressed; drawableId,
     * textId and detailsId only configure that dialog.
     */
    private static void requestPermission(final Activity activity, final int requestCode, final String permissionType, final int drawableId, final int textId, final int detailsId) {
        PermissionDialogHelper.showPermissionExplanationDialog(activity, new PermissionExplanationDialogListener() {
            @Override
            public void onPermissionContinueButtonClicked() {

                // Example: rationale true gives the system dialog. Rationale false with a stored
                // flag of true also gives the system dialog. Both false leads to the app settings
                // page instead.
                final boolean needsToShowPermissionRationale = canShowExplanation(activity, permissionType);
                // the permission can still be requested through the system dialog
                if (needsToShowPermissionRationale
                        || getCanAskPermission(permissionType)) {
                    String[] permissions = new String[1];
                    permissions[0] = permissionType;

                    // starting from android 26, for permissions that have at least one PermissionGroup, all permissions
                    // from a group should be requested, since by default, all related permissions will be granted
                    // if permission for one is granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            (permissionType.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    permissionType.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // Whichever location permission was passed, both are requested together;
                        // the single-element array above remains for every other permission and
                        // for releases before API 26.
                        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    }
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                } else {
                    // already requested permission, and was denied
                    // navigate to settings view to let the user grant manually
                    startSettingsActivity(activity);
                }
            }
        }, drawableId, textId, detailsId);
    }

    /**
     * Records whether a rationale can be shown right now; a stored false later sends requests to
     * settings unless the rationale becomes showable again.
     */
    public static void setCanAskPermission(Activity activity, String permission) {
        boolean newPermissionSet = canShowExplanation(activity, permission);
        CoreState.Instance().getUserPreferences().setCanAskPermission(permission, newPermissionSet);
    }

    public static void startSettingsActivity(Activity activity) {
        // Opens this app's own details page in system settings, where permissions can be granted
        // by hand; if no activity handles it, the failure is only logged.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("Could not start Settings app.", ex);
        }
    }

    /**
     * Fragment counterpart of the flow above. The dialog and the rationale check use the host
     * activity, while the request goes through the fragment so its callback gets the result.
     * Location permissions are not widened to both here.
     */
    private static void requestPermission(final Fragment fragment, final int requestCode, final String permissionType, final int drawableId, final int textId, final int detailsId) {
        PermissionDialogHelper.showPermissionExplanationDialog(fragment.getActivity(), new PermissionExplanationDialogListener() {
            @Override
            public void onPermissionContinueButtonClicked() {

                final boolean needsToShowPermissionRationale = canShowExplanation(fragment.getActivity(), permissionType);
                // the permission can still be requested through the system dialog
                if (needsToShowPermissionRationale
                        || getCanAskPermission(permissionType)) {
                    fragment.requestPermissions(new String[]{permissionType}, requestCode);
                } else {
                    // already requested permission, and was denied
                    // navigate to settings view to let the user grant manually
                    startSettingsActivity(fragment.getActivity());
                }
            }
        }, drawableId, textId, detailsId);
    }

    /**
     * Activity counterpart of requestCameraPermission(Fragment, int); both branches deliver the
     * result to the activity.
     */
    public static void requestCameraPermission(final Activity activity, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(activity, requestCode,
                    Manifest.permission.CAMERA,
                    R.drawable.vector_permission_camera_explanation,
                    R.string.sumup_verification_camera_permission_request_title,
                    R.string.sumup_camera_permission_request_text);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Fragment counterpart of requestMicrophonePermission(Activity, int); both branches deliver
     * the result to the fragment.
     */
    public static void requestMicrophonePermission(final Fragment fragment, final int requestCode) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            requestPermission(fragment, requestCode,
                    Manifest.permission.RECORD_AUDIO,
                    R.drawable.vector_permission_microphone_explanation,
                    R.string.sumup_verification_microphone_permission_request_title,
                    R.string.sumup_microphone_permission_request_text);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    requestCode);
        }
    }
}
