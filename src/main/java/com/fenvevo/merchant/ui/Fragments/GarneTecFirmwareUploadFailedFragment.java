/*
 * Shows the firmware-update-failed status with two choices. Retry, on the left, asks the setup
 * activity to retry the update. Abort, on the right and styled with the tertiary layout, finishes
 * the activity. The close button is hidden in onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

public class GarneTecFirmwareUploadFailedFragment extends GarneTecSetupStatusFragment{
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
        return getString(R.string.pp_setup_text_firmware_update_failed);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((GarneTecSetupActivity) getActivity()).retryUpdate();
    }

    @Override
    protected int getRightButtonText() {
        return R.string.pp_btn_fw_abort;
    }

    /**
     * The tertiary layout goes on the right-hand abort button here, whereas the error,
     * further-help and upload-ongoing screens put it on the left button.
     */
    @Override
    protected int getRightButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected void handleRightButtonClick() {
        // Abort finishes the host activity directly, without a confirmation step.
        getActivity().finish();
    }
}
