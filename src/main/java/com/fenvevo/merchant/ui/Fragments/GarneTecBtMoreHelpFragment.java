/*
 * Builds a further-help setup screen with a retry button on the left, a support-call button on the
 * right, and an instruction view whose extra lines depend on the reader type. onCreate injects the
 * tracker and user model, and createInstructionView relies on both being set by then. For a
 * GARNETEC_GMX reader it may add a tappable line that hands control back to the setup activity to
 * ask about cable mode.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

@TargetApi(18)
public class GarneTecBtMoreHelpFragment extends GarneTecSetupFragment {

    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate. mUserModel and mTracker stay null until this line,
        // and createInstructionView dereferences both.
        CoreState.Instance().inject(this);
        setShowCloseButton(true);
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_button_retry;
    }

    @Override
    protected int getRightButtonText() {
        // The label is computed from the host activity through the inherited helper each time it
        // is asked for, not taken from a fixed resource.
        return getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.instruction_reboot_phone, container, false);
        TextView contactSupport = (TextView) v.findViewById(R.id.tv_contact_support);
        contactSupport.setText(getString(R.string.pp_setup_help_optional_support,
                mUserModel.getUserVisibleSupportPhoneNumber()));

        TextView rebootPhone = (TextView) v.findViewById(R.id.tv_reboot_phone);
        // The reboot hint is formatted with a word chosen by Utils.getPhoneOrTablet for the
        // current context, so one string resource covers both cases.
        String phoneOrTablet = Utils.getPhoneOrTablet(getContext());
        rebootPhone.setText(getString(R.string.pp_setup_help_reboot_device, phoneOrTablet));

        // These lines are only ever switched to visible here. For other reader types they keep
        // whatever visibility the layout gives them.
        if (getReaderType() == ReaderType.GARNETEC_AIR) {
            v.findViewById(R.id.tv_reset_reader).setVisibility(View.VISIBLE);
        }

        if (getReaderType() == ReaderType.GARNETEC_GMX) {
            v.findViewById(R.id.tv_replace_batteries).setVisibility(View.VISIBLE);
            // The cast assumes the host is a GarneTecSetupActivity; any other host throws
            // ClassCastException.
            final GarneTecSetupActivity activity = (GarneTecSetupActivity) getActivity();
            // The cable suggestion appears only when the activity reports that the device could
            // have an audio jack. The listener keeps the activity reference captured when the view
            // was built.
            if (activity.couldHaveAudioJack()) {
                TextView tryCableView = (TextView) v.findViewById(R.id.tv_gmx_try_cable);
                tryCableView.setVisibility(View.VISIBLE);
                tryCableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showCableModeQuestion();
                    }
                });
            }
        }

        // This is logged each time the instruction view is built, so rebuilding the view logs it
        // again.
        mTracker.compatibilityEvent("bt_more_help_screen_shown");

        return v;
    }

    @Override
    protected void handleLeftButtonClick() {
        // The counter is reset before the new attempt, which uses the current connection mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }

    @Override
    protected void handleRightButtonClick() {
        // The event is logged before the dial intent starts.
        mTracker.compatibilityEvent("bt_more_help_screen_call_button_clicked");
        OSUtils.startIntentDialSupportAction(getActivity());
    }
}
