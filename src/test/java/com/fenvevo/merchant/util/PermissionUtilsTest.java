/*
 * Tests PermissionUtils and PlayStoreUtils dialogs on a real MainActivity. With the feature flag
 * on, a permission request first shows an explanation dialog and asks the system only after
 * Continue is tapped. A permission marked as not to be asked again sends the user to app settings
 * instead. With the flag off, only the missing location permission is requested, and directly.
 * Update dialogs open the store's market URI or, when nothing handles it, the store's web page.
 */
package com.fenvevo.merchant.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.MerchantApp;
import com.fenvevo.merchant.ui.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = MerchantApp.class)
public class PermissionUtilsTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance per test, so each test gets a freshly set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static void tapContinue() {
        // Acts on whatever dialog was shown last, so it must follow the call that opened the
        // dialog.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs work posted by the click handler before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explanationDialogComesFirstAndLocationIsAskedAsAPair() {
        PermissionUtils.requestLocationPermissions(activity, 7);
        // Nothing is requested from the system until the user confirms the explanation.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        tapContinue();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // Fine and coarse are asked for together, in one request carrying the caller's code.
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);
    }

    @Test
    public void permanentRefusalLeadsToSettingsAndRationaleAsksAgain() {
        // After this, and while the system shows no rationale, Continue opens app settings instead
        // of requesting the permission.
        PermissionUtils.setCanAskPermission(activity, Manifest.permission.CAMERA);
        PermissionUtils.requestCameraPermission(activity, 3);
        tapContinue();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once the system would show a rationale, Continue requests the camera permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionUtils.requestCameraPermission(activity, 3);
        tapContinue();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void withoutFlagTheSystemIsAskedDirectlyForTheMissingLocationPermission() {
        // Coarse is already granted, so only the missing fine permission is requested, and no
        // dialog appears.
        FeatureUtils.setFeature("sumup_feature_sumup_2_0", false);
        shadowOf(app).grantPermissions(COARSE);
        PermissionUtils.requestLocationPermissions(activity, 9);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(FINE);
        assertEquals(true, PermissionUtils.hasLocationPermissions(app));
        // With both permissions granted, requesting throws, so callers must check
        // hasLocationPermissions first.
        assertThrows(IllegalStateException.class, () -> PermissionUtils.requestLocationPermissions(activity, 9));
    }

    @Test
    public void updateDialogsOpenTheStoreOrFallBackToTheWeb() {
        final AlertDialog update = PlayStoreUtils.showUpdateDialog(activity, "A new version is out");
        update.show();
        // The negative button only dismisses the dialog and starts nothing.
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The same dialog is shown again so its other button can be tried.
        update.show();
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // From here, starting an intent that no activity resolves does nothing, so the market URI
        // goes unhandled.
        shadowOf(app).checkActivities(true);
        final AlertDialog forced = PlayStoreUtils.showForcedUpdateDialog(activity, "Update to go on");
        forced.show();
        click(forced, AlertDialog.BUTTON_NEUTRAL);
        // No browser is registered yet either, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        final String web = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.View";
        // A browser is registered for exactly the web URL, so the fallback now starts it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        forced.show();
        click(forced, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
