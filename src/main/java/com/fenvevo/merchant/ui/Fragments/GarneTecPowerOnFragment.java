package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** GMX cable troubleshooting step: turn the reader on, then connect again. */
public class GarneTecPowerOnFragment extends GarneTecGenericConnectFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.payment_garnetec_cable_plugged;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_checkout_power_on_reader);
    }
}
