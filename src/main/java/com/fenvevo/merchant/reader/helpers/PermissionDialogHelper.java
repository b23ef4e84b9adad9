/*
 * Injectable, stateless helper that builds a PermissionExplanationDialog from the activity, the
 * listener and the resource ids for title, text and cancel label. It then sets whether the dialog
 * can be cancelled and shows it at once.
 */
package com.fenvevo.merchant.reader.helpers;

import android.app.Activity;
import android.app.Dialog;

import com.fenvevo.merchant.reader.ui.interfaces.PermissionExplanationDialogListener;
import com.fenvevo.merchant.reader.ui.views.PermissionExplanationDialog;

import javax.inject.Inject;

public class PermissionDialogHelper {

    @Inject
    public PermissionDialogHelper() {
        super();
    }

    public void showPermissionExplanationDialog(Activity activity, PermissionExplanationDialogListener permissionExplanationDialogListener,
                                                int title, int text, int cancelButtonText, boolean isCancelable) {

        Dialog dialog = new PermissionExplanationDialog(activity, permissionExplanationDialogListener, title, text, cancelButtonText);
        // Set before show, so the cancel rule is already in force when the dialog appears.
        dialog.setCancelable(isCancelable);
        dialog.show();
    }
}
