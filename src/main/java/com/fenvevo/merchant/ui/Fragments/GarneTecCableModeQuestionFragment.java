/*
 * Shows an audio-jack check prompt with No on the left and Yes on the right. No hands over to the
 * setup activity's further-help screen, and Yes asks the activity to switch the GMX connection
 * mode. Both handlers cast the host to GarneTecSetupActivity, so any other host throws.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

public class GarneTecCableModeQuestionFragment extends GarneTecSetupStatusFragment {

    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_scan_cable_garnetec;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_verify_audio_jack);
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_no;
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_yes;
    }

    @Override
    protected void handleLeftButtonClick() {
        ((GarneTecSetupActivity) getActivity()).showGarneTecMoreHelp();
    }

    @Override
    protected void handleRightButtonClick() {
        ((GarneTecSetupActivity) getActivity()).switchGmxConnectionMode();
    }
}
