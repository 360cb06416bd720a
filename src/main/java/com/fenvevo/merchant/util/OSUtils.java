/*
 * Static helpers around Android system services and intents: sharing, email, dialing, clipboard
 * copy, storage and memory readings, USB lookup, package checks and component enabling. The share
 * helpers all start from one base intent. It is a new-task ACTION_SEND of type text/plain whose
 * EXTRA_TEXT carries the message, and canShareTo and shareTo also pin a target package. initialize
 * and startIntentDialSupportAction read shared state through CoreState.Instance(), for its context
 * and its user model, so that singleton must be ready before either is called.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OSUtils {

    // True only when the package is installed and enabled and also has an activity that answers a
    // plain-text ACTION_SEND aimed at it; an empty message is enough because only resolution is
    // checked.
    public static boolean canShareTo(Activity act, String packageName) {
        return isPackageEnabled(act, packageName) && getShareIntent(packageName, "").resolveActivity(act.getPackageManager()) != null;
    }

    // Makes a shallow copy of every key and value into a new HashMap; a null bundle yields an
    // empty map, never null.
    public static Map<String, Object> convertBundleToMap(Bundle origin) {
        Map<String, Object> map = new HashMap<>();
        if (origin == null) {
            return map;
        }
        for (String key : origin.keySet()) {
            map.put(key, origin.get(key));
        }
        return map;
    }

    /**
     * Copy a string into the clipboard.
     *
     * @param context The current context of the application.
     * @param text    The text that will be copied.
     */
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(@NonNull Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);

        clipboard.setPrimaryClip(clip);
    }

    /**
     * @param packageName - text that is put into the share intent
     * @return The Android Intent that shares the given text as plain text
     */
    public static Intent getActionShareIntent(String packageName) {
        // The argument becomes the EXTRA_TEXT and no package is set, so any app handling
        // plain-text sends can receive it.
        return getBaseShareIntent(packageName);
    }

    @NonNull
    private static Intent getBaseShareIntent(String message) {
        final Intent shareIntent = new Intent();

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    /**
     * Size of the external storage in gigabytes.
     *
     * @param internal - true for the available space, false for the total size
     */
    public static float getDiskSize(boolean internal) {
        float diskSize;
        long avaliableBlocks, blockSize;
        // The flag only chooses free versus total blocks; the measured path is the external
        // storage directory in both cases. API 18 and later use the long getters, older releases
        // the int ones.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            if (internal) {
                avaliableBlocks = stat.getAvailableBlocksLong();
            } else {
                avaliableBlocks = stat.getBlockCountLong();
            }
        } else {
            blockSize = stat.getBlockSize();

            if (internal) {
                avaliableBlocks = stat.getAvailableBlocks();
            } else {
                avaliableBlocks = stat.getBlockCount();
            }
        }
        // Bytes are multiplied in long and divided by 10^9, giving decimal gigabytes: 2,000,000
        // blocks of 4096 bytes are 8,192,000,000 bytes, returned as 8.192.
        diskSize = ((avaliableBlocks * blockSize) / 1000000000f);
        return diskSize;
    }

    /**
     * @param packageName - application's package name which is part of the share action
     * @return The Android Intent that shares the message with the given package
     */
    private static Intent getShareIntent(String packageName, String message) {
        final Intent shareIntent = getBaseShareIntent(message);
        shareIntent.setPackage(packageName);

        return shareIntent;
    }

    public static Intent getShareToEmailIntent(String title, String emailAddress, String subject, String body) {
        // The address sits in the mailto URI while subject and body travel as extras; the new-task
        // flag goes on the chooser, the intent actually started, so a non-activity context can
        // launch it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

    public static void initialize() {
        // log the available memory in the device
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) CoreState.Instance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Dividing by 1048576 (2^20) gives mebibytes, so 2,147,483,648 free bytes are logged as
        // 2048.0; nothing is stored or returned.
        Log.i("#### Available memory in mega bytes: " + mi.availMem / 1048576.0 + " ####");
    }

    public static boolean isContactPickerAvailable(@NonNull Context context) {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // Requires a resolvable email-contact picker and a manufacturer string that is not exactly
        // "Sony" or "HTC"; the comparison is case-sensitive.
        return context.getPackageManager().resolveActivity(pickContactIntent, 0) != null &&
                !Build.MANUFACTURER.equals("Sony") &&
                !Build.MANUFACTURER.equals("HTC");
    }

    public static boolean isIntentTypeSupported(@NonNull Context context, @NonNull Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package name not found: " + packageName);
        } catch (RuntimeException e) {
            Log.e("PackageManager failed to get the package info", e);
        }
        return false;
    }

    public static boolean isStoreVersion(Context context) {
        boolean isStore = false;
        try {
            // Any non-empty installer package name gives true; null, empty, or any throwable
            // during the lookup leaves the result false.
            isStore = !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Throwable throwable) {
            Log.e("Exception getting installer package name: ", throwable);
        }
        return isStore;
    }

    @Nullable
    public static UsbDevice retrieveConnectedUsbDevice(@NonNull Context context) {
        try {
            // Returns the first value of the device map; with several devices attached, the choice
            // follows the map's iteration order, and an empty map makes next() throw, which is
            // handled as no device.
            return ((UsbManager) context.getSystemService(Context.USB_SERVICE))
                    .getDeviceList()
                    .values()
                    .iterator()
                    .next();
        } catch (NoSuchElementException e) {
            // error equals no device attached
            return null;
        }
    }

    public static void setComponentsState(@NonNull Context context, int componentState, @NonNull Class<?>... componentClasses) {
        PackageManager pm = context.getPackageManager();
        for (Class<?> componentClass : componentClasses) {
            ComponentName componentName = new ComponentName(context, componentClass);
            // DONT_KILL_APP keeps the process running while each listed component changes state;
            // an empty class list changes nothing.
            pm.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
        }
    }

    public static void shareTo(Activity act, String packageName, String uri) {
        act.startActivity(getShareIntent(packageName, uri));
    }

    public static void startIntentDialSupportAction(@NonNull Activity activity) {
        String phoneNumber = CoreState.Instance().get(UserModel.class).getSupportPhoneNumber();

        // ACTION_DIAL only opens the dialer with the support number filled in; the user still has
        // to place the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phoneNumber))));
    }
}
