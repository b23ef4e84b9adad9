/*
 * Base for setup screens that show one status line and one image: createInstructionView inflates
 * the status layout, keeps its two views and fills them from the two abstract hooks that
 * subclasses implement.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;

public abstract class GarneTecSetupStatusFragment extends GarneTecSetupFragment {

    /**
     * Both stay null, and so do their getters' results, until createInstructionView has run.
     */
    protected TextView mStatusTextView;
    protected ImageView mStatusImageView;

    @Override
    protected View createInstructionView(ViewGroup container) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_generic_status, container, false);

        mStatusTextView = (TextView) root.findViewById(R.id.tv_status);
        mStatusImageView = (ImageView) root.findViewById(R.id.iv_status);

        mStatusTextView.setText(getStatusText());
        mStatusImageView.setImageResource(getStatusImageResource());

        return root;
    }

    public ImageView getStatusImageView() {
        return mStatusImageView;
    }

    public TextView getStatusTextView() {
        return mStatusTextView;
    }

    /**
     * Subclasses return the text and drawable to show; each is read once, when the instruction
     * view is created.
     */
    protected abstract String getStatusText();

    @DrawableRes
    protected abstract int getStatusImageResource();

}
