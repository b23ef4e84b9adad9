package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** GMX cable troubleshooting step: turn the phone's volume up, then connect again. */
public class GarneTecVolumeFragment extends GarneTecGenericConnectFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.payment_garnetec_cable_plugged;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_increase_volume);
    }
}
