/*
 * Implemented by callers of PermissionDialogHelper, which invokes it from the positive button.
 */
package com.fenvevo.merchant.ui.Interfaces;

/**
 * Told when the user taps continue in the permission explanation dialog.
 */
public interface PermissionExplanationDialogListener {
    void onPermissionContinueButtonClicked();
}
