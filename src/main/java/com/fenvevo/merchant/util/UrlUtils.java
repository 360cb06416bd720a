/*
 * Starts an ACTION_VIEW intent for the URI from the given activity; only ActivityNotFoundException
 * is caught, and any other exception reaches the caller.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fenvevo.android.logging.Log;

public class UrlUtils {

    /**
     * Opens the URL in whatever app views it; with no such app it only logs.
     */
    public static void openUrl(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e("No app can open " + uri, e);
        }
    }
}
