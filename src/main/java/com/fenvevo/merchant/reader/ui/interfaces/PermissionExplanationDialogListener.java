/*
 * Callback for a tap on the continue button in a permission explanation dialog.
 */
package com.fenvevo.merchant.reader.ui.interfaces;

public interface PermissionExplanationDialogListener {
    void onPermissionContinueButtonClicked();
}
