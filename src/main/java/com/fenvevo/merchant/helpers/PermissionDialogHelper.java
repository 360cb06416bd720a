/*
 * Builds and shows an AlertDialog from resource ids and calls back only on continue, so the caller
 * can then make the system request.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Interfaces.PermissionExplanationDialogListener;

/**
 * Explains why a permission is needed before the system is asked for it.
 */
public class PermissionDialogHelper {

    /**
     * Shows icon, title and text with a continue button; only continue tells the listener, a
     * dismissed dialog asks nothing.
     */
    public static void showPermissionExplanationDialog(Activity activity,
                                                       final PermissionExplanationDialogListener listener,
                                                       int drawableId, int titleId, int textId) {
        // The three ints are drawable and string resource ids passed straight to the builder; the
        // listener runs from the positive button's click handler.
        new AlertDialog.Builder(activity)
                .setIcon(drawableId)
                .setTitle(titleId)
                .setMessage(textId)
                .setPositiveButton(R.string.sumup_btn_continue,
                        (dialog, which) -> listener.onPermissionContinueButtonClicked())
                .show();
    }
}
