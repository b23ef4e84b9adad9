/*
 * Shows the firmware-update-cancelled status with an error image and a single Next button that
 * finishes the host activity, and hides the close button.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;

public class GarneTecFirmwareUploadCancelledFragment extends GarneTecSetupStatusFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowCloseButton(false);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_error;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_firmware_update_canceled);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected void handleLeftButtonClick() {
        // Finishing the host activity closes the whole activity rather than stepping back to
        // another fragment.
        getActivity().finish();
    }
}
