package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvevo.merchant.R;

/**
 * Builds the SDK's progress dialog: a message with a running bar, or with a bar that shows the progress
 * (tv_progress) when horizontal.
 */
public class MaterialProgressDialogBuilder extends AlertDialog.Builder {

    private CharSequence mMessage;
    private boolean mHorizontal;

    public MaterialProgressDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public MaterialProgressDialogBuilder setMessage(int messageId) {
        mMessage = getContext().getString(messageId);
        return this;
    }

    @Override
    public MaterialProgressDialogBuilder setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    @Override
    public MaterialProgressDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    public MaterialProgressDialogBuilder setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
        return this;
    }

    @Override
    public MaterialProgressDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
        return this;
    }

    @Override
    public AlertDialog create() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.tv_message)).setText(mMessage);
        ((ProgressBar) view.findViewById(R.id.progress_bar)).setIndeterminate(!mHorizontal);
        view.findViewById(R.id.tv_progress).setVisibility(mHorizontal ? View.VISIBLE : View.GONE);
        setView(view);
        return super.create();
    }
}
