/*
 * Builds, shows and returns a non-touch-cancelable progress dialog whose message is given as text,
 * a string resource or the standard processing text. Every overload goes through one private
 * builder, and the caller owns the returned dialog and must dismiss it.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;

public class ProgressDialogHelper {

    private static Dialog createDialog(@NonNull Context context, String message) {
        Dialog progressDialog = new MaterialProgressDialogBuilder(context)
                .setMessage(message).create();
        // Only touches outside the dialog are blocked; cancelling with the back button is left as
        // configured by the builder.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public static Dialog getDialog(@NonNull Context context, int messageId) {
        return getDialog(context, context.getString(messageId));
    }

    public static Dialog getDialog(@NonNull Context context, String message) {
        return createDialog(context, message);
    }

    public static Dialog getProcessingDialog(@NonNull Context context) {
        return getDialog(context, R.string.L10N_App_Processing);
    }
}
