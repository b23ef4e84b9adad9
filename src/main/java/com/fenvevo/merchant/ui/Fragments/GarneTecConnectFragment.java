package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** Shown while the setup connects to the reader. */
public class GarneTecConnectFragment extends GarneTecSetupStatusFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.checkout_connecting_bt);
    }
}
