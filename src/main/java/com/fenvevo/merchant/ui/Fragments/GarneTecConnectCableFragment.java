package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

/** Shown while the setup connects to the reader on the audio cable. */
public class GarneTecConnectCableFragment extends GarneTecSetupStatusFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_scan_cable_garnetec;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_verify_audio_jack);
    }
}
