/*
 * Wait screen that shows an estimated duration in minutes and keeps the device screen on while it
 * is resumed. The minutes come from the fragment arguments, which onCreate unpacks through the
 * builder.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.WindowManager;

import com.fenvevo.merchant.R;

public class GarneTecSpeedNegotiationFragment extends GarneTecSetupStatusFragment {

    int mEstimatedDurationApproxMinutes;

    public static GarneTecSpeedNegotiationFragment newInstance(int estimatedDurationApproxMinutes) {
        return GarneTecSpeedNegotiationFragmentBuilder.newGarneTecSpeedNegotiationFragment(estimatedDurationApproxMinutes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GarneTecSpeedNegotiationFragmentBuilder.injectArguments(this);
    }

    @Override
    protected String getStatusText() {
        // The string resource receives the minutes as its format argument, so with 5 minutes the
        // number 5 is placed into the text.
        return String.format(getString(R.string.sumup_pp_setup_speed_negotiation), mEstimatedDurationApproxMinutes);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only while resumed and is cleared in onPause, so the screen can sleep
        // again once the user leaves.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
