/*
 * Checks how MainActivity handles the notification permission at launch and the notifId extra.
 * Launch either requests POST_NOTIFICATIONS directly or, when the package manager says a rationale
 * should be shown, first shows a disclaimer dialog whose positive button makes the request. The
 * notification channel exists only after a granted result, and a notifId extra cancels just that
 * notification and is then removed from the intent.
 */
package com.syvotia.mobile;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the notification permission, the "syvotia" channel and notifId. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests inspect this manager directly and through its Robolectric shadow.
     */
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void channelIsCreatedOnceGranted() {
        MainActivity a = BridgeTestSupport.launch(null);
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The result handler is called directly with the captured request code and names: first
        // denied, which must create no channel, then granted for the same request.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(manager.getNotificationChannel("syvotia"));
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(manager.getNotificationChannel("syvotia"));
    }

    @Test
    public void disclaimerComesFirstWhenTheSystemWantsARationale() {
        // Makes shouldShowRequestPermissionRationale return true for this permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        MainActivity a = BridgeTestSupport.launch(null);
        // Nothing is requested until the disclaimer is answered.
        assertNull(shadowOf(a).getLastRequestedPermission());
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.title_notification_disclaimer), shadowOf(disclaimer).getTitle().toString());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted; idling lets the permission request happen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notifIdCancelsThatNotification() {
        // Two notifications are posted so the test can tell that only id 7 is cancelled.
        manager.notify(7, new Notification());
        manager.notify(8, new Notification());
        Intent intent = new Intent(app, MainActivity.class).putExtra("notifId", 7);
        MainActivity a = BridgeTestSupport.launch(intent);
        assertNull(shadowOf(manager).getNotification(7));
        assertNotNull(shadowOf(manager).getNotification(8));
        // Once handled, the extra is removed from the activity's own intent.
        assertFalse(a.getIntent().hasExtra("notifId"));
    }
}
