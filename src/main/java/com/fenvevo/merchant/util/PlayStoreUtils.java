/*
 * Builds update prompts whose update button opens this app's store listing through goToPlaystore.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;

public class PlayStoreUtils {

    /**
     * Tries the market: scheme first; if no app handles it, the same listing opens as a web URL
     * through UrlUtils.
     */
    private static void goToPlaystore(@NonNull Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            UrlUtils.openUrl(activity, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName()));
        }
    }

    /**
     * The dialog is only created, not shown, so the caller must call show(). Its single neutral
     * button opens the store and offers no way to postpone the update.
     */
    public static AlertDialog showForcedUpdateDialog(@NonNull Activity activity, String mandatoryUpdateMessage) {
        return new AlertDialog.Builder(activity)
                .setMessage(mandatoryUpdateMessage)
                .setNeutralButton(R.string.sumup_update_now, (d, which) -> goToPlaystore(activity))
                .create();
    }

    public static AlertDialog showUpdateDialog(@NonNull Activity activity, String updateMessage) {
        return new AlertDialog.Builder(activity)
                .setMessage(updateMessage)
                .setPositiveButton(R.string.sumup_update_now, (d, which) -> goToPlaystore(activity))
                .setNegativeButton(R.string.sumup_btn_later, (d, which) -> {
                    if (d != null) {
                        d.dismiss();
                    }
                })
                .create();
    }

}
