/*
 * Specialises the generic setup error screen with a warning image, a no-support failure message,
 * and a left Help button. The button logs an event and asks the setup activity to show the
 * Bluetooth help screen.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

import javax.inject.Inject;

public class GarneTecBtSmartErrorFragment extends GarneTecErrorFragment {

    @Inject
    EventTracker mTracker;

    @Override
    protected int getStatusImageResource() {
        return R.drawable.pp_setup_warning;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed_no_support);
    }

    /**
     * The left button's dial-support role from the parent becomes a Help button here. The parent's
     * right retry button is kept.
     */
    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_help;
    }

    @Override
    protected void handleLeftButtonClick() {
        showHelpScreen();
    }

    private void showHelpScreen() {
        // The event is logged before the activity switches screens. The cast requires a
        // GarneTecSetupActivity host.
        mTracker.compatibilityEvent("bt_help_button_clicked");
        ((GarneTecSetupActivity) getActivity()).showBtHelpScreen();
    }
}
