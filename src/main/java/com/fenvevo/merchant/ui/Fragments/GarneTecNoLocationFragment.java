package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** Shown when Bluetooth scanning cannot run because location is off; connects again when tapped. */
public class GarneTecNoLocationFragment extends GarneTecGenericConnectFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_warning;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_geolocation_unavailable_title);
    }
}
