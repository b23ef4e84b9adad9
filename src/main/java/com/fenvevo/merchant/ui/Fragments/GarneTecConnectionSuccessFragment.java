/*
 * Shows the connected status with a single Next button that reports successful setup to the setup
 * activity, and hides the close button. A firmware version may be passed in the arguments under
 * EXTRA_FIRMWARE_VERSION and is read in onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

public class GarneTecConnectionSuccessFragment extends GarneTecSetupStatusFragment {
    /**
     * This is the argument key read in onCreate; callers put the firmware version string under it.
     */
    public static final String EXTRA_FIRMWARE_VERSION = "firmware_version";

    private String mFirmwareVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the close button hidden, Next is the only button this screen defines.
        setShowCloseButton(false);

        Bundle arguments = getArguments();
        // With no arguments the field stays null, and a missing key also leaves it null through
        // getString.
        if (arguments != null) {
            // Initialized fragment with the version of firmware running on current terminal
            mFirmwareVersion = arguments.getString(EXTRA_FIRMWARE_VERSION);
        }
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_next;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((GarneTecSetupActivity) getActivity()).onSetupSuccessful();
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_success;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connected);
    }
}
