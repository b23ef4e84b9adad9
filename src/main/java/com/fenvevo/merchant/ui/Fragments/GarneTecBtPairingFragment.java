package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** Shown while the phone pairs (bonds) with the Bluetooth reader. */
public class GarneTecBtPairingFragment extends GarneTecSetupStatusFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.bt_icon;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pairing_in_notification_bar);
    }
}
