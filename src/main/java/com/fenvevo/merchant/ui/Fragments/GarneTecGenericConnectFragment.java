package com.fenvevo.merchant.ui.Fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.R;

/**
 * A reader setup step that shows what to check on the reader and connects again when tapped.
 * A step may give its image as drawables (icon over a background) instead of a resource.
 */
public abstract class GarneTecGenericConnectFragment extends GarneTecSetupStatusFragment {

    @Override
    protected View createInstructionView(ViewGroup container) {
        View root = super.createInstructionView(container);
        Drawable icon = getStatusImageIcon();
        if (icon != null) {
            mStatusImageView.setImageDrawable(icon);
        }
        Drawable background = getStatusImageBackground();
        if (background != null) {
            mStatusImageView.setBackground(background);
        }
        return root;
    }

    protected Drawable getStatusImageBackground() {
        return null;
    }

    protected Drawable getStatusImageIcon() {
        return null;
    }

    @Override
    protected int getStatusImageResource() {
        return 0;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_connect;
    }

    @Override
    protected void handleLeftButtonClick() {
        attemptConnection(getConnectionMode());
    }
}
