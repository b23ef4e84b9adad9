/*
 * Generic connection-failure screen showing a support image and a failure message formatted with
 * the user's support phone number. The left button dials support and the right button retries the
 * connection. onCreateView adds a mode-switch link to the parent's view for GMX readers when the
 * activity reports a non-Lite device, labelled with the opposite connection mode. Subclasses
 * override the image, text and buttons while keeping the injection done in onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

public class GarneTecErrorFragment extends GarneTecSetupStatusFragment {

    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUserModel is null until this runs, and getStatusText reads it.
        CoreState.Instance().inject(this);
    }

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_support;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_connection_failed, mUserModel.getUserVisibleSupportPhoneNumber());
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getLeftButtonText() {
        return getPhoneButtonTextOrDisable(getActivity());
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_btn_retry;
    }

    @Override
    protected void handleLeftButtonClick() {
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    @Override
    protected void handleRightButtonClick() {
        // The counter is reset before the attempt, which uses the current connection mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view must be a ViewGroup, because the switch button layout is inflated
        // straight into it. The two-argument inflate attaches the result to the given root.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        final GarneTecSetupActivity activity = (GarneTecSetupActivity) getActivity();
        // Both conditions must hold: the reader type is GMX and the activity's isNotGarneTecLite
        // returns true.
        if(getReaderType() == ReaderType.GARNETEC_GMX && activity.isNotGarneTecLite()) {
            LayoutInflater.from(getActivity()).inflate(R.layout.button_switch_mode, (ViewGroup) v);

            TextView switchMode = (TextView) v.findViewById(R.id.switch_mode);
            // The label names the other mode: BLUETOOTH_SMART shows the try-cable text, and any
            // other mode shows the try-Bluetooth text.
            switchMode.setText(getConnectionMode() == ConnectionMode.BLUETOOTH_SMART ? R.string.sumup_pp_setup_try_cable : R.string.sumup_pp_setup_try_bluetooth);

            switchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity decides the new mode; the fragment only asks it to switch.
                    activity.switchGmxConnectionMode();
                }
            });
        }

        return v;
    }
}
