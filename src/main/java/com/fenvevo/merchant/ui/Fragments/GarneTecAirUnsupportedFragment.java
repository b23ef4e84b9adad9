/*
 * Shows a fixed error status saying the device lacks Bluetooth 4.0 support, with an error image
 * and a single OK button that acts as a back press; the close button is hidden, so OK is the only
 * way out of this screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;

public class GarneTecAirUnsupportedFragment extends GarneTecSetupStatusFragment {
    @Override
    protected String getStatusText() {
        String msg =
                "Your phone or tablet does not currently support Bluetooth 4.0. Please check if a system update is available or contact support";

        return msg;
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseButton(false);
    }

    @Override
    protected void handleLeftButtonClick() {
        getActivity().onBackPressed();
    }
}
