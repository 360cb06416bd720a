/*
 * Tests the static helpers in OSUtils against Robolectric's shadows of the clipboard, package
 * manager, storage stats, USB manager and activity starts. The helpers build and copy data:
 * clipboard text, a plain share intent, an email chooser and a bundle-to-map conversion. They also
 * answer queries about installed packages, share targets, the installing store, component states
 * and contact-picker availability. Finally they read disk size, find a connected USB device and
 * start the dialler with the support number kept in preferences. Each check first changes shadow
 * state, then reads the helper's answer.
 */
package com.fenvevo.merchant.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.MerchantApp;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = MerchantApp.class)
public class OSUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same package manager OSUtils queries, so shadow changes made through it are what the
     * helpers see.
     */
    private final PackageManager pm = app.getPackageManager();

    @Test
    public void clipboardShareIntentsEmailChooserAndBundleMap() {
        OSUtils.copyToClipboard(app, "TX-42");
        assertEquals("TX-42", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        final Intent share = OSUtils.getActionShareIntent("receipt link");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("receipt link", share.getStringExtra(Intent.EXTRA_TEXT));
        // Only NEW_TASK is set, which lets the intent start from a context that is not an
        // activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, share.getFlags());

        final Intent chooser = OSUtils.getShareToEmailIntent("Send", "shop@example.org", "Receipt", "Total 5 EUR");
        // The helper returns a chooser, and the actual mailto SENDTO intent sits inside it under
        // EXTRA_INTENT.
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the recipient address.
        assertEquals("shop@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("Receipt", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A null bundle gives an empty map, not null.
        assertTrue(OSUtils.convertBundleToMap(null).isEmpty());
        final Bundle bundle = new Bundle();
        bundle.putInt("amount", 500);
        // Values keep their type: the int comes back as the Integer 500.
        assertEquals(500, OSUtils.convertBundleToMap(bundle).get("amount"));
    }

    @Test
    public void packageQueriesStoreInstallComponentStateAndContactPicker() {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(OSUtils.isPackageEnabled(app, "org.example.chat"));
        final PackageInfo chat = new PackageInfo();
        chat.packageName = "org.example.chat";
        shadowOf(pm).installPackage(chat);
        assertTrue(OSUtils.isPackageEnabled(app, "org.example.chat"));
        // Being installed is not enough to share: the package also needs an activity for
        // ACTION_SEND with text/plain.
        assertFalse(OSUtils.canShareTo(activity, "org.example.chat"));
        final ResolveInfo chatShare = new ResolveInfo();
        chatShare.activityInfo = new android.content.pm.ActivityInfo();
        chatShare.activityInfo.packageName = "org.example.chat";
        chatShare.activityInfo.name = "org.example.chat.Share";
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("org.example.chat"), chatShare);
        assertTrue(OSUtils.canShareTo(activity, "org.example.chat"));

        assertFalse(OSUtils.isStoreVersion(app));
        pm.setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // Whether this is a store version is decided only by the installer package name recorded
        // for the app.
        assertTrue(OSUtils.isStoreVersion(app));

        OSUtils.setComponentsState(app, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, MainActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));

        // The picker counts as available only when some activity handles ACTION_PICK on the email
        // content URI.
        assertFalse(OSUtils.isContactPickerAvailable(app));
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), chatShare);
        assertTrue(OSUtils.isContactPickerAvailable(app));
        // Even with a handler present, this manufacturer makes the picker unavailable.
        ShadowBuild.setManufacturer("HTC");
        assertFalse(OSUtils.isContactPickerAvailable(app));
    }

    @Test
    public void diskSizeUsbDeviceAndDialSupport() {
        // Arguments are block count, free blocks and available blocks. 1000000 blocks give 4.096,
        // so a block is 4096 bytes and sizes are counted in units of 10^9 bytes. true reports the
        // 500000 available blocks (2.048), while the free count is not used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 600000, 500000);
        assertEquals(4.096f, OSUtils.getDiskSize(false), 0.0001f);
        assertEquals(2.048f, OSUtils.getDiskSize(true), 0.0001f);

        // With no device attached the helper returns null.
        assertNull(OSUtils.retrieveConnectedUsbDevice(app));
        final UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        // The device gets a name because the USB manager's device list is keyed by device name.
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, true);
        // The helper hands back the manager's own device object, not a copy.
        assertSame(reader, OSUtils.retrieveConnectedUsbDevice(app));

        // The support number is read from preferences at the moment of dialling, so it is set
        // before the activity starts the call.
        CoreState.Instance().getUserPreferences().setKV(PreferencesManager.KEY_SUPPORT_PHONE_NUMBER, "+4930123");
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OSUtils.startIntentDialSupportAction(activity);
        final Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialler with the number filled in; nothing is called.
        assertEquals("tel:+4930123", dial.getDataString());
    }
}
