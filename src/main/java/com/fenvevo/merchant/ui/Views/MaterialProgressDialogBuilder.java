package com.fenvevo.merchant.ui.Views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the SDK's progress dialog: a message with a spinner, or with a bar when horizontal.
 */
public class MaterialProgressDialogBuilder {

    private final Context mContext;
    private CharSequence mMessage;
    private boolean mCancelable;
    private boolean mHorizontal;
    private DialogInterface.OnCancelListener mOnCancelListener;

    public MaterialProgressDialogBuilder(Context context) {
        mContext = context;
    }

    public MaterialProgressDialogBuilder setMessage(int messageId) {
        mMessage = mContext.getString(messageId);
        return this;
    }

    public MaterialProgressDialogBuilder setMessage(String message) {
        mMessage = message;
        return this;
    }

    public MaterialProgressDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public MaterialProgressDialogBuilder setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
        return this;
    }

    public MaterialProgressDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        return this;
    }

    public Dialog create() {
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(mHorizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(!mHorizontal);
        dialog.setMessage(mMessage);
        dialog.setCancelable(mCancelable);
        dialog.setOnCancelListener(mOnCancelListener);
        return dialog;
    }
}
