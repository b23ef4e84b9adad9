package com.fenvevo.merchant.reader.ui.fragments;

import androidx.core.content.ContextCompat;

import android.graphics.drawable.Drawable;

import com.fenvevo.merchant.reader.R;

public class GarneTecModeFragment extends GarneTecGenericConnectFragment {
    @Override // com.fenvevo.merchant.reader.ui.fragments.GarneTecGenericConnectFragment
    protected Drawable getStatusImageBackground() {
        return null;
    }

    @Override // com.fenvevo.merchant.reader.ui.fragments.GarneTecGenericConnectFragment
    protected Drawable getStatusImageIcon() {
        return ContextCompat.getDrawable(getContext(), R.drawable.pp_setup_mode_bt);
    }

    @Override // com.fenvevo.merchant.reader.ui.fragments.GarneTecGenericConnectFragment
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_mode_to_bt);
    }
}
